package com.rendarel.apm.plugin.cse.collector.provider.config;

/**
 * One entry of the "cseExclude" parameter (JSON): the URL plug-ins' exclusion pattern, under the
 * name that the ServiceComb provider's parameters use.
 */
public class ExcludePattern extends com.rendarel.apm.bootstrap.plugin.url.collector.config.ExcludePattern {
}
