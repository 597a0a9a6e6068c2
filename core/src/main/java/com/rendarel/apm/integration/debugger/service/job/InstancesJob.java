/*
 * Answers an instances request by building a vmtool command from the class name and class loader
 * hash. It runs the command through the shared handler and converts the first VmToolModel in the
 * results into a list response. If the command cannot be built, or no VmToolModel comes back, it
 * returns a failure response instead.
 */
package com.rendarel.apm.integration.debugger.service.job;

import com.huawei.cloud.profiler.pap.v1.PDebuggerRequest;
import com.huawei.cloud.profiler.pap.v1.PDebuggerResponse;
import com.rendarel.apm.integration.debugger.converters.ArthasModelToPDebuggerConverter;
import com.rendarel.apm.integration.debugger.converters.VmToolModelToPDebuggerResponseConverter;
import com.rendarel.apm.integration.debugger.handler.DebuggerCommandHandler;
import com.rendarel.apm.integration.debugger.model.ArthasDebuggerCommand;
import com.rendarel.apm.integration.debugger.service.message.Requests;
import com.rendarel.apm.integration.debugger.service.message.command.VmToolCommand;
import com.taobao.arthas.core.command.model.ResultModel;
import com.taobao.arthas.core.command.model.StatusModel;
import com.taobao.arthas.core.command.model.VmToolModel;
import com.taobao.arthas.core.distribution.impl.PackingResultDistributorImpl;
import com.taobao.arthas.core.shell.session.Session;

public class InstancesJob extends AbstractJob {

    private DebuggerCommandHandler debugCommandHandler;
    private Session session;
    private VmToolCommand vmtoolCommand;

    public InstancesJob(DebuggerCommandHandler debuggerCommandHandler){
        debugCommandHandler = debuggerCommandHandler;
        session = debugCommandHandler.getSession();
        vmtoolCommand = new VmToolCommand();
    }

    @Override
    public CommandType getType() {
        return CommandType.INSTANCES_COMMAND;
    }

    @Override
    public PDebuggerResponse handleRequest(PDebuggerRequest request) {
        // A fresh distributor per request keeps results from earlier requests out of this one.
        PackingResultDistributorImpl impl = new PackingResultDistributorImpl(session);

        Requests.VmToolArguments args = new Requests.VmToolArguments();
        args.setClassPattern(request.getPayload().getInstancesCommand().getClassName());
        args.setHashClassLoader(request.getPayload().getInstancesCommand().getClassLoaderHash());

        ArthasDebuggerCommand arthasDebuggerCommand= vmtoolCommand.buildArthasCommand(args);
        // A command that cannot be built is reported with status code 1 and the builder's message,
        // nothing is run, and expired is false.
        if (!arthasDebuggerCommand.getSuccess()) {
            return ArthasModelToPDebuggerConverter.createFailureResponse(request, new StatusModel(1, arthasDebuggerCommand.getErrorMsg()), false);
        }

        // True only when the command timed out and the handler interrupted it.
        Boolean expired = debugCommandHandler.handle(arthasDebuggerCommand.getCommand(), impl);
        StatusModel statusModel = null;
        for (ResultModel result: impl.getResults()){
            if(result instanceof VmToolModel){
                // The first VmToolModel decides the response; results after it, including any
                // later status, are not read.
                return VmToolModelToPDebuggerResponseConverter.convertToList((VmToolModel)result, request);
            }
            else if(result instanceof StatusModel){
                statusModel = (StatusModel)result;
            }
        }

        // Reached only when no VmToolModel came back: the last status seen, or null, goes out with
        // the expired flag so a timeout can be told apart.
        return ArthasModelToPDebuggerConverter.createFailureResponse(request, statusModel, expired);
    }

    @Override
    public boolean needReset() {
        return false;
    }
}
