/*
 * Builds a trace command line from required class and method patterns plus an optional condition.
 * A blank pattern yields a failed command with an error text.
 */
package com.rendarel.apm.integration.debugger.service.message.command;

import com.rendarel.apm.integration.debugger.model.ArthasDebuggerCommand;
import com.rendarel.apm.integration.debugger.service.message.AbstractMessageProvider;
import com.rendarel.apm.integration.debugger.service.message.Requests;

import org.apache.commons.lang3.StringUtils;

public class TraceCommand extends AbstractMessageProvider<TraceCommand> {

  @Override
  public Class<TraceCommand> getType() {
    return TraceCommand.class;
  }

  @Override
  public ArthasDebuggerCommand buildArthasCommand(final Requests.Arguments commandArguments) {
    Requests.TraceArguments args = (Requests.TraceArguments) commandArguments;
    return toCommandLine(args);
  }

  private ArthasDebuggerCommand toCommandLine(Requests.TraceArguments args) {
    StringBuilder sb = new StringBuilder();
    sb.append("trace ");

    if (StringUtils.isBlank(args.getClassPattern())) {
      return new ArthasDebuggerCommand("", "Class pattern must have a value", false);
    }
    sb.append(args.getClassPattern());

    if (StringUtils.isBlank(args.getMethodPattern())) {
      return new ArthasDebuggerCommand("", "Method pattern must have a value", false);
    }
    sb.append(" " + args.getMethodPattern());

    // The condition is wrapped in double quotes. When it is blank, an empty pair of quotes is
    // written instead, so every successful line has a condition slot.
    if (!StringUtils.isBlank(args.getCondition())) {
      sb.append(" \"" + args.getCondition() + "\"");
    } else {
      sb.append(" \"\"");
    }
    // Example: demo.Foo, bar and condition cost>10 give trace demo.Foo bar "cost>10" -n 1
    // --skipJDKMethod false.
    sb.append(" -n 1 --skipJDKMethod false");

    return new ArthasDebuggerCommand(sb.toString(), "", true);
  }
}
