/*
 * Turns search-class arguments into an sc -d command line with an optional field flag, optional
 * wildcard wrapping and an optional result limit. A blank class pattern yields a failed command
 * instead.
 */
package com.rendarel.apm.integration.debugger.service.message.command;

import com.rendarel.apm.integration.debugger.model.ArthasDebuggerCommand;
import com.rendarel.apm.integration.debugger.service.message.AbstractMessageProvider;
import com.rendarel.apm.integration.debugger.service.message.Requests;

import org.apache.commons.lang3.StringUtils;

public class SearchClassCommand extends AbstractMessageProvider<SearchClassCommand> {

    @Override
    public ArthasDebuggerCommand buildArthasCommand(Requests.Arguments commandArguments) {
        Requests.SearchClassArguments args = (Requests.SearchClassArguments) commandArguments;
        return toCommandLine(args);
    }

    @Override
    public Class<SearchClassCommand> getType() {
        return SearchClassCommand.class;
    }

    private ArthasDebuggerCommand toCommandLine(Requests.SearchClassArguments args) {
        // The -f flag is appended before the class pattern is checked; if the pattern is blank the
        // builder is simply dropped.
        StringBuilder sb = new StringBuilder("sc -d");
        if (args.isField()) {
            sb.append(" -f");
        }
        if (StringUtils.isBlank(args.getClassPattern())) {
            return new ArthasDebuggerCommand("", "Class pattern must have a value", false);
        }
        //匹配之前加上通配符
        if (args.isWildcard()) {
            // Example: pattern Foo with the wildcard flag on becomes *Foo*, so any class name
            // containing Foo matches.
            sb.append(" *" + args.getClassPattern() + "*");
        } else {
            sb.append(" " + args.getClassPattern());
        }
        // A null limit leaves out -n entirely. A limit of 5 appends -n 5, so a full line could be
        // sc -d -f *Foo* -n 5.
        if (args.getLimit() != null) {
            sb.append(" -n " + args.getLimit().toString());
        }
        return new ArthasDebuggerCommand(sb.toString(), "", true);
    }
}
