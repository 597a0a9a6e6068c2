/*
 * Constants naming HTTP client kinds; they carry no fields or behavior.
 */
package com.rendarel.apm.bootstrap.plugin.httpclient.collector;

public enum HttpClientType {
    Httpclient4, Httpasyncclient4, Jdkhttpclient, Okhttpclient, Nettyclient, RestClient, JettyClient;
}
