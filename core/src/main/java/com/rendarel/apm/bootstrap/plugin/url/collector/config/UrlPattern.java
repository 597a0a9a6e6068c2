package com.rendarel.apm.bootstrap.plugin.url.collector.config;

import com.rendarel.apm.bootstrap.sample.SampleConfig;

/**
 * A URL pattern of the "pattern" parameter: a request URL that matches pattern, in the match mode
 * named in method, is counted under target.
 */
public class UrlPattern extends SampleConfig {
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
        // This follows ExcludePattern's rules. A null URL or pattern, or an unknown method, gives
        // null, and a match returns target even when target is null.
        return ExcludePattern.matches(method, pattern, realUrl) ? target : null;
    }
}
