/*
 * Per-thread Boolean flag held in one shared static ThreadLocal.
 */
package com.rendarel.apm.bootstrap.plugin.httpclient.collector;

public class ExcludePluginLocal {
    public static final ThreadLocal<Boolean> EXCLUDE_PLUGIN_FLAG = new ThreadLocal<Boolean>();


}
