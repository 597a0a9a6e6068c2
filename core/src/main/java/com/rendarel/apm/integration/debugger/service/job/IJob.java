/*
 * A debugger job: the command type it serves, its request handler, and a reset flag.
 */
package com.rendarel.apm.integration.debugger.service.job;

import com.huawei.cloud.profiler.pap.v1.PDebuggerRequest;
import com.huawei.cloud.profiler.pap.v1.PDebuggerResponse;

public  interface  IJob {
     CommandType   getType();

     PDebuggerResponse  handleRequest(PDebuggerRequest request);

     boolean  needReset();
}
