/*
 * Builds a jad command line from jad arguments. It checks the class-loader hash, the class pattern
 * and the method pattern in that order. At the first blank one it returns a failed command with an
 * error text.
 */
package com.rendarel.apm.integration.debugger.service.message.command;

import com.rendarel.apm.integration.debugger.model.ArthasDebuggerCommand;
import com.rendarel.apm.integration.debugger.service.message.AbstractMessageProvider;
import com.rendarel.apm.integration.debugger.service.message.Requests;

import org.apache.commons.lang3.StringUtils;

public class JadCommand extends AbstractMessageProvider<JadCommand> {

    @Override
    public Class<JadCommand> getType() {
        return JadCommand.class;
    }

    @Override
    public ArthasDebuggerCommand buildArthasCommand(Requests.Arguments commandArguments) {
        // The cast expects JadArguments; any other Arguments subtype throws ClassCastException.
        Requests.JadArguments args = (Requests.JadArguments) commandArguments;
        return toCommandLine(args);
    }

    private ArthasDebuggerCommand toCommandLine(Requests.JadArguments args) {
        StringBuilder sb = new StringBuilder("jad -c ");

        // A failed result carries an empty command string; the partly filled builder is discarded.
        if (StringUtils.isBlank(args.getHashClassLoader())) {
            return new ArthasDebuggerCommand("", "hash pattern must have a value", false);
        }
        sb.append(args.getHashClassLoader());

        if (StringUtils.isBlank(args.getClassPattern())) {
            return new ArthasDebuggerCommand("", "Class pattern must have a value", false);
        }
        sb.append(" " + args.getClassPattern());

        if (StringUtils.isBlank(args.getMethodPattern())) {
            return new ArthasDebuggerCommand("", "Method pattern must have a value", false);
        }
        sb.append(" " + args.getMethodPattern());
        // Example: hash abc, class demo.Foo and method bar give jad -c abc demo.Foo bar.
        return new ArthasDebuggerCommand(sb.toString(), "", true);
    }

}
