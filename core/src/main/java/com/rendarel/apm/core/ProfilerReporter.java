package com.rendarel.apm.core;

import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.profiler.ProfilerReportService;
import com.rendarel.apm.bootstrap.profiler.ProfilerService;
import com.rendarel.apm.integration.access.AccessClient;
import com.rendarel.apm.integration.access.Message;
import com.rendarel.apm.integration.access.inbound.ProfileMessageHeader;

import java.nio.charset.StandardCharsets;

/**
 * Joins the profiler to the access channel. Session control requests from the server (type
 * TYPE_PROFILER_CONTROL) go to ProfilerService.sessionControl; the profiler's control responses go
 * back with that type and its profile data with TYPE_PROFILER_DATA, the header holding the data
 * type and the session id, the body the bytes.
 */
public class ProfilerReporter implements ProfilerReportService {

    /**
     * The header of a profiler message: the data type and the session it belongs to.
     */
    static final class Header extends ProfileMessageHeader {
        String sessionId;
    }

    private final AccessClient client;

    public ProfilerReporter(AccessClient client) {
        this.client = client;
    }

    /**
     * Loads the native agent from the agent folder (the profiler stays off when it cannot be
     * loaded) and takes the server's session control requests.
     */
    public void start(String agentPath) {
        final ProfilerService profiler = ProfilerService.getInstance();
        try {
            // Any Throwable, including a native link error, turns the profiler off. The report
            // service and control handler are still set below.
            profiler.init(agentPath);
        } catch (Throwable t) {
            profiler.setProfilerInitSuccess(false);
            LogFactory.getLogger().log(Level.WARNING, "profiler off, native agent not loaded: " + t);
        }
        profiler.setReportService(this);
        client.addHandler(Message.TYPE_PROFILER_CONTROL, new AccessClient.Handler() {
            @Override
            public void handle(Message message) {
                // "start <sessionId>" opens a session (the request text of the stand-in server); a start
                // without an id opens one without an id
                String request = new String(message.getBody(), StandardCharsets.UTF_8).trim();
                // Only the first word is compared. "start abc" records "abc", a bare "start"
                // records an empty string, and "started" does not match.
                if ("start".equals(request.split("\\s+")[0])) {
                    profiler.setSessionInfo(request.substring("start".length()).trim());
                }
                // Every request, whether a start or not, goes on to sessionControl with the raw
                // bytes, after any session info is set.
                profiler.sessionControl(message.getBody());
            }
        });
    }

    @Override
    public void offerData(String sessionId, String dataType, byte[] buffer) {
        send(Message.TYPE_PROFILER_DATA, sessionId, dataType, buffer);
    }

    @Override
    public void offerResponse(String sessionId, String dataType, byte[] buffer) {
        send(Message.TYPE_PROFILER_CONTROL, sessionId, dataType, buffer);
    }

    private void send(short type, String sessionId, String dataType, byte[] buffer) {
        Header header = new Header();
        header.setDataType(dataType);
        header.sessionId = sessionId;
        Message message = new Message();
        message.setType(type);
        message.setHeader(header.toBytes());
        // A null buffer is sent as an empty body.
        message.setBody(buffer == null ? new byte[0] : buffer);
        // A message that is not queued is dropped and not retried.
        if (!client.send(message)) {
            LogFactory.getLogger().log(Level.WARNING, "profiler " + dataType + " dropped, queue full");
        }
    }
}
