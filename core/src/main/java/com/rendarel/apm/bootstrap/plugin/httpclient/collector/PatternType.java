/*
 * Kinds of URL pattern matching, each carrying its lowercase name, which value() returns.
 */
package com.rendarel.apm.bootstrap.plugin.httpclient.collector;

public enum PatternType {
    startwith("startwith"), endwith("endwith"), regex("regex"), include("include");
    // 成员变量
    String type;

    private PatternType(String t) {
        type = t;
    }

    // 自定义方法
    String value() {
        return type;
    }
}
