package com.rendarel.apm.bootstrap;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Names the classes to instrument (slash form) and the methods to hook in them.
 */
public abstract class NamedListener {

    /**
     * Class names in slash form, for example "java/lang/Thread", matched as each class loads.
     */
    public abstract Set<String> getClasses();

    /**
     * Empty by default, so a listener that only tags or adds fields hooks no method.
     */
    public List<TransformerMethod> getTransformerMethod() {
        return Collections.emptyList();
    }

    public void addTag() {
    }

    /**
     * Fields exposed through AttributeAccess.getLopsFileds(), in this order.
     */
    public List<String> getFields() {
        // Null, not an empty list, means no fields are added.
        return null;
    }

    /**
     * True adds one Object slot exposed through TransformAccess.
     */
    public boolean hasAttribute() {
        return false;
    }
}
