/*
 * Singleton gate between instrumented application code and the native profiling agent. Every call
 * that reaches native code first checks that init has set the bridge and that init is still
 * flagged as successful. Tag and thread-filter calls also need an active session, which
 * sendControlResponse turns on and off. Link errors from native calls are logged, not thrown.
 * Responses and data go out to the report service under the stored session id.
 */
package com.rendarel.apm.bootstrap.profiler;

import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.log.LogPathUtils;
import com.rendarel.apm.bootstrap.log.Logger;
import com.rendarel.apm.bootstrap.utils.StemmingPolicyUtil;
import com.rendarel.apm.bootstrap.utils.StringUtils;

public class ProfilerService {
    private static final Logger LOGGER = LogFactory.getLogger();
    private static final ProfilerService INSTANCE = new ProfilerService();

    private NativeAgentBridge nativeAgent;
    /**
     * Starts true, so until it is cleared the bridge being present is enough to allow native
     * calls.
     */
    private boolean isProfilerInitSuccess = true;
    private String sessionId;
    /**
     * Set only by sendControlResponse; it gates tagging and thread filtering.
     */
    private boolean enabled;
    private boolean wallEnable;
    private boolean traceEnable = true;
    private ProfilerReportService reportService;
    /**
     * Per-thread copy of the last tag added, so removeCallstackTag can rebuild a matching tag
     * without the caller passing it in.
     */
    private ThreadLocal<String> txTagLocal = new ThreadLocal<>();

    public static ProfilerService getInstance() {
        return INSTANCE;
    }

    /**
     * A null path makes the bridge throw IllegalStateException, and a failed library load
     * propagates too. In both cases nativeAgent stays null and every guarded method does nothing.
     */
    public void init(String agentPath) {
        this.nativeAgent = NativeAgentBridge.getInstance(agentPath);
    }

    public void setProfilerInitSuccess(boolean isProfilerInitSuccess) {
        this.isProfilerInitSuccess = isProfilerInitSuccess;
    }

    public void setReportService(ProfilerReportService reportService) {
        this.reportService = reportService;
    }

    public void setTraceEnable(boolean traceEnable) {
        this.traceEnable = traceEnable;
    }

    public void setWallEnable(boolean wallEnable) {
        this.wallEnable = wallEnable;
    }

    public static String getWorkPath() {
        return LogPathUtils.getLogPath();
    }

    public void setSessionInfo(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setTxTag(String txTag) {
        txTagLocal.set(txTag);
    }

    public String getTxTag() {
        return txTagLocal.get();
    }

    public void sessionControl(byte[] request) {
        if (nativeAgent != null && isProfilerInitSuccess) {
            try {
                nativeAgent.sessionControl(request);
            } catch (UnsatisfiedLinkError e) {
                LOGGER.log(Level.SEVERE, "Failed to send session control request", e);
            }
        }

    }

    public int getThreadID() {
        // Returns 0 when there is no bridge, when init is flagged as failed, or when the native
        // call throws UnsatisfiedLinkError.
        int tid = 0;
        if (nativeAgent != null && isProfilerInitSuccess) {
            try {
                tid = nativeAgent.getThreadID();

            } catch (UnsatisfiedLinkError e) {
                LOGGER.log(Level.SEVERE, "Failed to send get thread id request", e);
            }
        }

        return tid;
    }

    /**
     * Only the two session control types change state; every response goes, with its buffer, to
     * the report service once one is set.
     */
    public void sendControlResponse(String controlType, byte[] buffer) {
        // A null controlType throws here, before anything is reported.
        if (controlType.equals("ProfilingSessionStarted")) {
            enabled = true;
        } else if (controlType.equals("ProfilingSessionStopped")) {
            enabled = false;
        }
        if (reportService != null) {
            reportService.offerResponse(sessionId, controlType, buffer);
        }
    }

    public void sendProfileData(String dataType, byte[] buffer) {
        // Requires setReportService to have been called first, because reportService is used here
        // without a null check.
        reportService.offerData(sessionId, dataType, buffer);
    }

    /**
     * The tag is built from the method and the URL; tags that fail the validity check are dropped
     * without adding anything.
     */
    public void generateTxTag(String url, String method) {
        String txTag = StemmingPolicyUtil.buildTxType(method, url);
        if (StemmingPolicyUtil.isTxTypeValid(txTag)) {
            ProfilerService.getInstance().addCallstackTag(ClassStackTagType.API, txTag);
        }
    }

    public void addCallstackTag(ClassStackTagType type, String tag) {
        if (nativeAgent != null && isProfilerInitSuccess) {
            if (enabled && traceEnable && !StringUtils.isBlank(tag)) {
                // The tag is stored before the native call, so this thread keeps it even when
                // sending fails; removeCallstackTag reads it back.
                txTagLocal.set(tag);
                CallStackTag callStackTag = new CallStackTag(type, tag);
                try {
                    nativeAgent.sendCallstackTag(callStackTag);
                } catch (UnsatisfiedLinkError e) {
                    LOGGER.log(Level.SEVERE, "Failed to add call stack tag - " + callStackTag, e);
                }
            }
        }

    }

    public void removeCallstackTag(ClassStackTagType type) {
        if (nativeAgent != null && isProfilerInitSuccess) {
            // A remove must pair with an addCallstackTag on the same thread. The thread-local is
            // not cleared, so a second remove resends the same tag. If the session stopped between
            // add and remove, the removal is skipped.
            String tag = txTagLocal.get();
            if (enabled && traceEnable && !StringUtils.isBlank(tag)) {
                CallStackTag callStackTag = new CallStackTag(type, tag);
                try {
                    nativeAgent.removeCallstackTag(callStackTag);
                } catch (UnsatisfiedLinkError e) {
                    LOGGER.log(Level.SEVERE, "Failed to remove call stack tag - " + callStackTag, e);
                }
            }
        }
    }

    public void addThread() {
        if (nativeAgent != null && isProfilerInitSuccess) {
            try {
                // Wall-clock thread filtering applies only while a session is active and wall mode
                // is on. addThread and removeThread should bracket the same thread's work.
                if (enabled && wallEnable) {
                    nativeAgent.filterThread0(Thread.currentThread(), true);
                }
            } catch (UnsatisfiedLinkError e) {
                LOGGER.log(Level.SEVERE, "Failed to add thread - " + Thread.currentThread().getName() + " to filter", e);
            }
        }
    }

    public void removeThread() {
        if (nativeAgent != null && isProfilerInitSuccess) {
            try {
                if (enabled && wallEnable) {
                    nativeAgent.filterThread0(Thread.currentThread(), false);
                }
            } catch (UnsatisfiedLinkError e) {
                LOGGER.log(Level.SEVERE, "Failed to remove thread - " + Thread.currentThread().getName() + " to filter", e);
            }
        }
    }
}
