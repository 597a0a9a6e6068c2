/*
 * Builds a thread command line in which every argument is optional and each set option adds one
 * flag. The result is therefore always marked successful.
 */
package com.rendarel.apm.integration.debugger.service.message.command;

import com.rendarel.apm.bootstrap.utils.StringUtils;
import com.rendarel.apm.integration.debugger.model.ArthasDebuggerCommand;
import com.rendarel.apm.integration.debugger.service.message.AbstractMessageProvider;
import com.rendarel.apm.integration.debugger.service.message.Requests;

import java.util.Locale;

public class ThreadCommand extends AbstractMessageProvider<ThreadCommand> {

  @Override
  public ArthasDebuggerCommand buildArthasCommand(
      final Requests.Arguments commandArguments) {
    Requests.ThreadArguments args = (Requests.ThreadArguments) commandArguments;
    return toCommandLine(args);
  }

  @Override
  public Class<ThreadCommand> getType() {
    return ThreadCommand.class;
  }

  private ArthasDebuggerCommand toCommandLine(Requests.ThreadArguments args) {
    StringBuilder sb = new StringBuilder("thread");
    // Zero counts as unset for both the id and the busy-thread count, so neither flag is written
    // for it.
    if (args.getId() != 0) {
      sb.append(" " + args.getId().toString());
    }
    if (args.getTopNBusy() != 0) {
      sb.append(" -n " + args.getTopNBusy().toString());
    }
    // The state is upper-cased with Locale.ROOT so the output does not change with the default
    // locale, e.g. blocked becomes --state BLOCKED.
    if (StringUtils.hasText(args.getState())) {
      sb.append(" --state " + args.getState().toUpperCase(Locale.ROOT));
    }
    if (args.isMostBlockingThread()) {
      sb.append(" -b");
    }
    // Example: id 0, top count 3, no state and the blocking flag set give thread -n 3 -b.
    return new ArthasDebuggerCommand(sb.toString(), "", true);
  }
}
