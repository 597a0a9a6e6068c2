package com.rendarel.apm.bootstrap;

/**
 * Added to a class whose listener names fields: their current values, in the listener's order.
 */
public interface AttributeAccess {

    Object[] getLopsFileds();
}
