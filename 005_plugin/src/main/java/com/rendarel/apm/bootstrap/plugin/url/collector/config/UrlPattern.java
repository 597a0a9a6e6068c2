package com.rendarel.apm.bootstrap.plugin.url.collector.config;

import com.rendarel.apm.bootstrap.sample.SampleConfig;
import com.rendarel.apm.bootstrap.utils.AntPathMatcher;

/**
 * A URL pattern of the "pattern" parameter: a request URL that matches pattern, in the match mode
 * named in method, is counted under target.
 */
public class UrlPattern extends SampleConfig {
    private static AntPathMatcher matcher = new AntPathMatcher();

    private String method;
    private String pattern;
    private String target;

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

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    /**
     * @return target when realUrl matches, else null
     */
    public String getTargetUrl(String realUrl) {
        if (realUrl == null || pattern == null) {
            return null;
        }
        if (PatternType.startwith.value().equals(method)) {
            if (realUrl.startsWith(pattern)) {
                return target;
            }
        } else if (PatternType.endwith.value().equals(method)) {
            if (realUrl.endsWith(pattern)) {
                return target;
            }
        } else if (PatternType.include.value().equals(method)) {
            if (realUrl.indexOf(pattern) > -1) {
                return target;
            }
        } else if (PatternType.regex.value().equals(method)) {
            if (matcher.match(pattern, realUrl)) {
                return target;
            }
        }
        return null;
    }
}
