package com.rendarel.apm.bootstrap.plugin.common.url;

import com.rendarel.apm.bootstrap.plugin.common.DefaultStatusCodeStats;

/**
 * The count of one response status code and the last url that got it.
 */
public class StatusCodeStats extends DefaultStatusCodeStats {
}
