/*
 * Answers a jad request by building a jad command from the class pattern, method name and class
 * loader hash. It runs the command through the shared handler and converts the first JadModel in
 * the results into the response. If the command cannot be built, or no JadModel comes back, it
 * returns a failure response instead.
 */
package com.rendarel.apm.integration.debugger.service.job;

import com.huawei.cloud.profiler.pap.v1.PDebuggerRequest;
import com.huawei.cloud.profiler.pap.v1.PDebuggerResponse;
import com.rendarel.apm.integration.debugger.converters.ArthasModelToPDebuggerConverter;
import com.rendarel.apm.integration.debugger.converters.JadModelToPDebuggerResponseConverter;
import com.rendarel.apm.integration.debugger.handler.DebuggerCommandHandler;
import com.rendarel.apm.integration.debugger.model.ArthasDebuggerCommand;
import com.rendarel.apm.integration.debugger.service.message.Requests;
import com.rendarel.apm.integration.debugger.service.message.command.JadCommand;
import com.taobao.arthas.core.command.model.JadModel;
import com.taobao.arthas.core.command.model.ResultModel;
import com.taobao.arthas.core.command.model.StatusModel;
import com.taobao.arthas.core.distribution.impl.PackingResultDistributorImpl;
import com.taobao.arthas.core.shell.session.Session;

public class JadJob extends AbstractJob {

    private DebuggerCommandHandler debugCommandHandler;
    private Session session;
    private JadCommand  jadCommand;

    public JadJob(DebuggerCommandHandler debuggerCommandHandler){
        debugCommandHandler = debuggerCommandHandler;
        session = debugCommandHandler.getSession();
        jadCommand = new JadCommand();
    }

    @Override
    public CommandType getType() {
        return CommandType.JAD_COMMAND;
    }


    @Override
    public PDebuggerResponse handleRequest(PDebuggerRequest request) {
        // A fresh distributor per request keeps results from earlier requests out of this one.
        PackingResultDistributorImpl impl = new PackingResultDistributorImpl(session);

        Requests.JadArguments  args = new Requests.JadArguments();
        args.setClassPattern(request.getPayload().getJadCommand().getClassPattern());
        args.setMethodPattern(request.getPayload().getJadCommand().getMethodName());
        // The class loader hash is taken from the request's code field.
        args.setHashClassLoader(request.getPayload().getJadCommand().getCode());

        ArthasDebuggerCommand arthasDebuggerCommand= jadCommand.buildArthasCommand(args);
        if (!arthasDebuggerCommand.getSuccess()) {
            // A command that cannot be built is reported with status code 1 and the builder's
            // message, nothing is run, and expired is false.
            return ArthasModelToPDebuggerConverter.createFailureResponse(request, new StatusModel(1, arthasDebuggerCommand.getErrorMsg()), false);
        }

        // True only when the command timed out and the handler interrupted it.
        Boolean expired = debugCommandHandler.handle(arthasDebuggerCommand.getCommand(), impl);
        StatusModel statusModel = null;
        for (ResultModel result: impl.getResults()){
            if(result instanceof JadModel){
                // The first JadModel decides the response; results after it, including any later
                // status, are not read.
                return JadModelToPDebuggerResponseConverter.convert((JadModel)result, request);
            }
            else if(result instanceof StatusModel){
                statusModel = (StatusModel)result;
            }
        }

        // Reached only when no JadModel came back: the last status seen, or null, goes out with
        // the expired flag so a timeout can be told apart.
        return ArthasModelToPDebuggerConverter.createFailureResponse(request, statusModel, expired);
    }

    @Override
    public boolean needReset() {
        return false;
    }
}
