/*
 * Builds an sm -d command line from a required class pattern and an optional method pattern. The
 * method part defaults to * when no method pattern is given.
 */
package com.rendarel.apm.integration.debugger.service.message.command;

import com.rendarel.apm.integration.debugger.model.ArthasDebuggerCommand;
import com.rendarel.apm.integration.debugger.service.message.AbstractMessageProvider;
import com.rendarel.apm.integration.debugger.service.message.Requests;

import org.apache.commons.lang3.StringUtils;

public class SearchMethodCommand extends AbstractMessageProvider<SearchMethodCommand> {

    @Override
    public ArthasDebuggerCommand buildArthasCommand(Requests.Arguments commandArguments) {
        Requests.SearchMethodArguments args = (Requests.SearchMethodArguments) commandArguments;
        return toCommandLine(args);
    }

    @Override
    public Class<SearchMethodCommand> getType() {
        return SearchMethodCommand.class;
    }

    private ArthasDebuggerCommand toCommandLine(Requests.SearchMethodArguments args) {
        StringBuilder sb = new StringBuilder("sm -d ");

        if (StringUtils.isBlank(args.getClassPattern())) {
            return new ArthasDebuggerCommand("", "Class pattern must have a value", false);
        }
        sb.append(args.getClassPattern());

        // A blank method pattern is not an error: it becomes *, and the wildcard flag is set on
        // the passed arguments object itself, so the caller sees that change.
        if (StringUtils.isBlank(args.getMethodPattern())) {
            args.setWildcard(true);
            sb.append(" *");
        } else {
            sb.append(" " + args.getMethodPattern());
        }
        // Example: class demo.Foo with no method pattern gives sm -d demo.Foo *.
        return new ArthasDebuggerCommand(sb.toString(), "", true);
    }

}
