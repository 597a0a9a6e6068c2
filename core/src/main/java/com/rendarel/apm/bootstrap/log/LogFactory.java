package com.rendarel.apm.bootstrap.log;

/**
 * The one agent logger; the first use starts the thread that writes logs/apm.log.
 */
public final class LogFactory {

    private static final Logger LOGGER = new Logger();

    static {
        // Runs after LOGGER is assigned, and only once, when the class loads.
        new LoggerThread().start();
    }

    private LogFactory() {
    }

    public static Logger getLogger() {
        return LOGGER;
    }

    public static void log(Throwable t) {
        // t must not be null; a null message is logged as the text "null".
        LOGGER.log(Level.SEVERE, String.valueOf(t.getMessage()), t);
    }
}
