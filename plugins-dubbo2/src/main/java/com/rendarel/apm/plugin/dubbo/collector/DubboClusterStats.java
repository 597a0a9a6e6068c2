package com.rendarel.apm.plugin.dubbo.collector;

import com.rendarel.apm.bootstrap.collector.interceptor.StatsAroundInterceptor;
import com.rendarel.apm.bootstrap.plugin.common.DefaultSectionStats;

/**
 * DUBBO cluster的Stats实现
 */
public class DubboClusterStats extends DefaultSectionStats implements StatsAroundInterceptor {

}
