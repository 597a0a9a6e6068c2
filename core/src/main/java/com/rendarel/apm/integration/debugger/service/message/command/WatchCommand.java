/*
 * Builds a watch command line from required class and method patterns. A blank pattern yields a
 * failed command with an error text. Otherwise addOgnl appends the watched-value expression, the
 * quoted condition and the fixed options to the same builder.
 */
package com.rendarel.apm.integration.debugger.service.message.command;

import com.rendarel.apm.integration.debugger.model.ArthasDebuggerCommand;
import com.rendarel.apm.integration.debugger.service.message.AbstractMessageProvider;
import com.rendarel.apm.integration.debugger.service.message.Requests;

import org.apache.commons.lang3.StringUtils;

public class WatchCommand extends AbstractMessageProvider<WatchCommand> {

  @Override
  public Class<WatchCommand> getType() {
    return WatchCommand.class;
  }

  @Override
  public ArthasDebuggerCommand buildArthasCommand(final Requests.Arguments commandArguments) {
    Requests.WatchArguments args = (Requests.WatchArguments) commandArguments;
    return toCommandLine(args);
  }

  private ArthasDebuggerCommand toCommandLine(Requests.WatchArguments args) {
    StringBuilder sb = new StringBuilder("watch ");

    if (StringUtils.isBlank(args.getClassPattern())) {
      return new ArthasDebuggerCommand("", "Class pattern must have a value", false);
    }
    sb.append(args.getClassPattern());

    if (StringUtils.isBlank(args.getMethodPattern())) {
      return new ArthasDebuggerCommand("", "Method pattern must have a value", false);
    }
    sb.append(" " + args.getMethodPattern());

    addOgnl(sb, args.getExpression(), args.getCondition());

    return new ArthasDebuggerCommand(sb.toString(), "", true);
  }

  /**
   * Appends the value list, the quoted condition and -n 1 -x 2 to the given builder. The short
   * path is taken only when both inputs are null; empty or blank strings go through the general
   * path.
   */
  private void addOgnl(StringBuilder sb, String expression, String conditionExpression) {
    if (expression == null && conditionExpression == null) {
      // Default output: the four base values and an empty condition, e.g. watch demo.Foo bar
      // "{params, returnObj, throwExp, target}" "" -n 1 -x 2.
      sb.append(" \"{params, returnObj, throwExp, target}\" \"\"  -n 1 -x 2");
      return;
    }
    sb.append(" \"{params, returnObj, throwExp, target");
    // A non-blank expression becomes a fifth element inside the braces; for example, params[0]
    // gives {params, returnObj, throwExp, target, params[0]}.
    if (!StringUtils.isBlank(expression)) {
      sb.append(", " + expression + "}\"");
    } else {
      sb.append("}\"");
    }

    // A blank condition still writes an empty quoted pair, as the short path does.
    if (!StringUtils.isBlank(conditionExpression)) {
      sb.append(" \"" + conditionExpression + "\"");
    } else {
      sb.append(" \"\"");
    }
    sb.append(" -n 1 -x 2");
  }
}
