/*
 * Base class for the command providers below; it re-declares buildArthasCommand as abstract, so
 * each subclass must supply its own way of building a command.
 */
package com.rendarel.apm.integration.debugger.service.message;

import com.rendarel.apm.integration.debugger.model.ArthasDebuggerCommand;

public abstract class AbstractMessageProvider<T> implements IMessageProvider<T> {

    @Override
    public abstract ArthasDebuggerCommand buildArthasCommand(Requests.Arguments commandArguments);

}
