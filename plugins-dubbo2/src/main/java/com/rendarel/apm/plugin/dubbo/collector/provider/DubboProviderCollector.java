/*
 * Gathers provider-side Dubbo metrics and holds settings for recording invocation and attachment
 * details. As on the consumer side, class initialization attaches five aggregators to the single
 * INSTANCE and registers it, and the static event methods forward each call's start, response or
 * error to them. parseParameter reads the configuration map and applies it through private
 * setters: scalar settings fall back to defaults when a key is absent, while the attachment-key
 * and filter-key lists only grow. Other code reads the settings through the public getters.
 */
package com.rendarel.apm.plugin.dubbo.collector.provider;

import com.rendarel.apm.bootstrap.collector.api.Collector;
import com.rendarel.apm.bootstrap.plugin.common.DefaultVersionAggregator;
import com.rendarel.apm.bootstrap.utils.ParameterParseUtil;
import com.rendarel.apm.plugin.dubbo.collector.DubboClusterAggregator;
import com.rendarel.apm.plugin.dubbo.collector.DubboInvocationAggregator;
import com.rendarel.apm.plugin.dubbo.collector.DubboResultCodeAggregator;
import com.rendarel.apm.plugin.dubbo.collector.DubboThreadPoolAggregator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

public class DubboProviderCollector extends Collector {

    /**
     * Created before the aggregator fields below are assigned; the static block comes after them,
     * so they are set by the time they are added.
     */
    public static final DubboProviderCollector INSTANCE = new DubboProviderCollector();
    private static final int INVOCATION_LENGTH_DEFAULT = 500;
    private static final int ATTACHMENT_LENGTH_DEFAULT = 500;
    private static DubboInvocationAggregator invocationAggregator = new DubboInvocationAggregator();
    private static DubboClusterAggregator clusterAggregator = new DubboClusterAggregator();
    private static DubboResultCodeAggregator resultCodeAggregator = new DubboResultCodeAggregator();
    private static DubboThreadPoolAggregator threadPoolAggregator = new DubboThreadPoolAggregator();
    private static DefaultVersionAggregator versionAggregator = new DefaultVersionAggregator();
    /**
     * Boolean.FALSE is auto-unboxed to false; detail recording is off until parseParameter sets
     * it.
     */
    private boolean invocationDetail = Boolean.FALSE;
    private int invocationLength = INVOCATION_LENGTH_DEFAULT;
    private boolean attachmentDetail = Boolean.FALSE;
    private int attachmentLength = ATTACHMENT_LENGTH_DEFAULT;
    private List<String> attachmentKeys = new ArrayList<String>();
    /**
     * Seeded with default keys; setFieldFilterKeys appends configured keys and never removes
     * these.
     */
    private List<String> fieldFilterList = new ArrayList<String>(Arrays.asList("passwd",
            "password", "username", "user", "card", "cardno", "cvv"));  //针对key进行过滤

    static {
        // Runs after every static field above is assigned, because static initializers run in text
        // order.
        INSTANCE.addModelAggregator(invocationAggregator);
        INSTANCE.addModelAggregator(clusterAggregator);
        INSTANCE.addModelAggregator(resultCodeAggregator);
        INSTANCE.addModelAggregator(threadPoolAggregator);
        INSTANCE.addModelAggregator(versionAggregator);
        INSTANCE.register();
    }

    public static void onStart(String serviceUniqueName, String method) {
        invocationAggregator.onStart(serviceUniqueName, method);
    }

    public static void onResponse(long startTime, String traceId, String serviceUniqueName, String method, String clusterId,
            boolean success){
        invocationAggregator.onResponse(startTime,traceId,serviceUniqueName, method);
        clusterAggregator.onComplete(startTime,clusterId);
        // Only successful responses record a result code here; a false flag leaves the result-code
        // aggregator untouched.
        if ( success) {
            resultCodeAggregator.onFinally(method, "success");
        }
    }

    public static void onError(Throwable th, long startTime, String traceId, String serviceUniqueName, String method, String clusterId) {
        invocationAggregator.onError(th,startTime,traceId,serviceUniqueName,method);
        clusterAggregator.onError(th,startTime,clusterId);
        // Provider errors are counted under "fail", not the "failure" used by the consumer
        // collector.
        resultCodeAggregator.onFinally(method,"fail");
    }
    
    public static DubboProviderCollector getInstance() {
        return INSTANCE;
    }
    
    public void setVersion(String version) {
        versionAggregator.setVersion(version);
    }

    public void onThreadPoolCreated(String poolId, ThreadPoolExecutor pool, String poolType) {
        threadPoolAggregator.register(poolId, pool, poolType);
    }
    
    /**
     * Each call resets the four scalar settings, so a key missing from the map restores its
     * default, e.g. no invocationLength gives 500. The two list settings are appended to and never
     * cleared, so a second call with the same keys adds them again.
     */
    public void parseParameter(Map<String, String> parameters) {
        Boolean invocationDetail = ParameterParseUtil.getParameterValue(parameters,"invocationDetail",Boolean.class);
        setInvocationDetail(invocationDetail);
        Integer invocationLength = ParameterParseUtil.getParameterValue(parameters,"invocationLength",Integer.class);
        setInvocationLength(invocationLength);
        Boolean attachmentDetail = ParameterParseUtil.getParameterValue(parameters,"attachmentDetail",Boolean.class);
        setAttachmentDetail(attachmentDetail);
        Integer attachmentLength = ParameterParseUtil.getParameterValue(parameters,"attachmentLength",Integer.class);
        setAttachmentLength(attachmentLength);
        String[] attachmentKeys = ParameterParseUtil.getParameterValue(parameters,"attachmentKeys",String[].class);
        setAttachmentKeys(attachmentKeys);
        String[] filterKeys = ParameterParseUtil.getParameterValue(parameters,"fieldFilterKeys",String[].class);
        setFieldFilterKeys(filterKeys);
    }

    @Override
    public String getCollectorName() {
        return "DubboProvider";
    }
    
    /**
     * A null or empty array leaves the list unchanged; keys are appended after the defaults with
     * no duplicate check.
     */
    private void setFieldFilterKeys(String[] filterKeys) {
        if (null!=filterKeys && filterKeys.length>0) {
            for (String key : filterKeys) {
                fieldFilterList.add(key);
            }
        }
    }

    public boolean isInvocationDetail() {
        return invocationDetail;
    }

    /**
     * An absent or unparsed value switches detail recording off rather than keeping the earlier
     * setting.
     */
    private void setInvocationDetail(Boolean invocationDetail) {
        if (invocationDetail == null) {
            this.invocationDetail = false;
            return;
        }
        this.invocationDetail = invocationDetail;
    }

    public int getInvocationLength() {
        return invocationLength;
    }

    /**
     * Any Integer is taken as given, with no range check; zero or negative values are stored
     * unchanged.
     */
    private void setInvocationLength(Integer invocationLength) {
        if (invocationLength == null) {
            this.invocationLength = INVOCATION_LENGTH_DEFAULT;
            return;
        }
        this.invocationLength = invocationLength;
    }

    public boolean isAttachmentDetail() {
        return attachmentDetail;
    }

    private void setAttachmentDetail(Boolean attachmentDetail) {
        if (attachmentDetail == null) {
            this.attachmentDetail = false;
            return;
        }
        this.attachmentDetail = attachmentDetail;
    }

    public int getAttachmentLength() {
        return attachmentLength;
    }

    /**
     * Absent value restores 500; otherwise the value is stored without bounds checking.
     */
    private void setAttachmentLength(Integer attachmentLength) {
        if (attachmentLength == null) {
            this.attachmentLength = ATTACHMENT_LENGTH_DEFAULT;
            return;
        }
        this.attachmentLength = attachmentLength;
    }

    /**
     * Returns the live list, so callers see keys added by later parseParameter calls.
     */
    public List<String> getAttachmentKeys() {
        return attachmentKeys;
    }

    /**
     * Null or empty input adds nothing; earlier keys stay, since the list is never cleared.
     */
    private void setAttachmentKeys(String[] attachments) {
        if (null!=attachments && attachments.length>0) {
            for (String key : attachments) {
                attachmentKeys.add(key);
            }
        }
    }

    /**
     * Returns the live list, including the seeded default keys and any configured additions.
     */
    public List<String> getFieldFilterList() {
        return fieldFilterList;
    }
}
