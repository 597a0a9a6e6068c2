/*
 * Checks that a string parses as a URI with an http or https scheme and a non-blank host.
 */
package com.rendarel.apm.bootstrap.utils;

import java.net.URI;

public final class ParamCheckUtils {

    private ParamCheckUtils() {
    }

    /**
     * @return true for an http or https address with a host
     */
    public static boolean isUrl(String str) {
        if (StringUtils.isBlank(str)) {
            return false;
        }
        try {
            // Surrounding blanks are trimmed first. A syntax error gives false, and so does a URI
            // without a host such as "http:foo".
            URI uri = new URI(str.trim());
            return ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))
                    && !StringUtils.isBlank(uri.getHost());
        } catch (Exception e) {
            return false;
        }
    }
}
