package com.rendarel.apm.bootstrap.collector;

/**
 * Sampled between harvests.
 */
public interface UpdateListener {

    /**
     * Called by UpdataListenerManager.updateAll, which logs anything thrown.
     */
    void update();
}
