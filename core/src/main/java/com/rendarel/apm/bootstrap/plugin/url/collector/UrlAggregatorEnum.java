/*
 * Aggregator names; url.name() is the key under which UrlSampleFilter finds UrlStatsAggregator.
 */
package com.rendarel.apm.bootstrap.plugin.url.collector;

public enum UrlAggregatorEnum {

  url, exception;

}
