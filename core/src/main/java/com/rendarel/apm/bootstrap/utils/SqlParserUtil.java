/*
 * Normalises SQL in three regex passes, in this order: string literals, then numbers, then white
 * space.
 */
package com.rendarel.apm.bootstrap.utils;

import java.util.regex.Pattern;

/**
 * Normalises SQL for use as a statistics key: literals become ? and white space is collapsed.
 */
public final class SqlParserUtil {

    /**
     * Doubled quotes stay inside the literal, so 'it''s' becomes a single ?.
     */
    private static final Pattern STRING_LITERAL = Pattern.compile("'(?:[^']|'')*'");

    /**
     * The lookarounds leave digits inside names and decimal parts alone: t1 and col.5 stay, but id
     * = -5 becomes id = ?.
     */
    private static final Pattern NUMBER_LITERAL = Pattern.compile("(?<![\\w.$])-?\\d+(\\.\\d+)?(?![\\w.])");

    private static final Pattern WHITESPACE = Pattern.compile("\\s+");

    private SqlParserUtil() {
    }

    public static String parse(String sql) {
        if (sql == null) {
            return null;
        }
        // Strings go first, so digits inside quotes disappear with the quote and the number pass
        // never sees them.
        String result = STRING_LITERAL.matcher(sql).replaceAll("?");
        result = NUMBER_LITERAL.matcher(result).replaceAll("?");
        return WHITESPACE.matcher(result).replaceAll(" ").trim();
    }
}
