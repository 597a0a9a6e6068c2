/*
 * Holds one log entry's level, message and optional throwable, stamped when it is built.
 */
package com.rendarel.apm.bootstrap.log;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One queued log entry, written by LoggerThread.
 */
public class LogEvent {

    private final String date;

    private final Level level;

    private final String msg;

    private final Throwable e;

    public LogEvent(Level level, String msg, Throwable e) {
        // SimpleDateFormat is not thread-safe, so each event formats with its own instance; the
        // stamp is the creation time, not the write time.
        this.date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
        this.level = level;
        this.msg = msg;
        this.e = e;
    }

    public String getDate() {
        return date;
    }

    public Level getLevel() {
        return level;
    }

    public String getMsg() {
        return msg;
    }

    public Throwable getE() {
        return e;
    }
}
