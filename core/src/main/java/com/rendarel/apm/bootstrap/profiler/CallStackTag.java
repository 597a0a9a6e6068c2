package com.rendarel.apm.bootstrap.profiler;

/**
 * A tag that the native agent puts on the call stacks it samples.
 */
public class CallStackTag {

    private final ClassStackTagType type;

    private final String tag;

    public CallStackTag(ClassStackTagType type, String tag) {
        this.type = type;
        this.tag = tag;
    }

    public ClassStackTagType getType() {
        return type;
    }

    public String getTag() {
        return tag;
    }

    @Override
    public String toString() {
        // Gives "type:tag", the form that ProfilerService writes into its failure logs.
        return type + ":" + tag;
    }
}
