package com.rendarel.apm.bootstrap.plugin.collector.method;

/**
 * One entry of the JavaMethod collector's "methodPatterns" parameter, a JSON bean: the classes
 * whose methods are traced, which methods, and whether they are timed.
 */
public class MethodPattern {

    /**
     * A regular expression that the whole class name must match.
     */
    private String className;

    /**
     * Method names separated by commas; blank for every method.
     */
    private String methodNames;

    /**
     * Whether the methods' calls feed the "method" rows, besides the trace.
     */
    private boolean statistics;

    /**
     * Null when the JSON omits it; see retransformClasses for how that ends a pass.
     */
    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getMethodNames() {
        return methodNames;
    }

    public void setMethodNames(String methodNames) {
        this.methodNames = methodNames;
    }

    /**
     * False when the JSON leaves it out.
     */
    public boolean isStatistics() {
        return statistics;
    }

    public void setStatistics(boolean statistics) {
        this.statistics = statistics;
    }
}
