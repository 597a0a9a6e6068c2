/*
 * Turns a request URL into the key used for statistics, or returns null so the request is skipped,
 * using rules from UrlStatsConfig and the autoNormalize flag. Exclude patterns are checked first,
 * then configured URL patterns, then autoNormalize, then the spring URL set through the shared
 * AntPathMatcher, and last the raw URL or path info.
 */
package com.rendarel.apm.bootstrap.plugin.url.collector;

import com.rendarel.apm.bootstrap.plugin.url.collector.config.ExcludePattern;
import com.rendarel.apm.bootstrap.plugin.url.collector.config.UrlPattern;
import com.rendarel.apm.bootstrap.plugin.url.collector.config.UrlStatsConfig;
import com.rendarel.apm.bootstrap.utils.AntPathMatcher;

import java.util.List;
import java.util.Set;

public class UrlAnalysisUtils {

  private static AntPathMatcher matcher = new AntPathMatcher();

  public static String getTargetUrl(String realUrl, String pathInfo, String contextPath) {
    return getTargetUrl(realUrl, pathInfo, contextPath, null);
  }

  public static String getTargetUrl(String realUrl, String pathInfo, String contextPath, String host) {
    String result = null;
    List<ExcludePattern> excludeUrlList = UrlStatsConfig.getExcludeUrlList();
    // Any exclude match wins over every later rule.
    for (ExcludePattern excludePattern : excludeUrlList) {
      if (excludePattern.isExcludeUrl(realUrl)) {
        return null;
      }
    }

    List<UrlPattern> urlPatternList = UrlStatsConfig.getUrlList();
    // The first pattern in list order that returns a non-null target decides the key.
    for (UrlPattern urlPattern : urlPatternList) {
      result = urlPattern.getTargetUrl(realUrl);
      if (result != null) {
        return result;
      }
    }

    if (UrlStatsCollector.getAutoNormalize()) {
      return realUrl;
    }

    Set<String> springUrlList = UrlStatsConfig.getSpringUrlList();
    if (springUrlList != null && springUrlList.size() != 0) {
      result = matchSpringUrl(springUrlList, realUrl, pathInfo, contextPath);
      // With spring patterns configured, an unmatched request that has a host falls back to the
      // Cf2Router lookup by host, while one without a host yields null.
      if (result == null && host != null) {
        return UrlStatsConfig.getCf2Router().get(host);
      }
    } else {
      if (realUrl != null) {
        result = realUrl;
      } else if (pathInfo != null) {
        result = pathInfo;
      }
    }

    return result;
  }

  private static String matchSpringUrl(Set<String> springUrlList, String uri, String pathInfo,
      String contextPath) {
    String urlPath = null;
    if (uri != null) {
      // For example, contextPath "/app" and uri "/app/users/7/" give urlPath "/users/7/"; with no
      // pathInfo, pathInfo becomes "/users/7" after the trim below, so both forms are tried
      // against each pattern.
      if (contextPath != null && uri.startsWith(contextPath)) {
        uri = uri.substring(contextPath.length());
      }
      urlPath = uri;

      if (pathInfo == null) {
        pathInfo = urlPath;
      }

      // The length check keeps a lone "/" intact.
      if (pathInfo.endsWith("/") && pathInfo.length() > 1) {
        pathInfo = pathInfo.substring(0, pathInfo.length() - 1);
      }

      for (String springurl : springUrlList) {
        if (matcher.match(springurl, pathInfo) || matcher.match(springurl, urlPath)) {
          return springurl;
        }
      }
    }
    return null;
  }
}
