/*
 * Keeps the registered update listeners and runs them in registration order; the copy-on-write
 * list lets a listener register while a run is in progress.
 */
package com.rendarel.apm.bootstrap.collector;

import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The listeners that the harvest's scheduler updates between two harvests.
 */
public final class UpdataListenerManager {

    private static final List<UpdateListener> LISTENERS = new CopyOnWriteArrayList<UpdateListener>();

    private UpdataListenerManager() {
    }

    public static void registerListener(UpdateListener listener) {
        LISTENERS.add(listener);
    }

    public static void updateAll() {
        for (UpdateListener listener : LISTENERS) {
            // Each listener runs inside its own try, so one failure is logged and the remaining
            // listeners still update.
            try {
                listener.update();
            } catch (Throwable t) {
                LogFactory.getLogger().log(Level.SEVERE, "update failed", t);
            }
        }
    }
}
