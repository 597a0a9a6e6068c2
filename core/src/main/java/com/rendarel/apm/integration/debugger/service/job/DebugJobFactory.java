/*
 * Maps each command type to the job that serves it. The constructor builds one
 * DebuggerCommandHandler and hands it to ten jobs, so all of them share its session.
 */
package com.rendarel.apm.integration.debugger.service.job;

import com.rendarel.apm.integration.debugger.handler.DebuggerCommandHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DebugJobFactory {

    private Map<CommandType, IJob>  jobMap  = new ConcurrentHashMap<>();

    public  DebugJobFactory(){
        // Building the handler does the one-time Arthas setup on the first construction in the
        // JVM, so making a factory can install bytecode transformers.
        DebuggerCommandHandler debuggerCommandHandler = new DebuggerCommandHandler();
        registerJob(new ThreadsJob(debuggerCommandHandler));
        registerJob(new MethodsJob(debuggerCommandHandler));
        registerJob(new ClassesJob(debuggerCommandHandler));
        registerJob(new TraceJob(debuggerCommandHandler));
        registerJob(new JadJob(debuggerCommandHandler));
        registerJob(new InstancesJob(debuggerCommandHandler));
        registerJob(new ObjectJob(debuggerCommandHandler));
        registerJob(new StackJob(debuggerCommandHandler));
        registerJob(new WatchJob(debuggerCommandHandler));
        registerJob(new ResetJob(debuggerCommandHandler));
    }
    /**
     * Returns the job registered for the given command type.
     *
     * @return the registered job, or null if none
     */
    public IJob getJob(CommandType type) {
        return jobMap.get(type);
    }


    public void registerJob(IJob job){
        // Keyed by the job's own type: a later job with the same type replaces the earlier one.
        jobMap.put(job.getType(), job);
    }

}
