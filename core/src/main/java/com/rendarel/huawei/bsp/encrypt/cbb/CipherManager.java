/*
 * Declares the encryption and password API behind one process-wide implementation that getInstance
 * returns. Each operation comes in byte[] and char[] forms. Encryption and decryption pick their
 * key in one of two ways: by files, either a root key file alone or with a work key file, or by a
 * KeyType with a key name. Password methods turn plain chars into an encoded form and match such a
 * form against plain chars. Every operation declares CipherException, so callers must handle
 * failure.
 */
package com.rendarel.huawei.bsp.encrypt.cbb;

import com.rendarel.huawei.bsp.encrypt.cbb.impl.CipherManager1;

import java.io.File;

/**
 * Encrypts and decrypts with key files, and hashes passwords.
 */
public abstract class CipherManager {

    /**
     * Built during class initialization, so every caller shares one object; if its constructor
     * fails, the failure surfaces as a class initialization error.
     */
    private static final CipherManager INSTANCE = new CipherManager1();

    public static CipherManager getInstance() {
        return INSTANCE;
    }

    public abstract boolean matchPasswordByte(byte[] encrypted, char[] text) throws CipherException;

    public abstract byte[] encodePasswordByte(char[] text) throws CipherException;

    public abstract char[] encodePasswordChar(char[] text) throws CipherException;

    public abstract boolean matchPasswordChar(char[] encrypted, char[] text) throws CipherException;

    public abstract byte[] encrypt(byte[] plain, File rootkey) throws CipherException;

    public abstract byte[] encrypt(byte[] plain, File rootkey, File workkey) throws CipherException;

    public abstract byte[] encrypt(byte[] plain, KeyType type, String keyName) throws CipherException;

    public abstract char[] encrypt(char[] plain, KeyType type, String keyName) throws CipherException;

    public abstract char[] encrypt(char[] plain, File rootkey) throws CipherException;

    public abstract char[] encrypt(char[] plain, File rootkey, File workkey) throws CipherException;

    public abstract byte[] decrypt(byte[] encrypted, KeyType type, String keyName) throws CipherException;

    public abstract char[] decrypt(char[] encrypted, KeyType type, String keyName) throws CipherException;

    public abstract byte[] decrypt(byte[] encrypted, File rootkey) throws CipherException;

    public abstract byte[] decrypt(byte[] encrypted, File rootkey, File workkey) throws CipherException;

    public abstract char[] decrypt(char[] encrypted, File rootkey) throws CipherException;

    public abstract char[] decrypt(char[] encrypted, File rootkey, File workkey) throws CipherException;
}
