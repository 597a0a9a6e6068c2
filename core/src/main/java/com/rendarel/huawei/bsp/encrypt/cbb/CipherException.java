/*
 * Checked exception, carrying only a message, raised by cipher operations.
 */
package com.rendarel.huawei.bsp.encrypt.cbb;

public class CipherException extends Exception {

    private static final long serialVersionUID = 1L;

    public CipherException(String message) {
        super(message);
    }
}
