package com.rendarel.apm.integration.debugger.model;

/**
 * An Arthas command line built from a request, or, when the request lacks what the command needs,
 * the reason (success false, empty command).
 */
public class ArthasDebuggerCommand {

    private final String command;

    private final String errorMsg;

    private final boolean success;

    public ArthasDebuggerCommand(String command, String errorMsg, boolean success) {
        this.command = command;
        this.errorMsg = errorMsg;
        this.success = success;
    }

    public String getCommand() {
        return command;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    /**
     * Check this before getCommand: a failed build leaves the command empty and the reason in
     * errorMsg.
     */
    public boolean getSuccess() {
        return success;
    }

    @Override
    public String toString() {
        // Logs show the built command line, or the reason it was not built.
        return success ? command : "not built: " + errorMsg;
    }
}
