/*
 * Maps a real request URL to a configured target: getTargetUrl tests the URL against pattern using
 * the comparison named by method. It returns target on a match and null otherwise.
 */
package com.rendarel.apm.bootstrap.plugin.httpclient.collector;

import com.rendarel.apm.bootstrap.sample.SampleConfig;
import com.rendarel.apm.bootstrap.utils.AntPathMatcher;

public class UrlPattern extends SampleConfig {
    /**
     * Static, so one matcher is shared by every instance.
     */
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

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getTargetUrl(String httpClientRealUrl) {
        // A null URL or unset pattern returns null without looking at method.
        if (httpClientRealUrl != null && pattern != null) {
            // The constant sits on the left of equals, so a null method fails every branch and the
            // result is null.
            if (PatternType.startwith.value().equals(method)) {
                if (httpClientRealUrl.startsWith(pattern)) {
                    return target;
                }
            } else if (PatternType.endwith.value().equals(method)) {
                if (httpClientRealUrl.endsWith(pattern)) {
                    return target;
                }
            } else if (PatternType.include.value().equals(method)) {
                // Substring test: for URL /api/user/1 and pattern user, indexOf gives 5, so target
                // is returned.
                if (httpClientRealUrl.indexOf(pattern) > -1) {
                    return target;
                }
            } else if (PatternType.regex.value().equals(method)) {
                // Passes the pattern first and the URL second to AntPathMatcher.match.
                if (matcher.match(pattern, httpClientRealUrl)) {
                    return target;
                }
            }
        }
        return null;
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }
}
