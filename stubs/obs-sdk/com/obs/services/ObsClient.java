/*
 * Stand-in for ObsClient of the OBS SDK (com.obs.services), the maker's SDK, which is not used here:
 * only doActionWithResult, the member that the OBS plug-in hooks; it runs the action as it is.
 */
package com.obs.services;

public class ObsClient {

    public <T> T doActionWithResult(String action, String bucketName, ActionCallbackWithResult<T> callback) throws Exception {
        return callback.action();
    }

    public interface ActionCallbackWithResult<T> {

        T action() throws Exception;
    }
}
