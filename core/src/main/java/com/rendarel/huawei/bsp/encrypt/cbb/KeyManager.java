/*
 * Static entry point for reading root and work keys: each call passes its file and version
 * arguments straight to KeyManagerImpl and returns that Key or its KeyException.
 */
package com.rendarel.huawei.bsp.encrypt.cbb;

import com.rendarel.huawei.bsp.encrypt.cbb.impl.KeyManagerImpl;

import java.io.File;
import java.security.Key;

/**
 * Reads keys from key files; version 0 is the newest.
 */
public final class KeyManager {

    private KeyManager() {
    }

    public static Key readRootKey(File rootKey, int version) throws KeyException {
        return KeyManagerImpl.readRootKey(rootKey, version);
    }

    public static Key readWorkKey(File rootKey, File workKey, int version) throws KeyException {
        return KeyManagerImpl.readWorkKey(rootKey, workKey, version);
    }
}
