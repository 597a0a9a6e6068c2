package com.rendarel.apm.bootstrap.log;

/**
 * The agent's logger: events at or above its level go to LoggerThread's queue, and are dropped
 * when the queue is full.
 */
public class Logger {

    private volatile Level level = Level.INFO;

    public void setLevel(Level level) {
        this.level = level;
    }

    public void log(Level logLevel, String msg) {
        log(logLevel, msg, null);
    }

    public void log(Level logLevel, String msg, Throwable e) {
        if (logLevel.intValue() >= level.intValue()) {
            // offer returns at once, so a log call never blocks on the writer thread.
            LoggerThread.logQueue.offer(new LogEvent(logLevel, msg, e));
        }
    }

    public void info(String msg) {
        log(Level.INFO, msg);
    }

    public void warning(String msg) {
        log(Level.WARNING, msg);
    }

    public void severe(String msg) {
        log(Level.SEVERE, msg);
    }
}
