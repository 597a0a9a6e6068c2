/*
 * Keeps process-wide static settings for URL statistics: body capture and gzip flags, header,
 * parameter and cookie keys, include and exclude URL patterns, biz code settings, a sorted set of
 * Spring URLs and a cf2Router map. The boxed setters turn null, and negative numbers, into
 * defaults, some read from AgentConfigManager. Array setters and getters copy the array, while
 * list, set and map setters store the caller's object as given. springUrlList is ordered by
 * URLComparator, so concrete URLs iterate before templates that contain { or *.
 */
package com.rendarel.apm.bootstrap.plugin.url.collector.config;

import com.rendarel.apm.bootstrap.config.AgentConfigManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

public class UrlStatsConfig {

    public static final int DEFAULT_BIZCODE_LENGTH = 0;

    private static boolean bodyDetail = AgentConfigManager.isCollectBody();
    private static boolean isGzip = false;
    private static int bodyLength = AgentConfigManager.getCollectBodyLength();
    private static String[] headerKeys = {};
    private static String[] parameterKeys = {};
    private static String[] cookieKeys = {};
    private static List<UrlPattern> urlList = new ArrayList<UrlPattern>();
    private static List<ExcludePattern> excludeUrlList = new ArrayList<ExcludePattern>();
    private static int bizCodeLength = DEFAULT_BIZCODE_LENGTH;
    private static String[] bizCodeFields = {};

    private static Set<String> bizCodeRightValues = new HashSet<String>();
    private static List<String> bizCodeRightValuePatterns = new ArrayList<String>();

    /**
     * Since URLComparator ends with String.compareTo, only identical strings count as duplicates,
     * so distinct URLs are never merged.
     */
    private static Set<String> springUrlList = new ConcurrentSkipListSet<String>(new URLComparator());

    private static Map<String, String> cf2Router = new HashMap<String, String>();

    private static class URLComparator implements Comparator<String>, Serializable {
        private static final long serialVersionUID = -4217763587351514524L;

        /**
         * 策略：不含通配符（{ 或 *）的url排在前面；都含通配符时，非空路径段多的排在前面；
         * 段数相同时，含通配符的段少的排在前面；其余按字典顺序排序。null排在最后。
         */
        public int compare(String o1, String o2) {
            if (o1 == null && o2 == null) {
                return 0;
            }
            if (o1 == null) {
                return 1;
            }

            if (o2 == null) {
                return -1;
            }
            Integer o1Index = 0;
            Integer o2Index = 0;
            Integer o1length = 0;
            Integer o2length = 0;
            String[] o1s = o1.split("/");
            String[] o2s = o2.split("/");
            for (String s : o1s) {
                if (s != null && !"".equals(s)) {
                    o1length++;
                    if (s.indexOf("{") > -1 || s.indexOf("*") > -1) {
                        o1Index++;
                    }
                }
            }
            for (String s : o2s) {
                if (s != null && !"".equals(s)) {
                    o2length++;
                    if (s.indexOf("{") > -1 || s.indexOf("*") > -1) {
                        o2Index++;
                    }
                }
            }

            // processResult gives 0 when neither URL has a wildcard, or when both have the same
            // segment and wildcard counts; compareTo then decides.
            int result = processResult(o1Index, o2Index, o1length, o2length);
            if (result != 0) {
                return result;
            }
            return o1.compareTo(o2);
        }
    }

    /**
     * Every Integer comparison here is against an int or uses < and >, so each unboxes and
     * compares values, never references.
     */
    private static int processResult(Integer o1Index, Integer o2Index, Integer o1length, Integer o2length) {
        if (o1Index == 0 && o2Index != 0) {
            return -1;
        }
        if (o2Index == 0 && o1Index != 0) {
            return 1;
        }
        if (o2Index == 0 && o1Index == 0) {
            return 0;
        }

        if (o1length > o2length) {
            return -1;
        }
        if (o1length < o2length) {
            return 1;
        }
        if (o1Index < o2Index) {
            return -1;
        }
        if (o1Index > o2Index) {
            return 1;
        }
        return 0;
    }

    /**
     * Null restores the agent-wide body collection setting instead of keeping the current value.
     */
    public static void setBodyDetail(Boolean bodyDetail) {
        if (bodyDetail == null) {
            UrlStatsConfig.bodyDetail = AgentConfigManager.isCollectBody();
        } else {
            UrlStatsConfig.bodyDetail = bodyDetail;
        }
    }

    /**
     * Null turns gzip off.
     */
    public static void setIsGzip(Boolean isGzip) {
        if (isGzip == null) {
            setGzip(false);
        } else {
            setGzip(isGzip);
        }
    }

    /**
     * Null or negative restores the agent-wide body length; 0 is accepted and stored.
     */
    public static void setBodyLength(Integer bodyLength) {
        if (bodyLength == null || bodyLength < 0) {
            UrlStatsConfig.bodyLength = AgentConfigManager.getCollectBodyLength();
        } else {
            UrlStatsConfig.bodyLength = bodyLength;
        }

    }

    /**
     * Null or negative resets to DEFAULT_BIZCODE_LENGTH (0).
     */
    public static void setBizCodeLength(Integer bizCodeLength) {
        if (bizCodeLength == null || bizCodeLength < 0) {
            UrlStatsConfig.bizCodeLength = DEFAULT_BIZCODE_LENGTH;
        } else {
            UrlStatsConfig.bizCodeLength = bizCodeLength;
        }
    }

    /**
     * The array is cloned so later changes to the caller's array do not reach the stored fields;
     * the strings are shared.
     */
    public static void setBizCodeFields(String[] bizCodeFields) {
        if (bizCodeFields == null) {
            UrlStatsConfig.bizCodeFields = new String[0];
        } else {
            UrlStatsConfig.bizCodeFields = bizCodeFields.clone();
        }
    }

    /**
     * Entries written as startsWith(x) go, unwrapped, to the prefix pattern list, and every other
     * entry goes to the exact-match set. Null clears both.
     */
    public static void setBizCodeRightValues(String[] bizCodeRightValues) {
        if (bizCodeRightValues == null) {
            UrlStatsConfig.bizCodeRightValues = new HashSet<String>();
            setBizCodeRightValuePatterns(new ArrayList<String>());
        } else {
            Set<String> set = new HashSet<String>();
            List<String> list = new ArrayList<String>();
            for (String bizCodeRightValue : bizCodeRightValues) {
                if (bizCodeRightValue.startsWith("startsWith(") && bizCodeRightValue.endsWith(")")) {
                    // 11 is the length of "startsWith(", so startsWith(E0) yields E0.
                    list.add(bizCodeRightValue.substring(11, bizCodeRightValue.length() - 1));
                } else {
                    set.add(bizCodeRightValue);
                }
            }
            // Fresh collections replace both fields; the old set and list are not changed.
            setBizCodeRightValuePatterns(list);
            UrlStatsConfig.bizCodeRightValues = set;
        }
    }

    public static void setHeaderKeys(String[] headerKeys) {
        if (headerKeys == null) {
            UrlStatsConfig.headerKeys = new String[0];
        } else {
            UrlStatsConfig.headerKeys = headerKeys.clone();
        }
    }

    public static void setParameterKeys(String[] parameterKeys) {
        if (parameterKeys == null) {
            UrlStatsConfig.parameterKeys = new String[0];
        } else {
            UrlStatsConfig.parameterKeys = parameterKeys.clone();
        }
    }

    public static void setCookieKeys(String[] cookieKeys) {
        if (cookieKeys == null) {
            UrlStatsConfig.cookieKeys = new String[0];
        } else {
            UrlStatsConfig.cookieKeys = cookieKeys.clone();
        }
    }

    /**
     * The given list is stored by reference, so later changes made by the caller show in
     * getUrlList.
     */
    public static void setUrlList(List<UrlPattern> patternArray) {
        if (patternArray != null) {
            urlList = patternArray;
        } else {
            urlList = new ArrayList<UrlPattern>();
        }
    }

    public static void setExcludeUrlList(List<ExcludePattern> excludeArray) {
        if (excludeArray != null) {
            excludeUrlList = excludeArray;
        } else {
            excludeUrlList = new ArrayList<ExcludePattern>();
        }
    }

    /**
     * Null URLs are ignored; a duplicate string leaves the set unchanged.
     */
    public static void addUrl(String url) {
        if (url != null) {
            springUrlList.add(url);
        }
    }

    /**
     * Returns an empty set with the same URL ordering, which can be filled and then installed
     * whole with setSpringUrlList.
     */
    public static ConcurrentSkipListSet newUrlList() {
        ConcurrentSkipListSet concurrentSkipListSet = new ConcurrentSkipListSet(new URLComparator());
        return concurrentSkipListSet;
    }

    public static Set<String> getSpringUrlList() {
        return springUrlList;
    }

    /**
     * The set is stored as given, with whatever ordering it has; addUrl and getSpringUrlList then
     * use it.
     */
    public static void setSpringUrlList(Set<String> springUrlSet) {
        springUrlList = springUrlSet;
    }

    /**
     * Adds each non-null element of the set to the current springUrlList.
     */
    public static void addUrl(Set<String> set) {
        Iterator<String> it = set.iterator();
        while (it.hasNext()) {
            String url = it.next();
            if (url != null) {
                springUrlList.add(url);
            }
        }
    }

    /**
     * Returns a copy, so callers cannot change the stored fields.
     */
    public static String[] getBizCodeFields() {
        return bizCodeFields.clone();
    }

    public static String[] getCookieKeys() {
        return cookieKeys.clone();
    }

    public static String[] getHeaderKeys() {
        return headerKeys.clone();
    }

    public static String[] getParameterKeys() {
        return parameterKeys.clone();
    }

    public static int getBizCodeLength() {
        return bizCodeLength;
    }

    /**
     * Unlike the Integer overload, this stores the value with no null or negative check.
     */
    public static void setBizCodeLength(int bizCodeLength) {
        UrlStatsConfig.bizCodeLength = bizCodeLength;
    }

    public static boolean isBodyDetail() {
        return bodyDetail;
    }

    /**
     * Stores the flag directly; the Boolean overload is the one that treats null as a reset.
     */
    public static void setBodyDetail(boolean bodyDetail) {
        UrlStatsConfig.bodyDetail = bodyDetail;
    }

    public static int getBodyLength() {
        return bodyLength;
    }

    /**
     * No range check here; a negative value is stored as given.
     */
    public static void setBodyLength(int bodyLength) {
        UrlStatsConfig.bodyLength = bodyLength;
    }

    /**
     * Returns the live list, so a caller's changes affect every later exclusion check.
     */
    public static List<ExcludePattern> getExcludeUrlList() {
        return excludeUrlList;
    }

    public static boolean isGzip() {
        return isGzip;
    }

    public static void setGzip(boolean isGzip) {
        UrlStatsConfig.isGzip = isGzip;
    }

    public static List<UrlPattern> getUrlList() {
        return urlList;
    }

    public static Set<String> getBizCodeRightValues() {
        return bizCodeRightValues;
    }

    /**
     * Replaces only the exact-match set; the prefix patterns stay as they are.
     */
    public static void setBizCodeRightValues(Set<String> bizCodeRightValues) {
        UrlStatsConfig.bizCodeRightValues = bizCodeRightValues;
    }

    public static List<String> getBizCodeRightValuePatterns() {
        return bizCodeRightValuePatterns;
    }

    public static void setBizCodeRightValuePatterns(List<String> bizCodeRightValuePatterns) {
        UrlStatsConfig.bizCodeRightValuePatterns = bizCodeRightValuePatterns;
    }

    /**
     * Returns the live map, not a copy.
     */
    public static Map<String, String> getCf2Router() {
        return cf2Router;
    }

    public static void setCf2Router(Map<String, String> cf2Router) {
        UrlStatsConfig.cf2Router = cf2Router;
    }

}
