package com.rendarel.apm.plugin.spring.collector;

/**
 * A Spring bean class whose methods are traced: its name (slash form when found by the class path
 * scan, dotted when the bean is created), and whether its calls are counted.
 */
public class SpringBeanMethodPattern {

    private String className;

    /**
     * Defaults to false, so a pattern's calls are not counted until setStatistics(true).
     */
    private boolean statistics;

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public boolean isStatistics() {
        return statistics;
    }

    public void setStatistics(boolean statistics) {
        this.statistics = statistics;
    }
}
