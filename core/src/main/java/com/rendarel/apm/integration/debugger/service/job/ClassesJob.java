/*
 * Answers a search-class request by running commands built by SearchClassCommand through the
 * shared handler and converting the results. It first searches with the request's pattern and
 * field flag. Unless the request asks for a single search, it searches again in wildcard mode with
 * a limit of LIMIT and adds only classes the first search did not find. Both runs report into one
 * distributor. When no class is found, the last status seen decides the failure response.
 */
package com.rendarel.apm.integration.debugger.service.job;

import com.huawei.cloud.profiler.pap.v1.PDebuggerRequest;
import com.huawei.cloud.profiler.pap.v1.PDebuggerResponse;
import com.rendarel.apm.integration.debugger.converters.ArthasModelToPDebuggerConverter;
import com.rendarel.apm.integration.debugger.converters.SearchClassModelToPDebuggerResponseConverter;
import com.rendarel.apm.integration.debugger.handler.DebuggerCommandHandler;
import com.rendarel.apm.integration.debugger.model.ArthasDebuggerCommand;
import com.rendarel.apm.integration.debugger.service.message.Requests;
import com.rendarel.apm.integration.debugger.service.message.command.SearchClassCommand;
import com.taobao.arthas.core.command.model.ResultModel;
import com.taobao.arthas.core.command.model.SearchClassModel;
import com.taobao.arthas.core.command.model.StatusModel;
import com.taobao.arthas.core.distribution.impl.PackingResultDistributorImpl;
import com.taobao.arthas.core.shell.session.Session;

import java.util.HashSet;
import java.util.Set;

public class ClassesJob extends AbstractJob {

    private DebuggerCommandHandler debugCommandHandler;
    private Session session;
    final  SearchClassCommand  searchClassCommand;
    /**
     * Limit passed only to the wildcard search; the first search has none set.
     */
    private static final int LIMIT = 15;

    public ClassesJob(DebuggerCommandHandler   debuggerCommandHandler){
        debugCommandHandler = debuggerCommandHandler;
       session = debugCommandHandler.getSession();
       searchClassCommand = new SearchClassCommand();
    }

    @Override
    public CommandType getType() {
        return CommandType.SEARCH_CLASS_COMMAND;
    }

    @Override
    public PDebuggerResponse handleRequest(PDebuggerRequest request) {
        // A fresh distributor per request keeps earlier requests' results out; both searches below
        // report into it.
        PackingResultDistributorImpl impl = new PackingResultDistributorImpl(session);
        boolean expired = false;
        StatusModel statusModel = null;
        Set<String>  classNames = new HashSet<>();

        PDebuggerRequest.SearchClassCommand command =  request.getPayload().getSearchClassCommand();
        Requests.SearchClassArguments args = new Requests.SearchClassArguments();
        args.setClassPattern(command.getClassPattern());
        args.setField(command.getIsField());
        ArthasDebuggerCommand arthasDebuggerCommand= searchClassCommand.buildArthasCommand(args);
        // A command that cannot be built is reported with status code 1 and the builder's message,
        // nothing is run, and expired is false.
        if (!arthasDebuggerCommand.getSuccess()) {
            return ArthasModelToPDebuggerConverter.createFailureResponse(request, new StatusModel(1, arthasDebuggerCommand.getErrorMsg()), false);
        }
        // Overwritten by the second run, so the response reflects only the last run's timeout.
        expired = debugCommandHandler.handle(arthasDebuggerCommand.getCommand(), impl);
        Set<SearchClassModel>  searchClassModels = new HashSet<>();
        for (ResultModel resultModel: impl.getResults()){
            if(resultModel instanceof  SearchClassModel){
                SearchClassModel  model = (SearchClassModel)resultModel;
                searchClassModels.add(model);
                // Names from the first search are remembered so that the wildcard pass adds only
                // new classes.
                classNames.add(model.getClassInfo().getClassInfo());
            }
            else if(resultModel instanceof StatusModel){
                statusModel = (StatusModel)resultModel;
            }
        }

        // args is reused, so the wildcard command keeps the first search's pattern and field flag
        // and only adds limit and wildcard.
        if(!command.getIsSingleSc()){

            //once again to search class in wildcard mode
            args.setLimit(LIMIT);
            args.setWildcard(true);
            ArthasDebuggerCommand arthasDebuggerCommand2= searchClassCommand.buildArthasCommand(args);
            if (!arthasDebuggerCommand2.getSuccess()) {
                return ArthasModelToPDebuggerConverter.createFailureResponse(request, new StatusModel(1, arthasDebuggerCommand2.getErrorMsg()), false);
            }

            expired = debugCommandHandler.handle(arthasDebuggerCommand2.getCommand(), impl);
            for (ResultModel result: impl.getResults()){
                   if(result instanceof SearchClassModel){
                       SearchClassModel  model = (SearchClassModel) result;
                       // A class already in classNames is skipped, so a class found by the first
                       // search is not added a second time.
                       if ( !classNames.contains(model.getClassInfo().getClassInfo())){
                           searchClassModels.add((SearchClassModel) result);
                       }
                   }
                   else if(result instanceof StatusModel){
                       statusModel = (StatusModel)result;
                   }
           }
        }

        // With no class found, the failure is built from the last status, which is null if none
        // arrived, together with the last run's expired flag.
        if (searchClassModels.isEmpty()) {
            if (statusModel != null && statusModel.getStatusCode() == 0) {
                //a success status without any class found is reported as an empty response
                statusModel = new StatusModel(-1, "Empty Response");


            }
            return ArthasModelToPDebuggerConverter.createFailureResponse(request, statusModel, expired);
        } else {
            // Models are held in a HashSet, so the converter receives them in no fixed order.
            return SearchClassModelToPDebuggerResponseConverter.convert(searchClassModels, request);
        }

    }

    @Override
    public boolean needReset() {
        return false;
    }
}
