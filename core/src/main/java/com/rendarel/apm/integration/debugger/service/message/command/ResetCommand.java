/*
 * Provider whose result does not depend on its input: it always yields the fixed, successful reset
 * command.
 */
package com.rendarel.apm.integration.debugger.service.message.command;

import com.rendarel.apm.integration.debugger.model.ArthasDebuggerCommand;
import com.rendarel.apm.integration.debugger.service.message.AbstractMessageProvider;
import com.rendarel.apm.integration.debugger.service.message.Requests;

public class ResetCommand extends AbstractMessageProvider<ResetCommand> {

    @Override
    public Class<ResetCommand> getType() {
        return ResetCommand.class;
    }

    @Override
    public ArthasDebuggerCommand buildArthasCommand(Requests.Arguments commandArguments) {
        // The arguments are ignored, so null or any Arguments subtype is accepted and no cast is
        // made.
        return toCommandLine();
    }

    private ArthasDebuggerCommand toCommandLine() {
        return new ArthasDebuggerCommand("reset", "", true);
    }
}
