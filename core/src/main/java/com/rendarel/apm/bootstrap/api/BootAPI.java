package com.rendarel.apm.bootstrap.api;

/**
 * A deferred start of the agent, run once the application is ready for it.
 */
public interface BootAPI {

    /**
     * Reached through APIService.getBootApi, which returns null until a BootAPI is set.
     */
    void start();
}
