package com.rendarel.apm.plugin.dubbo.collector.utils;

/**
 * The service key of a Dubbo service, "group/interface:version" (group and version only when set),
 * as Dubbo writes it, and the source key of one of its methods, "serviceKey/method".
 */
public final class DubboCollectorUtil {

    private DubboCollectorUtil() {
    }

    /**
     * For example, ("com.x.Api", "g", "1.0") gives "g/com.x.Api:1.0"; with an empty group and
     * version it gives only "com.x.Api".
     */
    public static String buildServiceKey(String service, String group, String version) {
        StringBuilder key = new StringBuilder();
        if (group != null && group.length() > 0) {
            key.append(group).append('/');
        }
        key.append(service);
        if (version != null && version.length() > 0) {
            key.append(':').append(version);
        }
        return key.toString();
    }

    /**
     * The method comes after the last slash, where DubboProviderSampleFilter splits the source.
     */
    public static String buildSourceKey(String serviceKey, String method) {
        return serviceKey + "/" + method;
    }

    /**
     * @return the group of a service key, null when it has none
     */
    public static String parseGroup(String serviceKey) {
        // The group ends at the first slash.
        int slash = serviceKey == null ? -1 : serviceKey.indexOf('/');
        return slash < 0 ? null : serviceKey.substring(0, slash);
    }

    /**
     * @return the interface of a service key
     */
    public static String parseService(String serviceKey) {
        if (serviceKey == null) {
            return null;
        }
        int colon = serviceKey.lastIndexOf(':');
        // Runs from after the first slash (or from 0 when there is none) up to the last colon:
        // "g/com.x.Api:1.0" gives "com.x.Api".
        return serviceKey.substring(serviceKey.indexOf('/') + 1, colon < 0 ? serviceKey.length() : colon);
    }

    /**
     * @return the version of a service key, null when it has none
     */
    public static String parserVersion(String serviceKey) {
        // Everything after the last colon: "g/com.x.Api:1.0" gives "1.0".
        int colon = serviceKey == null ? -1 : serviceKey.lastIndexOf(':');
        return colon < 0 ? null : serviceKey.substring(colon + 1);
    }
}
