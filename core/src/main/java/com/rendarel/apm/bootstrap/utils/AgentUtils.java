/*
 * Hands out the Instrumentation that the agent's premain stores in InstrumentationManager, and
 * uses it to measure an object's shallow size.
 */
package com.rendarel.apm.bootstrap.utils;

import com.rendarel.apm.bootstrap.api.InstrumentationManager;

import java.lang.instrument.Instrumentation;

public final class AgentUtils {

    private AgentUtils() {
    }

    public static Instrumentation getInstrumentation() {
        return InstrumentationManager.inst;
    }

    /**
     * @return the shallow size of the object, -1 without instrumentation
     */
    public static long getObjectSize(Object obj) {
        Instrumentation inst = InstrumentationManager.inst;
        // A null object, or instrumentation not yet set, gives -1 rather than an exception.
        return inst == null || obj == null ? -1 : inst.getObjectSize(obj);
    }
}
