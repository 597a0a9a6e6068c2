/*
 * Collects the URL patterns of each Spring MVC handler mapping as it is registered and adds them
 * to UrlStatsConfig; only onStart acts.
 */
package com.rendarel.apm.plugin.spring.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.url.collector.config.UrlStatsConfig;

import org.springframework.web.servlet.mvc.condition.PathPatternsRequestCondition;
import org.springframework.web.servlet.mvc.condition.PatternsRequestCondition;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;

/**
 * Spring MVC 收集url的拦截器
 */
public class SpringMappingInterceptor implements Interceptor {

	@Override
	public Object[] onStart(Object thisObject, Object[] args, String className,
			String methodName) {
		try {
			// The third argument of registerHandlerMethod is the mapping, expected here to be a
			// RequestMappingInfo; any other type throws and is logged below.
			RequestMappingInfo info = (RequestMappingInfo) args[2];
			PatternsRequestCondition condition =  info.getPatternsCondition();
			// When the string-pattern condition is absent, the string values of the parsed
			// path-pattern condition are used instead. If both are absent, nothing is added.
			if(condition == null){
				PathPatternsRequestCondition prc = info.getPathPatternsCondition();
				if(prc != null){
					UrlStatsConfig.addUrl(prc.getPatternValues());
				}
			}else{
				UrlStatsConfig.addUrl(condition.getPatterns());
			}
		} catch (Throwable e) {
			// Any failure is logged and swallowed so that handler registration goes on.
			LogFactory.getLogger().log(Level.SEVERE, "SpringMappingInterceptor onStart error", e);
		}
		return new Object[0];
	}

	@Override
	public void onError(Object thisObject, Object[] args, Throwable throwable,
			String className, String methodName) {
		
	}

	@Override
	public void onFinally(Object thisObject, Object[] args, Object result,
			String className, String methodName) {

	}

}
