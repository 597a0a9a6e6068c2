/*
 * Builds a stack command line from required class and method patterns. It returns a failed command
 * with an error text when either pattern is blank.
 */
package com.rendarel.apm.integration.debugger.service.message.command;

import com.rendarel.apm.integration.debugger.model.ArthasDebuggerCommand;
import com.rendarel.apm.integration.debugger.service.message.AbstractMessageProvider;
import com.rendarel.apm.integration.debugger.service.message.Requests;

import org.apache.commons.lang3.StringUtils;

public class StackCommand extends AbstractMessageProvider<StackCommand> {

  @Override
  public Class<StackCommand> getType() {
    return StackCommand.class;
  }

  @Override
  public ArthasDebuggerCommand buildArthasCommand(final Requests.Arguments commandArguments) {
    // Only StackArguments are expected; a different Arguments subtype fails the cast.
    Requests.StackArguments args = (Requests.StackArguments) commandArguments;
    return toCommandLine(args);
  }

  private ArthasDebuggerCommand toCommandLine(Requests.StackArguments args) {
    StringBuilder sb = new StringBuilder("stack ");

    if (StringUtils.isBlank(args.getClassPattern())) {
      return new ArthasDebuggerCommand("", "Class pattern must have a value", false);
    }
    sb.append(args.getClassPattern());

    if (StringUtils.isBlank(args.getMethodPattern())) {
      return new ArthasDebuggerCommand("", "Method pattern must have a value", false);
    }
    sb.append(" " + args.getMethodPattern());
    // The fixed -n 1 suffix comes after both patterns, so every successful line ends with it, e.g.
    // stack demo.Foo bar -n 1.
    sb.append(" -n 1");

    return new ArthasDebuggerCommand(sb.toString(), "", true);
  }
}
