/*
 * Checked exception, carrying only a message, raised while reading keys.
 */
package com.rendarel.huawei.bsp.encrypt.cbb;

public class KeyException extends Exception {

    private static final long serialVersionUID = 1L;

    public KeyException(String message) {
        super(message);
    }
}
