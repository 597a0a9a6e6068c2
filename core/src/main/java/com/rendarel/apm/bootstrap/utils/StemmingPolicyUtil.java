/*
 * Joins an HTTP method and a type with an underscore, and checks that a transaction type starts
 * with a listed HTTP method name.
 */
package com.rendarel.apm.bootstrap.utils;

import java.util.Locale;

public class StemmingPolicyUtil {

    private static final String[] HTTP_METHOD = {"GET", "POST", "PUT", "DELETE", "HEAD", "CONNECT", "OPTIONS", "TRACE",
            "PATCH", "RPC"};
    private static final String TX_SEPARATOR = "_";

    /**
     * 判断方法待一个Apm的TxType中HTTP方法名称是否合法
     *
     * @param currTxType 组合txType
     * @return true/false
     */
    public static boolean isTxTypeValid(String currTxType) {
        // A null argument throws NullPointerException here; an empty one returns false.
        if (!currTxType.isEmpty()) {
            Locale local = Locale.getDefault();
            for (String httpMethod : HTTP_METHOD) {
                // Prefix match on the upper-cased text, so "post_order" matches POST.
                if (currTxType.toUpperCase(local).startsWith(httpMethod)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static String buildTxType(String httpMethod, String techBasedTxType) {
        // A null or empty type gives "", which isTxTypeValid rejects.
        if (techBasedTxType != null && !techBasedTxType.isEmpty()) {
            return httpMethod + TX_SEPARATOR + techBasedTxType;
        }
        return "";
    }

}
