/*
 * Matches Ant-style patterns by splitting pattern and path on slashes and walking both segment
 * arrays recursively. A ** segment tries every split point. Any other segment is turned into a
 * regular expression that must match the whole path segment.
 */
package com.rendarel.apm.bootstrap.utils;

import java.util.regex.Pattern;

/**
 * Ant-style path matching: ? one character, * any characters within a segment, ** any segments,
 * {name} one segment's text.
 */
public class AntPathMatcher {

    public boolean match(String pattern, String path) {
        if (pattern == null || path == null) {
            return false;
        }
        return match(split(pattern), 0, split(path), 0);
    }

    private static String[] split(String str) {
        String trimmed = str.startsWith("/") ? str.substring(1) : str;
        // One leading slash is dropped, so "/a/b" and "a/b" give the same segments. Limit -1 keeps
        // trailing empty segments, so "a/" gives "a" and "". An empty string gives no segments.
        return trimmed.isEmpty() ? new String[0] : trimmed.split("/", -1);
    }

    private static boolean match(String[] patterns, int p, String[] paths, int s) {
        if (p == patterns.length) {
            return s == paths.length;
        }
        if ("**".equals(patterns[p])) {
            for (int i = s; i <= paths.length; i++) {
                if (match(patterns, p + 1, paths, i)) {
                    return true;
                }
            }
            return false;
        }
        // Any segment other than ** needs a path segment left and consumes exactly one.
        return s < paths.length && matchSegment(patterns[p], paths[s]) && match(patterns, p + 1, paths, s + 1);
    }

    private static boolean matchSegment(String pattern, String segment) {
        StringBuilder regex = new StringBuilder();
        int literal = 0;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c == '*' || c == '?' || c == '{') {
                // Literal text between wildcards is quoted, so dots and other regex characters
                // match only themselves: "*.class" becomes [^/]* followed by a quoted ".class".
                regex.append(Pattern.quote(pattern.substring(literal, i)));
                if (c == '{') {
                    int end = pattern.indexOf('}', i);
                    // An unclosed brace swallows the rest of the pattern: i moves to the last
                    // character and the loop ends.
                    i = end < 0 ? pattern.length() - 1 : end;
                    regex.append("[^/]+");
                } else {
                    regex.append(c == '*' ? "[^/]*" : "[^/]");
                }
                literal = i + 1;
            }
        }
        regex.append(Pattern.quote(pattern.substring(Math.min(literal, pattern.length()))));
        return Pattern.matches(regex.toString(), segment);
    }
}
