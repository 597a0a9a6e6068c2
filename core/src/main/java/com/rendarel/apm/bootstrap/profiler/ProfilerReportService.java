/*
 * Receives profiler output under a session id: data samples and control responses.
 */
package com.rendarel.apm.bootstrap.profiler;

public interface ProfilerReportService {
    void offerData(String sessionId, String dataType, byte[] buffer);

    void offerResponse(String sessionId, String dataType, byte[] buffer);
}
