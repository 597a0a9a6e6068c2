/*
 * Fixed collector names; HttpClientCollector reports the first one, and InvocationAggregator
 * passes it to TransactionCollector.
 */
package com.rendarel.apm.bootstrap.plugin.httpclient.collector;

public class CollectorNames {

    public static final String COLLECTOR_HTTP_CLIENT = "HttpClient";

    public static final String COLLECTOR_APACHE_HTTP_CLIENT = "ApacheHttpClient";

    public static final String COLLECTOR_APACHE_HTTP_ASYNC_CLIENT = "ApacheHttpAsyncClient";
}
