/*
 * Reads one live object of a class through a vmtool command and returns it as a PDebuggerResponse.
 * handleRequest maps the request's object command into vmtool arguments: class name, class loader
 * hash, instance index and field name. It builds the command, runs it through the shared handler
 * and scans the collected results. The first VmToolModel becomes the success response, rendered
 * with the depth, iterable and string limits from the request. Otherwise a failure response is
 * built from the last status seen.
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

import java.util.List;

public class ObjectJob extends AbstractJob {

    private DebuggerCommandHandler debugCommandHandler;
    /**
     * Fetched once from the handler in the constructor and reused for every request.
     */
    private Session session;
    private VmToolCommand vmtoolCommand;

    public ObjectJob(DebuggerCommandHandler debuggerCommandHandler) {
        this.debugCommandHandler = debuggerCommandHandler;
        session = debugCommandHandler.getSession();
        vmtoolCommand = new VmToolCommand();
    }

    @Override
    public CommandType getType() {
        return CommandType.OBJECT_COMMAND;
    }

    @Override
    public PDebuggerResponse handleRequest(PDebuggerRequest pdebuggerRequest) {
        // Created per call so that only this command's results are scanned below.
        PackingResultDistributorImpl distributor = new PackingResultDistributorImpl(session);

        Requests.VmToolArguments arguments = new Requests.VmToolArguments();
        PDebuggerRequest.ObjectCommand protoObjectCommand = pdebuggerRequest.getPayload().getObjectCommand();
        // The class name goes in as the class pattern. The rendering limits are not put into the
        // arguments; they are applied only when the result is converted.
        arguments.setClassPattern(protoObjectCommand.getClassName());
        arguments.setHashClassLoader(protoObjectCommand.getClassLoaderHash());
        arguments.setInstanceIndex(protoObjectCommand.getInstanceIndex());
        arguments.setFiledName(protoObjectCommand.getFieldName());

        ArthasDebuggerCommand arthasDebuggerCommand = vmtoolCommand.buildArthasCommand(arguments);
        // On a build failure the command never runs, and status 1 with the builder's message is
        // returned with expired false.
        if (!arthasDebuggerCommand.getSuccess()) {
            return ArthasModelToPDebuggerConverter.createFailureResponse(
                    pdebuggerRequest, new StatusModel(1, arthasDebuggerCommand.getErrorMsg()), false);
        }

        // 处理 vmtool 命令
        Boolean isExpired = debugCommandHandler.handle(arthasDebuggerCommand.getCommand(), distributor);

        StatusModel statusModel = null;

        //解析返回的每个result
        List<ResultModel> resultModels = distributor.getResults();
        // Results are scanned in arrival order. Once the VmToolModel is found, any StatusModel
        // seen before it is dropped.
        for (ResultModel result : resultModels) {
            if (result instanceof VmToolModel) {
                //object命令成功
                VmToolModel model = (VmToolModel) result;
                return VmToolModelToPDebuggerResponseConverter.convertInstance(model, pdebuggerRequest,
                        protoObjectCommand.getMaxDepth(), protoObjectCommand.getMaxIterableElements(), protoObjectCommand.getMaxStringLength());
            } else if (result instanceof StatusModel) {
                statusModel = (StatusModel) result;
            }
        }

        // Reached only when no VmToolModel arrived. statusModel is the last StatusModel seen, or
        // null if none came.
        return ArthasModelToPDebuggerConverter.createFailureResponse(pdebuggerRequest, statusModel, isExpired);
    }


    @Override
    public boolean needReset() {
        // Returns false; among the jobs shown, only StackJob, TraceJob and WatchJob return true.
        return false;
    }
}
