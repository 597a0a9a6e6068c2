/*
 * Holds one URL exclusion rule, a match mode and a pattern, and tests request URLs against it.
 * matches compares the mode with PatternType values to choose prefix, suffix, substring or
 * AntPathMatcher matching; a null URL, a null pattern or an unknown mode means no match.
 */
package com.rendarel.apm.bootstrap.plugin.url.collector.config;

import com.rendarel.apm.bootstrap.utils.AntPathMatcher;

public class ExcludePattern {
	/**
	 * One static matcher serves every instance and every call to matches.
	 */
	private static AntPathMatcher matcher = new AntPathMatcher();

	private String  method;
	private String  pattern;

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getPattern() {
		return pattern;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	public boolean isExcludeUrl(String realUrl) {
		return matches(method, pattern, realUrl);
	}

	/**
	 * Whether realUrl matches pattern in the match mode named in method (also UrlPattern's match).
	 */
	static boolean matches(String method, String pattern, String realUrl) {
		if (realUrl == null || pattern == null) {
			return false;
		}
		if (PatternType.startwith.value().equals(method)) {
			if (realUrl.startsWith(pattern)) {
				return true;
			}
		} else if (PatternType.endwith.value().equals(method)) {
			if (realUrl.endsWith(pattern)) {
				return true;
			}
		} else if (PatternType.include.value().equals(method)) {
			// Example: mode include with pattern /api matches /v1/api/x, because indexOf returns
			// 1.
			if (realUrl.indexOf(pattern) > -1) {
				return true;
			}
		} else if (PatternType.regex.value().equals(method)) {
			if (matcher.match(pattern, realUrl)) {
				return true;
			}
		}
		return false;
	}
}
