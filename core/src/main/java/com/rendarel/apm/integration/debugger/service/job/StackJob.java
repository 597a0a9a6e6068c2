/*
 * Runs a stack command for a class pattern and a method pattern from the request, and turns the
 * first captured stack into a PDebuggerResponse. handleRequest builds the command and runs it
 * through the shared DebuggerCommandHandler into a new collector. It then walks the results: a
 * StackModel returns at once through the stack converter, while StatusModels are kept for the
 * failure path. needReset answers true for this job.
 */
package com.rendarel.apm.integration.debugger.service.job;

import com.huawei.cloud.profiler.pap.v1.PDebuggerRequest;
import com.huawei.cloud.profiler.pap.v1.PDebuggerResponse;
import com.rendarel.apm.integration.debugger.converters.ArthasModelToPDebuggerConverter;
import com.rendarel.apm.integration.debugger.converters.StackModelToPDebuggerResponseConverter;
import com.rendarel.apm.integration.debugger.handler.DebuggerCommandHandler;
import com.rendarel.apm.integration.debugger.model.ArthasDebuggerCommand;
import com.rendarel.apm.integration.debugger.service.message.Requests;
import com.rendarel.apm.integration.debugger.service.message.command.StackCommand;
import com.taobao.arthas.core.command.model.ResultModel;
import com.taobao.arthas.core.command.model.StackModel;
import com.taobao.arthas.core.command.model.StatusModel;
import com.taobao.arthas.core.distribution.impl.PackingResultDistributorImpl;
import com.taobao.arthas.core.shell.session.Session;

import java.util.List;

public class StackJob extends AbstractJob {

    private DebuggerCommandHandler debugCommandHandler;
    private Session session;
    private StackCommand stackCommand;

    public StackJob(DebuggerCommandHandler debuggerCommandHandler) {
        this.debugCommandHandler = debuggerCommandHandler;
        session = debugCommandHandler.getSession();
        stackCommand = new StackCommand();
    }

    @Override
    public CommandType getType() {
        return CommandType.STACK_COMMAND;
    }


    @Override
    public PDebuggerResponse handleRequest(PDebuggerRequest request) {
        // One collector per request, bound to the session fetched in the constructor.
        PackingResultDistributorImpl distributor = new PackingResultDistributorImpl(session);

        Requests.StackArguments arguments = new Requests.StackArguments();
        arguments.setClassPattern(request.getPayload().getStackCommand().getClassPattern());
        arguments.setMethodPattern(request.getPayload().getStackCommand().getMethodPattern());
        ArthasDebuggerCommand arthasDebuggerCommand = stackCommand.buildArthasCommand(arguments);
        // Build errors skip the handler entirely and come back as status 1 with expired false.
        if (!arthasDebuggerCommand.getSuccess()) {
            return ArthasModelToPDebuggerConverter.createFailureResponse(
                    request, new StatusModel(1, arthasDebuggerCommand.getErrorMsg()), false);
        }

        // 处理 stack 命令
        Boolean isExpired = debugCommandHandler.handle(arthasDebuggerCommand.getCommand(), distributor);

        // Holds the last StatusModel seen before a StackModel appears. If none arrives it stays
        // null and is passed to the failure response as null.
        StatusModel statusModel = null;

        //解析返回的每个result
        List<ResultModel> resultModels = distributor.getResults();
        // Only the first StackModel is converted. For example, results [StatusModel, StackModel A,
        // StackModel B] return A converted and never read B.
        for (ResultModel result : resultModels) {
            if (result instanceof StackModel) {
                //stack命令成功
                StackModel stackModel = (StackModel) result;
                return StackModelToPDebuggerResponseConverter.convert(stackModel, request);
            } else if (result instanceof StatusModel) {
                statusModel = (StatusModel) result;
            }
        }

        // Reached only when no StackModel came back; the handler's expired flag is passed along.
        return ArthasModelToPDebuggerConverter.createFailureResponse(request, statusModel, isExpired);
    }

    @Override
    public boolean needReset() {
        // Returns true, as TraceJob and WatchJob do; the other jobs shown return false.
        return true;
    }
}
