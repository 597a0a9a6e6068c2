/*
 * Builds a vmtool getInstances command line for a class under a given class-loader hash. It can
 * add an express that picks one instance and optionally one of its fields. It fails with an error
 * text if the hash or the class pattern is blank, and every successful line ends with --limit 10.
 */
package com.rendarel.apm.integration.debugger.service.message.command;

import com.rendarel.apm.integration.debugger.model.ArthasDebuggerCommand;
import com.rendarel.apm.integration.debugger.service.message.AbstractMessageProvider;
import com.rendarel.apm.integration.debugger.service.message.Requests;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class VmToolCommand extends AbstractMessageProvider<VmToolCommand>{
  @Override
  public Class<VmToolCommand> getType() {
    return VmToolCommand.class;
  }

  @Override
  public ArthasDebuggerCommand buildArthasCommand(Requests.Arguments commandArguments) {
    Requests.VmToolArguments args = (Requests.VmToolArguments) commandArguments;
    return toCommandLine(args);
  }

  private ArthasDebuggerCommand toCommandLine(Requests.VmToolArguments args) {
    StringBuilder sb = new StringBuilder("vmtool --action getInstances -c ");

    if (StringUtils.isBlank(args.getHashClassLoader())) {
      return new ArthasDebuggerCommand("", "hash pattern must have a value", false);
    }
    sb.append(args.getHashClassLoader());

    if (StringUtils.isBlank(args.getClassPattern())) {
      return new ArthasDebuggerCommand("", "Class pattern must have a value", false);
    }
    sb.append(" --className " + args.getClassPattern());

    // ObjectUtils.isEmpty treats null as empty, so a missing index skips the whole express part.
    if (!ObjectUtils.isEmpty(args.getInstanceIndex())) {
      sb.append(" --express 'instances[" + args.getInstanceIndex() + "]");
      // The single quote opened before instances is closed after the field name, or on its own
      // when there is no field name. For example, index 0 and field name give --express
      // 'instances[0].name'.
      if (!StringUtils.isBlank(args.getFiledName())) {
        sb.append("." + args.getFiledName() + "'");
      } else {
        sb.append("'");
      }
    }
    // The limit is appended whether or not an express was added.
    sb.append(" --limit 10");
    return new ArthasDebuggerCommand(sb.toString(), "", true);
  }
}
