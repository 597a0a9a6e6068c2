package com.rendarel.apm.bootstrap.config;

/**
 * Who this agent is: the ids that the server gives it (0 until then) and its names.
 */
public final class IdentityConfigManager {

    private static volatile long envId = 0L;

    private static volatile long domainId = 0L;

    private static volatile int domainType = 0;

    /**
     * A null passed to a setter appears as "null" in getCombinedEnvName.
     */
    private static volatile String appName = "default";

    private static volatile String env = "default";

    private IdentityConfigManager() {
    }

    public static long getEnvId() {
        return envId;
    }

    public static long getDomainId() {
        return domainId;
    }

    public static int getDomainType() {
        return domainType;
    }

    public static void setAppName(String appName) {
        IdentityConfigManager.appName = appName;
    }

    public static void setEnv(String env) {
        IdentityConfigManager.env = env;
    }

    /**
     * "domain:app:env", sent in place of the env id while it is 0.
     */
    public static String getCombinedEnvName() {
        // With the defaults this gives "0:default:default"; domainId 7 and app "shop" give
        // "7:shop:default".
        return domainId + ":" + appName + ":" + env;
    }
}
