/*
 * Defines four fixed log levels, each a name and an integer severity; Logger lets an event through
 * when its intValue() is at least the logger's own.
 */
package com.rendarel.apm.bootstrap.log;

/**
 * A log level: a name and a severity value, as in java.util.logging.
 */
public class Level {

    public static final Level SEVERE = new Level("SEVERE", 1000);

    public static final Level WARNING = new Level("WARNING", 900);

    public static final Level INFO = new Level("INFO", 800);

    public static final Level FINE = new Level("FINE", 500);

    private final String name;

    private final int value;

    /**
     * Private, so these four constants are the only levels that exist.
     */
    private Level(String name, int value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public int intValue() {
        return value;
    }

    @Override
    public String toString() {
        return name;
    }
}
