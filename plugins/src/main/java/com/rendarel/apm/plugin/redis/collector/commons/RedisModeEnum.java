/*
 * Names four Redis deployment modes, each paired with a lowercase code string, and maps a code
 * string back to its constant.
 */
package com.rendarel.apm.plugin.redis.collector.commons;

public enum RedisModeEnum {

    STANDALONE("standalone"),

    SENTINEL("sentinel"),

    CLUSTER("cluster"),

    MASTER_SLAVE("master_slave");

    private String code;

    RedisModeEnum(String code) {
        this.code = code;
    }

    /**
     * Falls back to STANDALONE when nothing matches, null included, since equals(null) is false.
     * For example, "cluster" gives CLUSTER, but "Cluster" gives STANDALONE because the match is
     * case-sensitive.
     */
    public static RedisModeEnum getEnvByCode(String code) {
        RedisModeEnum env = RedisModeEnum.STANDALONE;
        for (RedisModeEnum val : RedisModeEnum.values()) {
            if (val.code.equals(code)) {
                env = val;
                break;
            }
        }
        return env;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
