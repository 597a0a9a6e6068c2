/*
 * Runs the reset command and reports its outcome as a PDebuggerResponse. The command takes no
 * values from the request. handleRequest builds the command from empty reset arguments and runs it
 * through the shared handler with a new collector. It returns the first ResetModel, converted.
 * With no ResetModel, it falls back to a failure response built from the last status seen and the
 * handler's expired flag.
 */
package com.rendarel.apm.integration.debugger.service.job;

import com.huawei.cloud.profiler.pap.v1.PDebuggerRequest;
import com.huawei.cloud.profiler.pap.v1.PDebuggerResponse;
import com.rendarel.apm.integration.debugger.converters.ArthasModelToPDebuggerConverter;
import com.rendarel.apm.integration.debugger.converters.ResetModelToPDebuggerResponseConverter;
import com.rendarel.apm.integration.debugger.handler.DebuggerCommandHandler;
import com.rendarel.apm.integration.debugger.model.ArthasDebuggerCommand;
import com.rendarel.apm.integration.debugger.service.message.Requests;
import com.rendarel.apm.integration.debugger.service.message.command.ResetCommand;
import com.taobao.arthas.core.command.model.ResetModel;
import com.taobao.arthas.core.command.model.ResultModel;
import com.taobao.arthas.core.command.model.StatusModel;
import com.taobao.arthas.core.distribution.impl.PackingResultDistributorImpl;
import com.taobao.arthas.core.shell.session.Session;

import java.util.List;

public class ResetJob extends AbstractJob {

    private DebuggerCommandHandler debugCommandHandler;
    private Session session;
    private ResetCommand resetCommand;


    public ResetJob(DebuggerCommandHandler debuggerCommandHandler) {
        this.debugCommandHandler = debuggerCommandHandler;
        session = debugCommandHandler.getSession();
        resetCommand = new ResetCommand();
    }

    @Override
    public CommandType getType() {
        return CommandType.RESET_COMMAND;
    }


    @Override
    public PDebuggerResponse handleRequest(PDebuggerRequest pdebuggerRequest) {
        PackingResultDistributorImpl distributor = new PackingResultDistributorImpl(session);

        // Left empty because nothing from the request payload is read for a reset.
        Requests.ResetArguments arguments = new Requests.ResetArguments();

        ArthasDebuggerCommand arthasDebuggerCommand = resetCommand.buildArthasCommand(arguments);
        // Building can still fail. In that case the handler is skipped, and status 1 with the
        // builder's message goes back with expired false.
        if (!arthasDebuggerCommand.getSuccess()) {
            return ArthasModelToPDebuggerConverter.createFailureResponse(
                    pdebuggerRequest, new StatusModel(1, arthasDebuggerCommand.getErrorMsg()), false);
        }

        Boolean isExpired = debugCommandHandler.handle(arthasDebuggerCommand.getCommand(), distributor);

        StatusModel statusModel = null;
        List<ResultModel> resultModels = distributor.getResults();
        // Returns on the first ResetModel; any results after it are not read.
        for (ResultModel result : resultModels) {
            if (result instanceof ResetModel) {
                return ResetModelToPDebuggerResponseConverter.convert((ResetModel) result, pdebuggerRequest);
            } else if (result instanceof StatusModel) {
                statusModel = (StatusModel) result;
            }
        }

        // statusModel is null here if the handler delivered no StatusModel, and it is passed on as
        // null.
        return ArthasModelToPDebuggerConverter.createFailureResponse(pdebuggerRequest, statusModel, isExpired);
    }

    @Override
    public boolean needReset() {
        // Returns false, unlike StackJob, TraceJob and WatchJob.
        return false;
    }
}
