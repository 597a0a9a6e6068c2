/*
 * Queries threads through a thread command and turns the first thread result into a
 * PDebuggerResponse. handleRequest copies four thread filters from the request into thread
 * arguments: thread id, state, most-blocking flag and top-N busy count. It builds the command,
 * runs it through the shared handler into a new collector, and scans the results. A ThreadModel
 * returns at once. Otherwise, the last status seen and the handler's expired flag form a failure
 * response.
 */
package com.rendarel.apm.integration.debugger.service.job;

import com.huawei.cloud.profiler.pap.v1.PDebuggerRequest;
import com.huawei.cloud.profiler.pap.v1.PDebuggerResponse;
import com.rendarel.apm.integration.debugger.converters.ArthasModelToPDebuggerConverter;
import com.rendarel.apm.integration.debugger.converters.ThreadModelToPDebuggerResponseConverter;
import com.rendarel.apm.integration.debugger.handler.DebuggerCommandHandler;
import com.rendarel.apm.integration.debugger.model.ArthasDebuggerCommand;
import com.rendarel.apm.integration.debugger.service.message.Requests;
import com.rendarel.apm.integration.debugger.service.message.command.ThreadCommand;
import com.taobao.arthas.core.command.model.ResultModel;
import com.taobao.arthas.core.command.model.StatusModel;
import com.taobao.arthas.core.command.model.ThreadModel;
import com.taobao.arthas.core.distribution.impl.PackingResultDistributorImpl;
import com.taobao.arthas.core.shell.session.Session;

import java.util.List;

public class ThreadsJob extends AbstractJob {

    private DebuggerCommandHandler debugCommandHandler;
    private Session session;
    /**
     * Final and package-visible, unlike the private command fields of the other jobs. It is
     * created once in the constructor and used for every request.
     */
    final ThreadCommand threadCommand;

    public ThreadsJob(DebuggerCommandHandler debuggerCommandHandler) {
        this.debugCommandHandler = debuggerCommandHandler;
        this.session = debugCommandHandler.getSession();
        this.threadCommand = new ThreadCommand();
    }

    @Override
    public CommandType getType() {
        return CommandType.THREAD_COMMAND;
    }

    @Override
    public PDebuggerResponse handleRequest(PDebuggerRequest pdebuggerRequest) {
        // A new collector on each call keeps results of earlier thread queries out of this scan.
        PackingResultDistributorImpl distributor = new PackingResultDistributorImpl(session);

        Requests.ThreadArguments arguments = new Requests.ThreadArguments();
        // All four values are copied as given; buildArthasCommand receives them together and
        // decides whether the command can be built.
        arguments.setId(pdebuggerRequest.getPayload().getThreadCommand().getThreadId());
        arguments.setState(pdebuggerRequest.getPayload().getThreadCommand().getState());
        arguments.setMostBlockingThread(pdebuggerRequest.getPayload().getThreadCommand().getMostBlockingThread());
        arguments.setTopNBusy(pdebuggerRequest.getPayload().getThreadCommand().getTopNBusy());

        ArthasDebuggerCommand arthasDebuggerCommand = threadCommand.buildArthasCommand(arguments);

        // A failed build returns status 1 with the builder's error text and expired false, without
        // calling the handler.
        if (!arthasDebuggerCommand.getSuccess()) {
            return ArthasModelToPDebuggerConverter.createFailureResponse(
                    pdebuggerRequest, new StatusModel(1, arthasDebuggerCommand.getErrorMsg()), false);
        }

        // 处理 thread 命令
        Boolean isExpired = debugCommandHandler.handle(arthasDebuggerCommand.getCommand(), distributor);

        // Keeps the last StatusModel seen and stays null if the handler delivered none.
        StatusModel statusModel = null;

        //解析返回的每个result
        List<ResultModel> resultModels = distributor.getResults();
        // The ThreadModel is passed to the converter as a plain ResultModel, without a cast. Only
        // the first one found is used.
        for (ResultModel result : resultModels) {
            if (result instanceof ThreadModel) {
                //thread命令成功
                return ThreadModelToPDebuggerResponseConverter.convert(result, pdebuggerRequest);
            } else if (result instanceof StatusModel) {
                statusModel = (StatusModel) result;
            }
        }

        // Reached only if no ThreadModel arrived; the expired flag reported by the handler is
        // passed through.
        return ArthasModelToPDebuggerConverter.createFailureResponse(pdebuggerRequest, statusModel, isExpired);
    }

    @Override
    public boolean needReset() {
        return false;
    }
}
