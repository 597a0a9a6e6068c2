package com.rendarel.huawei.bsp.encrypt.cbb;

/**
 * Which key file a cipher text is made with: a root key, a key shared beside the root key, or an
 * application's work key.
 */
public enum KeyType {
    ROOT,
    SHARE,
    /**
     * CipherManager1 treats any other value, null included, as APP.
     */
    APP
}
