/*
 * Watches calls of methods matching a class pattern and a method pattern, and returns the first
 * observed call as a PDebuggerResponse. handleRequest copies the patterns, watch expression,
 * condition, and element and string limits from the request into watch arguments. setWatchDepths
 * then adds the four per-part depths. The same arguments object is used twice: first to build the
 * command, then, after the handler has run it into a new collector, to give the converter its
 * depths and size limits. Without a WatchModel, the reply is a failure built from the last status
 * and the handler's expired flag.
 */
package com.rendarel.apm.integration.debugger.service.job;

import com.huawei.cloud.profiler.pap.v1.PDebuggerRequest;
import com.huawei.cloud.profiler.pap.v1.PDebuggerResponse;
import com.rendarel.apm.integration.debugger.converters.ArthasModelToPDebuggerConverter;
import com.rendarel.apm.integration.debugger.converters.WatchModelToPDebuggerResponseConverter;
import com.rendarel.apm.integration.debugger.handler.DebuggerCommandHandler;
import com.rendarel.apm.integration.debugger.model.ArthasDebuggerCommand;
import com.rendarel.apm.integration.debugger.service.message.Requests;
import com.rendarel.apm.integration.debugger.service.message.command.WatchCommand;
import com.taobao.arthas.core.command.model.ResultModel;
import com.taobao.arthas.core.command.model.StatusModel;
import com.taobao.arthas.core.command.model.WatchModel;
import com.taobao.arthas.core.distribution.impl.PackingResultDistributorImpl;
import com.taobao.arthas.core.shell.session.Session;

import java.util.List;

public class WatchJob extends AbstractJob {

    private DebuggerCommandHandler debugCommandHandler;
    private Session session;
    /**
     * Used for every request. Inside handleRequest a local variable of the same name hides it, so
     * it is reached there through this.
     */
    private WatchCommand watchCommand;

    public WatchJob(DebuggerCommandHandler debuggerCommandHandler) {
        this.debugCommandHandler = debuggerCommandHandler;
        session = debugCommandHandler.getSession();
        watchCommand = new WatchCommand();
    }

    @Override
    public CommandType getType() {
        return CommandType.WATCH_COMMAND;
    }

    @Override
    public PDebuggerResponse handleRequest(PDebuggerRequest pdebuggerRequest) {
        // Created per request so this scan sees only this watch's results.
        PackingResultDistributorImpl distributor = new PackingResultDistributorImpl(session);

        Requests.WatchArguments arguments = new Requests.WatchArguments();

        // This local PDebuggerRequest.WatchCommand shadows the field for the rest of the method.
        PDebuggerRequest.WatchCommand watchCommand = pdebuggerRequest.getPayload().getWatchCommand();
        arguments.setClassPattern(watchCommand.getClassPattern());
        arguments.setMethodPattern(watchCommand.getMethodPattern());
        arguments.setExpression(watchCommand.getExpression());
        arguments.setCondition(watchCommand.getConditionExpression());
        // The limits are stored in the arguments because the converter later reads them from there
        // rather than from the request.
        arguments.setMaxIterableElements(watchCommand.getMaxIterableElements());
        arguments.setMaxStringLength(watchCommand.getMaxStringLength());
        //创建watchDepths对象
        setWatchDepths(arguments, watchCommand);

        // The this qualifier selects the command builder field, not the local request message.
        ArthasDebuggerCommand arthasDebuggerCommand = this.watchCommand.buildArthasCommand(arguments);
        // A failed build returns status 1 with the builder's message and expired false; the
        // handler is not called.
        if (!arthasDebuggerCommand.getSuccess()) {
            return ArthasModelToPDebuggerConverter.createFailureResponse(
                    pdebuggerRequest, new StatusModel(1, arthasDebuggerCommand.getErrorMsg()), false);
        }

        // 处理watch命令
        Boolean isExpired = debugCommandHandler.handle(arthasDebuggerCommand.getCommand(), distributor);

        // Stays null if no StatusModel arrives; otherwise it holds the last one seen before a
        // WatchModel.
        StatusModel statusModel = null;

        //解析返回的每个result
        List<ResultModel> resultModels = distributor.getResults();
        // Only the first WatchModel is converted; later results, including further WatchModels,
        // are not read.
        for (ResultModel result : resultModels) {
            if (result instanceof WatchModel) {
                //watch命令成功
                WatchModel watchModel = (WatchModel) result;
                // Depths and limits come from arguments, not from the request message, so they are
                // the same values that went to the command builder.
                return WatchModelToPDebuggerResponseConverter.convert(watchModel, pdebuggerRequest,
                        arguments.getWatchDepths(), arguments.getMaxIterableElements(), arguments.getMaxStringLength());
            } else if (result instanceof StatusModel) {
                statusModel = (StatusModel) result;
            }
        }

        return ArthasModelToPDebuggerConverter.createFailureResponse(pdebuggerRequest, statusModel, isExpired);
    }

    /**
     * Must run before buildArthasCommand and before conversion, because the arguments go to the
     * builder and getWatchDepths is read when converting. It copies the params, returnObj, target
     * and expression depths one to one from the request's depths message.
     */
    private void setWatchDepths(Requests.WatchArguments arguments, PDebuggerRequest.WatchCommand watchCommand) {
        PDebuggerRequest.WatchDepths protoWatchDepths = watchCommand.getDepths();
        Requests.WatchDepths watchDepths = new Requests.WatchDepths();
        watchDepths.setParams(protoWatchDepths.getParams());
        watchDepths.setReturnObj(protoWatchDepths.getReturnObj());
        watchDepths.setTarget(protoWatchDepths.getTarget());
        watchDepths.setExpression(protoWatchDepths.getExpression());
        arguments.setWatchDepths(watchDepths);
    }


    @Override
    public boolean needReset() {
        // Returns true, as StackJob and TraceJob do.
        return true;
    }
}
