/*
 * Base job that registers itself with a job factory through init.
 */
package com.rendarel.apm.integration.debugger.service.job;

public  abstract  class  AbstractJob  implements  IJob {

    private DebugJobFactory jobFactory;

    public  void init(){
        jobFactory.registerJob(this);
    }
}
