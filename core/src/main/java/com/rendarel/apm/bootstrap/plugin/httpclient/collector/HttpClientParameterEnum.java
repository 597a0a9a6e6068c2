/*
 * Parameter names that HttpClientCollector.parseParameter reads via name().
 */
package com.rendarel.apm.bootstrap.plugin.httpclient.collector;

public enum HttpClientParameterEnum {
    needBody,
    maxBodyLength
}
