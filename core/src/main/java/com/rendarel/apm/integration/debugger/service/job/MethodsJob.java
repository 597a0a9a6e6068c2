/*
 * Runs a method search for a class pattern and a method pattern taken from the request, and turns
 * what comes back into a PDebuggerResponse. handleRequest builds the command from those two
 * patterns and runs it through the shared DebuggerCommandHandler with a new result collector. It
 * then sorts the collected results into method models and a status. Unlike the other jobs shown
 * here, it keeps every method model rather than returning on the first one.
 */
package com.rendarel.apm.integration.debugger.service.job;

import com.huawei.cloud.profiler.pap.v1.PDebuggerRequest;
import com.huawei.cloud.profiler.pap.v1.PDebuggerResponse;
import com.rendarel.apm.integration.debugger.converters.ArthasModelToPDebuggerConverter;
import com.rendarel.apm.integration.debugger.converters.MethodModelToPDebuggerResponseConverter;
import com.rendarel.apm.integration.debugger.handler.DebuggerCommandHandler;
import com.rendarel.apm.integration.debugger.model.ArthasDebuggerCommand;
import com.rendarel.apm.integration.debugger.service.message.Requests;
import com.rendarel.apm.integration.debugger.service.message.command.SearchMethodCommand;
import com.taobao.arthas.core.command.model.ResultModel;
import com.taobao.arthas.core.command.model.SearchMethodModel;
import com.taobao.arthas.core.command.model.StatusModel;
import com.taobao.arthas.core.distribution.impl.PackingResultDistributorImpl;
import com.taobao.arthas.core.shell.session.Session;

import java.util.HashSet;
import java.util.Set;

public class MethodsJob extends AbstractJob {

    private DebuggerCommandHandler debugCommandHandler;
    /**
     * Taken once from the handler in the constructor, so every request this job handles binds its
     * collector to the same session.
     */
    private Session session;
    private SearchMethodCommand searchMethodCommand;


    public MethodsJob(DebuggerCommandHandler debuggerCommandHandler) {
        this.debugCommandHandler = debuggerCommandHandler;
        session = debugCommandHandler.getSession();
        searchMethodCommand = new SearchMethodCommand();
    }

    @Override
    public CommandType getType() {
        return CommandType.SEARCH_METHOD_COMMAND;
    }

    @Override
    public PDebuggerResponse handleRequest(PDebuggerRequest request) {

        // A new collector per call keeps results from earlier requests out of this one.
        PackingResultDistributorImpl distributor = new PackingResultDistributorImpl(session);
        Requests.SearchMethodArguments arguments = new Requests.SearchMethodArguments();
        arguments.setClassPattern(request.getPayload().getSearchMethodCommand().getClassPattern());
        arguments.setMethodPattern(request.getPayload().getSearchMethodCommand().getMethodPattern());

        ArthasDebuggerCommand arthasDebuggerCommand = searchMethodCommand.buildArthasCommand(arguments);
        // When the command cannot be built, the handler is never called, and the failure carries
        // status code 1 with the builder's message and an expired flag of false.
        if (!arthasDebuggerCommand.getSuccess()) {
            return ArthasModelToPDebuggerConverter.createFailureResponse(
                    request, new StatusModel(1, arthasDebuggerCommand.getErrorMsg()), false);
        }

        Boolean isExpired = debugCommandHandler.handle(arthasDebuggerCommand.getCommand(), distributor);

        // A HashSet merges models that compare equal and drops the order in which they arrived.
        Set<SearchMethodModel> models = new HashSet<>();
        StatusModel statusModel = null;

        // If several StatusModels arrive, the last one seen is kept.
        for (ResultModel result : distributor.getResults()) {
            if (result instanceof SearchMethodModel) {
                models.add((SearchMethodModel) result);
            } else if (result instanceof StatusModel) {
                statusModel = (StatusModel) result;
            }
        }

        // Example: results [StatusModel(0)] leave models empty with status 0, so the reply becomes
        // StatusModel(-1, "Empty Response"). Results [StatusModel(1, msg)] pass through unchanged,
        // and with no StatusModel at all, null is passed on.
        if (models.isEmpty()) {
            //在只有statusModel且statuscode为0的情况下覆盖statusmodel为-1 empty response
            if (statusModel != null && statusModel.getStatusCode() == 0) {
                statusModel = new StatusModel(-1, "Empty Response");
            }
            return ArthasModelToPDebuggerConverter.createFailureResponse(request, statusModel, isExpired);
        } else {
            return MethodModelToPDebuggerResponseConverter.convert(models, request);
        }
    }


    @Override
    public boolean needReset() {
        // Returns false, like ObjectJob, ResetJob and ThreadsJob; StackJob, TraceJob and WatchJob
        // return true.
        return false;
    }
}
