/*
 * The four URL match modes; value() gives the string compared with configured mode names.
 */
package com.rendarel.apm.bootstrap.plugin.url.collector.config;

public enum PatternType {
    startwith("startwith"), endwith("endwith"), regex("regex"), include("include");

    String type;

    PatternType(String t) {
        this.type = t;
    }

    String value() {
        return type;
    }
}
