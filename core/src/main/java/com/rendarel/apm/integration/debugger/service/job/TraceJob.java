/*
 * Traces calls of methods matching a class pattern and a method pattern, filtered by a condition
 * expression from the request, and returns the first trace result as a PDebuggerResponse.
 * handleRequest builds the trace command from these three values and runs it through the shared
 * DebuggerCommandHandler into a new collector. It returns on the first TraceModel. Without one, it
 * builds a failure response from the last status and the handler's expired flag. needReset returns
 * true for this job.
 */
package com.rendarel.apm.integration.debugger.service.job;

import com.huawei.cloud.profiler.pap.v1.PDebuggerRequest;
import com.huawei.cloud.profiler.pap.v1.PDebuggerResponse;
import com.rendarel.apm.integration.debugger.converters.ArthasModelToPDebuggerConverter;
import com.rendarel.apm.integration.debugger.converters.TraceModelToPDebuggerResponseConverter;
import com.rendarel.apm.integration.debugger.handler.DebuggerCommandHandler;
import com.rendarel.apm.integration.debugger.model.ArthasDebuggerCommand;
import com.rendarel.apm.integration.debugger.service.message.Requests;
import com.rendarel.apm.integration.debugger.service.message.command.TraceCommand;
import com.taobao.arthas.core.command.model.ResultModel;
import com.taobao.arthas.core.command.model.StatusModel;
import com.taobao.arthas.core.command.model.TraceModel;
import com.taobao.arthas.core.distribution.impl.PackingResultDistributorImpl;
import com.taobao.arthas.core.shell.session.Session;

import java.util.List;

public class TraceJob extends AbstractJob {

    private DebuggerCommandHandler debugCommandHandler;
    /**
     * Taken once from the handler, so each request's collector is bound to the same session.
     */
    private Session session;
    private TraceCommand traceCommand;

    public TraceJob(DebuggerCommandHandler debuggerCommandHandler) {
        this.debugCommandHandler = debuggerCommandHandler;
        session = debugCommandHandler.getSession();
        traceCommand = new TraceCommand();
    }

    @Override
    public CommandType getType() {
        return CommandType.TRACE_COMMAND;
    }

    @Override
    public PDebuggerResponse handleRequest(PDebuggerRequest request) {
        PackingResultDistributorImpl distributor = new PackingResultDistributorImpl(session);

        Requests.TraceArguments arguments = new Requests.TraceArguments();

        arguments.setClassPattern(request.getPayload().getTraceCommand().getClassPattern());
        arguments.setMethodPattern(request.getPayload().getTraceCommand().getMethodPattern());
        // The request's conditionExpression is stored as the arguments' condition.
        arguments.setCondition(request.getPayload().getTraceCommand().getConditionExpression());
        ArthasDebuggerCommand arthasDebuggerCommand = traceCommand.buildArthasCommand(arguments);

        // If building fails, nothing runs: status 1 with the builder's message is returned, and
        // expired is false because the handler was not called.
        if (!arthasDebuggerCommand.getSuccess()) {
            return ArthasModelToPDebuggerConverter.createFailureResponse(
                    request, new StatusModel(1, arthasDebuggerCommand.getErrorMsg()), false);
        }

        Boolean isExpired = debugCommandHandler.handle(arthasDebuggerCommand.getCommand(), distributor);

        // The last StatusModel seen before a TraceModel, or null if none came.
        StatusModel statusModel = null;

        //解析返回的每个result
        List<ResultModel> resultModels = distributor.getResults();
        // Example: results [StatusModel(0), TraceModel T] return T converted. Results
        // [StatusModel(1, msg)] fall through to the failure response carrying that status.
        for (ResultModel result : resultModels) {
            if (result instanceof TraceModel) {
                TraceModel traceModel = (TraceModel) result;
                return TraceModelToPDebuggerResponseConverter.convert(traceModel, request);
            } else if (result instanceof StatusModel) {
                statusModel = (StatusModel) result;
            }
        }

        return ArthasModelToPDebuggerConverter.createFailureResponse(request, statusModel, isExpired);
    }


    @Override
    public boolean needReset() {
        // Returns true, as StackJob and WatchJob do.
        return true;
    }
}
