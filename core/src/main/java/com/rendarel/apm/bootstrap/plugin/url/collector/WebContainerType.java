/*
 * Lists the web containers the URL collector can work with.
 */
package com.rendarel.apm.bootstrap.plugin.url.collector;

public enum WebContainerType {
    Tomcat,
    Jetty,
    ReactorNetty,
    Undertow
}
