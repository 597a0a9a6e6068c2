/*
 * Splits CoAP error responses into two running totals, one for server-error codes and one for all
 * other codes, on top of the base stats. onError picks the total by response code and then calls
 * the base error handling. getStatus reports the totals as they stand. harvest instead reports how
 * much each total grew since the previous harvest, then stores the current totals as the new
 * baseline, so each harvest consumes its interval.
 */
package com.rendarel.apm.plugin.coapcalifornium.server.stats;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.plugin.common.DefaultStats;

import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.californium.core.coap.CoAP;

public class CoapClusterStats extends DefaultStats {

    private final static String CLIENT_ERROR_COUNT = "clientErrorCount";

    private final static String SERVER_ERROR_COUNT = "serverErrorCount";

    protected final AtomicLong clientErrorCount = new AtomicLong(0);

    protected final AtomicLong serverErrorCount = new AtomicLong(0);

    // error
    protected volatile long clientErrorCountOld;

    protected volatile long serverErrorCountOld;

    @Override
    public MonitorDataRow getStatus() {
        MonitorDataRow result = super.getStatus();
        if (result != null) {
            result.put(CLIENT_ERROR_COUNT, clientErrorCount);
            result.put(SERVER_ERROR_COUNT, serverErrorCount);
        }
        return result;
    }

    @Override
    public MonitorDataRow harvest() {
        MonitorDataRow result = super.harvest();
        if (result != null) {
            // Each total is read once so the reported delta and the new baseline agree; a total of
            // 12 against a baseline of 9 reports 3 and moves the baseline to 12.
            long clientErrorCountNew = this.clientErrorCount.get();
            long serverErrorCountNew = this.serverErrorCount.get();

            // 计算 error 增量
            result.put(CLIENT_ERROR_COUNT, clientErrorCountNew - clientErrorCountOld);
            result.put(SERVER_ERROR_COUNT, serverErrorCountNew - serverErrorCountOld);

            clientErrorCountOld = clientErrorCountNew;
            serverErrorCountOld = serverErrorCountNew;
        }
        return result;
    }

    public void onError(CoAP.ResponseCode code) {
        // Any code the library does not class as a server error, including non-error codes, is
        // counted as a client error.
        if (CoAP.ResponseCode.isServerError(code)) {
            serverErrorCount.incrementAndGet();
        } else {
            clientErrorCount.incrementAndGet();
        }
        onError();
    }

}
