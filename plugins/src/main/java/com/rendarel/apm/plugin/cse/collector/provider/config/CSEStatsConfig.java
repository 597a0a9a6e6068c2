/*
 * Holds the ServiceComb provider's collector settings in static fields. These start from the
 * agent-wide body settings, an empty exclude list, no business-code fields and a business-code
 * length of zero. Each setter maps null, and for the two lengths a negative value, back to a
 * default, so none of the reference fields is ever left null.
 */
package com.rendarel.apm.plugin.cse.collector.provider.config;

import com.rendarel.apm.bootstrap.config.AgentConfigManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The ServiceComb provider's settings from its collector parameters, as UrlStatsConfig keeps the
 * URL plug-ins' (a null value restores the default), apart from them.
 */
public final class CSEStatsConfig {

    private static boolean bodyDetail = AgentConfigManager.isCollectBody();

    private static int bodyLength = AgentConfigManager.getCollectBodyLength();

    private static List<ExcludePattern> excludeUrlList = new ArrayList<ExcludePattern>();

    private static int bizCodeLength;

    private static String[] bizCodeFields = {};

    private static List<String> bizCodeRightValues = new ArrayList<String>();

    private CSEStatsConfig() {
    }

    public static void setBodyDetail(Boolean bodyDetail) {
        CSEStatsConfig.bodyDetail = bodyDetail == null ? AgentConfigManager.isCollectBody() : bodyDetail;
    }

    public static void setBodyLength(Integer bodyLength) {
        // Example: null or -1 restores the agent's collect-body length, while 0 is kept as given.
        CSEStatsConfig.bodyLength = bodyLength == null || bodyLength < 0 ? AgentConfigManager.getCollectBodyLength() : bodyLength;
    }

    public static void setExcludeUrlList(List<ExcludePattern> excludeUrlList) {
        CSEStatsConfig.excludeUrlList = excludeUrlList == null ? new ArrayList<ExcludePattern>() : excludeUrlList;
    }

    public static void setBizCodeLength(Integer bizCodeLength) {
        // Here the fallback is 0, not an agent setting.
        CSEStatsConfig.bizCodeLength = bizCodeLength == null || bizCodeLength < 0 ? 0 : bizCodeLength;
    }

    public static void setBizCodeFields(String[] bizCodeFields) {
        // The array is cloned, so later changes to the caller's array do not reach the stored
        // fields.
        CSEStatsConfig.bizCodeFields = bizCodeFields == null ? new String[0] : bizCodeFields.clone();
    }

    public static void setBizCodeRightValues(String[] bizCodeRightValues) {
        // Arrays.asList over a clone gives a fixed-size list that the caller's array cannot
        // change; the null branch gives a growable empty list instead.
        CSEStatsConfig.bizCodeRightValues = bizCodeRightValues == null ? new ArrayList<String>()
                : Arrays.asList(bizCodeRightValues.clone());
    }
}
