package com.rendarel.apm.bootstrap.api;

import java.lang.instrument.Instrumentation;

/**
 * Holds the agent's Instrumentation for plug-ins; null until the agent's start sets it.
 */
public class InstrumentationManager {

    /**
     * Set by the agent's start.
     */
    public static Instrumentation inst;
}
