/*
 * Contract for a provider that returns a Class token for itself and turns request arguments into a
 * debugger command.
 */
package com.rendarel.apm.integration.debugger.service.message;

import com.rendarel.apm.integration.debugger.model.ArthasDebuggerCommand;

public interface IMessageProvider<T> {
    Class<T> getType();

    ArthasDebuggerCommand buildArthasCommand(Requests.Arguments commandArguments);
}
