package com.rendarel.apm.bootstrap;

/**
 * Added to a class whose listener has an attribute: one Object slot per instance.
 */
public interface TransformAccess {

    /**
     * Null until set on this instance, since the slot starts as an unset field.
     */
    Object getLopsAttribute();

    void setLopsAttribute(Object value);
}
