/*
 * Maps Redis deployment mode codes to enum constants.
 */
package com.rendarel.apm.plugin.redis.collector.commons;

/**
 * Redis部署模式：单节点、哨兵、集群
 */
public enum RedisModeEnum {
    STANDALONE("standalone"),
    SENTINEL("sentinel"),
    CLUSTER("cluster");

    private String code;

    RedisModeEnum(String code) {
        this.code = code;
    }

    /**
     * Returns the constant whose code equals the argument, and STANDALONE when none does.
     */
    public static RedisModeEnum getEnvByCode(String code) {
        RedisModeEnum env = STANDALONE;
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

    /**
     * Changes the code on the shared enum constant, so later getEnvByCode lookups by every caller
     * use the new value.
     */
    public void setCode(String code) {
        this.code = code;
    }
}
