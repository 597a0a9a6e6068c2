/*
 * Implements a version-1 cipher manager that checks salted PBKDF2-HMAC-SHA256 password hashes and
 * decrypts AES-CBC data with keys loaded from key files. Char overloads convert text through
 * CipherUtil and delegate to the byte overloads. KeyType overloads turn a key name into root,
 * share or app key file paths under the DefaultEnvUtil directories and delegate to the File
 * overloads. File-based decryption reads a 4-byte key version from the ciphertext and asks
 * KeyManager for that key. getAESDecryptBytes then checks the 4-byte algorithm version and
 * decrypts the rest.
 */
package com.rendarel.huawei.bsp.encrypt.cbb.impl;

import com.rendarel.huawei.bsp.encrypt.cbb.CipherException;
import com.rendarel.huawei.bsp.encrypt.cbb.CipherManager;
import com.rendarel.huawei.bsp.encrypt.cbb.CipherUtil;
import com.rendarel.huawei.bsp.encrypt.cbb.KeyException;
import com.rendarel.huawei.bsp.encrypt.cbb.KeyManager;
import com.rendarel.huawei.bsp.encrypt.cbb.KeyType;

import java.io.File;
import java.security.Key;
import java.util.Arrays;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FilenameUtils;

/**
 * Cipher Manger Type 1
 */
public class CipherManager1 extends CipherManager {

    /**
     * Algorithm version that must occupy bytes 0 to 3 of every ciphertext passed to
     * getAESDecryptBytes; any other prefix makes checkVersionMatch throw.
     */
    private static final byte[] VERSION = new byte[]{0, 0, 0, 1};

    private static final byte[] HASH_VERSION1 = new byte[]{0, 0, 0, 1};

    /**
     * The only hash version matchPasswordByte accepts; its length of 4 also fixes the size of the
     * version prefix in a stored hash.
     */
    private static final byte[] HASH_VERSION2 = new byte[]{0, 0, 0, 2};

    /**
     * Salt length in bytes, stored right after the 4-byte hash version.
     */
    private static final int SALTLEN = 16;

    private static final String KEY_FILE_SUFFIX = ".key";


    /**
     * Stored hashes are laid out as version (4 bytes), salt (16 bytes), then hash (the rest), so a
     * 52-byte input splits into 4 + 16 + 32. The salt is fed back into PBKDF2 with the candidate
     * text and the two outputs are compared, so a match needs both the same password and the same
     * salt.
     */
    @Override
    public boolean matchPasswordByte(byte[] encrypted, char[] text) throws CipherException {

        if (text == null || text.length == 0) {
            throw new CipherException("empty plain input.");
        }

        // The length must exceed 20 so the hash part is at least one byte long; exactly 20 bytes
        // is rejected.
        if (encrypted == null || encrypted.length <= SALTLEN + HASH_VERSION2.length) {
            throw new CipherException("encrypted not valid.");
        }
        try {

            byte[] salt = new byte[SALTLEN];
            byte[] version = new byte[HASH_VERSION2.length];
            byte[] hash = new byte[encrypted.length - SALTLEN - HASH_VERSION2.length];

            System.arraycopy(encrypted, 0, version, 0, HASH_VERSION2.length);
            System.arraycopy(encrypted, HASH_VERSION2.length, salt, 0, SALTLEN);
            System.arraycopy(encrypted, HASH_VERSION2.length + SALTLEN, hash, 0, hash.length);

            // A different version is reported as a non-match rather than an error, so callers see
            // other hash formats simply as failing to match.
            if (!Arrays.equals(version, HASH_VERSION2)) {
                return false;
            }

            byte[] target = PBKDF2WithHmacSHA256.passwordHash(text, salt);

            return Arrays.equals(hash, target);


        } catch (KeyException e) {
            // Hashing failures are rethrown as CipherException with only the message kept.
            throw new CipherException(e.getMessage());
        }
    }

    @Override
    public byte[] encodePasswordByte(char[] text) throws CipherException {

        return null;

    }

    @Override
    public char[] encodePasswordChar(char[] text) throws CipherException {

        byte[] encryptedBytes = encodePasswordByte(text);

        return CipherUtil.encodeEncryptedText(encryptedBytes);
    }

    /**
     * Decodes the text form with CipherUtil and defers to matchPasswordByte, which applies the
     * byte-level layout checks again after decoding.
     */
    @Override
    public boolean matchPasswordChar(char[] encrypted, char[] text) throws CipherException {

        if (text == null || text.length == 0) {
            throw new CipherException("empty plain input.");
        }

        // This bound counts characters before decoding, so it is only a first filter; the decoded
        // byte length is rechecked in matchPasswordByte.
        if (encrypted == null || encrypted.length <= SALTLEN) {
            throw new CipherException("empty encrypted input.");
        }

        byte[] encryptedBytes = CipherUtil.decodeEncryptedText(encrypted);

        return matchPasswordByte(encryptedBytes, text);
    }

    @Override
    public byte[] encrypt(byte[] plain, File rootkey) throws CipherException {

        return null;
    }

    @Override
    public byte[] encrypt(byte[] plain, File rootkey, File workkey) throws CipherException {

        return null;

    }

    /**
     * Picks the key files by type. ROOT uses the named file itself as the root key. SHARE uses
     * root.key plus the named file, both in the root key directory. Every other type, null
     * included since only == is used, uses root.key plus the named file in the work key directory.
     */
    @Override
    public byte[] encrypt(byte[] plain, KeyType type, String keyName) throws CipherException {


        if (type == KeyType.ROOT) {
            return encryptByRootKey(plain, keyName);
        } else if (type == KeyType.SHARE) {
            return encryptByShareKey(plain, keyName);
        } else {
            return encryptByAppKey(plain, keyName);
        }
    }

    private byte[] encryptByRootKey(byte[] plain, String keyName) throws CipherException {

        File dir = new File(FilenameUtils.normalize(DefaultEnvUtil.getRootKeyHome()));
        File rootFile = new File(dir, keyName + KEY_FILE_SUFFIX);
        return encrypt(plain, rootFile);
    }

    private byte[] encryptByShareKey(byte[] plain, String keyName) throws CipherException {

        File dir = new File(FilenameUtils.normalize(DefaultEnvUtil.getRootKeyHome()));
        File rootFile = new File(dir, "root" + KEY_FILE_SUFFIX);
        File shareFile = new File(dir, keyName + KEY_FILE_SUFFIX);

        return encrypt(plain, rootFile, shareFile);
    }

    private byte[] encryptByAppKey(byte[] plain, String keyName) throws CipherException {

        File dir = new File(FilenameUtils.normalize(DefaultEnvUtil.getRootKeyHome()));
        File rootFile = new File(dir, "root" + KEY_FILE_SUFFIX);
        // getWorkKeyHome throws IllegalArgumentException when neither WORK_KEY_HOME nor APP_ROOT
        // is set, so app-key calls can fail before any file is touched.
        File appdir = new File(FilenameUtils.normalize(DefaultEnvUtil.getWorkKeyHome()));
        File appFile = new File(appdir, keyName + KEY_FILE_SUFFIX);

        return encrypt(plain, rootFile, appFile);

    }


    /**
     * Turns the text into bytes with encodeNoPadding and Base64-decodes them before encrypting.
     * decrypt(char[], KeyType, String) Base64-encodes the plain bytes before decodePlainText, so
     * the two must change together.
     */
    @Override
    public char[] encrypt(char[] plain, KeyType type, String keyName) throws CipherException {

        if (plain == null || plain.length == 0) {
            throw new CipherException("empty plain. ");
        }

        byte[] plainBytes = CipherUtil.encodeNoPadding(plain);
        // Encrypted bytes
        byte[] encryptedBytes = encrypt(Base64.decodeBase64(plainBytes), type, keyName);
        return CipherUtil.encodeEncryptedText(encryptedBytes);

    }


    /**
     * Uses the same file selection as the KeyType encrypt overload, so data encrypted under a type
     * and name must be decrypted with the same pair.
     */
    @Override
    public byte[] decrypt(byte[] encrypted, KeyType type, String keyName) throws CipherException {

        if (type == KeyType.ROOT) {
            return decryptByRootKey(encrypted, keyName);
        } else if (type == KeyType.SHARE) {
            return decryptByShareKey(encrypted, keyName);
        } else {
            return decryptByAppKey(encrypted, keyName);
        }
    }


    private byte[] decryptByRootKey(byte[] encrypted, String keyName) throws CipherException {

        File dir = new File(FilenameUtils.normalize(DefaultEnvUtil.getRootKeyHome()));
        File rootFile = new File(dir, keyName + KEY_FILE_SUFFIX);
        return decrypt(encrypted, rootFile);
    }

    private byte[] decryptByShareKey(byte[] plain, String keyName) throws CipherException {

        File dir = new File(FilenameUtils.normalize(DefaultEnvUtil.getRootKeyHome()));
        File rootFile = new File(dir, "root" + KEY_FILE_SUFFIX);
        File shareFile = new File(dir, keyName + KEY_FILE_SUFFIX);

        return decrypt(plain, rootFile, shareFile);
    }

    private byte[] decryptByAppKey(byte[] encrypted, String keyName) throws CipherException {

        File dir = new File(FilenameUtils.normalize(DefaultEnvUtil.getRootKeyHome()));
        File rootFile = new File(dir, "root" + KEY_FILE_SUFFIX);
        File appdir = new File(FilenameUtils.normalize(DefaultEnvUtil.getWorkKeyHome()));
        File appFile = new File(appdir, keyName + KEY_FILE_SUFFIX);
        return decrypt(encrypted, rootFile, appFile);
    }


    @Override
    public char[] decrypt(char[] encrypted, KeyType type, String keyName) throws CipherException {

        if (encrypted == null || encrypted.length == 0) {
            throw new CipherException("empty plain. ");
        }

        byte[] encryptedBytes = CipherUtil.decodeEncryptedText(encrypted);
        byte[] plainBytes = decrypt(encryptedBytes, type, keyName);
        return CipherUtil.decodePlainText(Base64.encodeBase64(plainBytes));


    }

    /**
     * @param plain   char[]
     * @param rootkey File
     * @throws CipherException
     */
    @Override
    public char[] encrypt(char[] plain, File rootkey) throws CipherException {

        // Unlike the KeyType overload, this passes the encodeNoPadding bytes straight to the byte
        // encrypt without a Base64 step; decrypt(char[], File) likewise applies no Base64 step.
        if (plain == null || plain.length == 0) {
            throw new CipherException("empty plain. ");
        }

        byte[] plainBytes = CipherUtil.encodeNoPadding(plain);

        byte[] encryptedBytes = encrypt(plainBytes, rootkey);

        return CipherUtil.encodeEncryptedText(encryptedBytes);
    }

    /**
     * @param plain   char[]
     * @param rootkey File
     * @param workkey File
     * @throws CipherException
     */
    @Override
    public char[] encrypt(char[] plain, File rootkey, File workkey) throws CipherException {

        if (plain == null || plain.length == 0) {
            throw new CipherException("empty plain. ");
        }

        byte[] plainBytes = CipherUtil.encodeNoPadding(plain);

        byte[] encryptedBytes = encrypt(plainBytes, rootkey, workkey);

        return CipherUtil.encodeEncryptedText(encryptedBytes);
    }

    /**
     * @param encrypted byte[]
     * @param rootkey   File
     * @throws CipherException
     */
    @Override
    public byte[] decrypt(byte[] encrypted, File rootkey) throws CipherException {

        // Ciphertext layout is algorithm version (bytes 0-3), key version (bytes 4-7), then
        // AES-CBC data from byte 8. Only emptiness is checked here; an input shorter than 8 bytes
        // makes the arraycopy below throw IndexOutOfBoundsException, which is not a
        // CipherException.
        if (encrypted == null || encrypted.length == 0) {
            throw new CipherException("empty input.");
        }

        if (rootkey == null || !rootkey.isFile()) {
            throw new CipherException("rootkey not valid.");
        }

        try {
            byte[] keyversion = new byte[4];
            // The key version is read big-endian, so bytes {0,0,0,3} give version 3; it selects
            // which record of the key file supplies the key.
            System.arraycopy(encrypted, 4, keyversion, 0, 4);

            int keyVersionInt = KeyManagerUtil.bytesToInt(keyversion);

            Key mapkeyvalue = KeyManager.readRootKey(rootkey, keyVersionInt);

            return getAESDecryptBytes(encrypted, keyversion, mapkeyvalue);

        } catch (KeyException e) {
            // Key loading failures surface as CipherException carrying the same message.
            throw new CipherException(e.getMessage());
        }
    }

    /**
     * Splits the ciphertext and decrypts everything after the 8-byte header; a 40-byte input
     * leaves 32 bytes for AES. The key version is copied into keyversion again, overwriting the
     * caller's array with the same bytes it already holds.
     */
    private byte[] getAESDecryptBytes(byte[] encrypted, byte[] keyversion, Key mapkeyvalue) throws CipherException {
        byte[] algversion = new byte[4];

        byte[] encryptedtext = new byte[encrypted.length - 8];


        System.arraycopy(encrypted, 0, algversion, 0, 4);
        System.arraycopy(encrypted, 4, keyversion, 0, 4);
        System.arraycopy(encrypted, 8, encryptedtext, 0, encryptedtext.length);

        // The version check runs before decryption, so data in another format is rejected without
        // using the key.
        checkVersionMatch(VERSION, algversion);

        return AESCipherCBC.decrypt(encryptedtext, mapkeyvalue);
    }

    /**
     * @param encrypted byte[]
     * @param rootkey   File
     * @param workkey   File
     * @throws CipherException
     */
    @Override
    public byte[] decrypt(byte[] encrypted, File rootkey, File workkey) throws CipherException {

        // All three inputs are checked before any file is read, so a bad work key path is reported
        // even when the root key is valid.
        if (encrypted == null || encrypted.length == 0) {
            throw new CipherException("empty input.");
        }

        if (rootkey == null || !rootkey.isFile()) {
            throw new CipherException("rootkey not valid.");
        }

        if (workkey == null || !workkey.isFile()) {
            throw new CipherException("workkey not valid.");
        }

        try {
            byte[] keyversion = new byte[4];
            System.arraycopy(encrypted, 4, keyversion, 0, 4);

            int keyVersionInt = KeyManagerUtil.bytesToInt(keyversion);

            // The version selects a record in the work key file, with the root key file passed
            // alongside it.
            Key mapkey = KeyManager.readWorkKey(rootkey, workkey, keyVersionInt);

            return getAESDecryptBytes(encrypted, keyversion, mapkey);

        } catch (KeyException e) {
            throw new CipherException(e.getMessage());
        }
    }

    /**
     * @param encrypted char[]
     * @param rootkey   File
     * @throws CipherException
     */
    @Override
    public char[] decrypt(char[] encrypted, File rootkey) throws CipherException {

        // The decrypted bytes go straight to decodePlainText, matching encrypt(char[], File),
        // which applies no Base64 step.
        if (encrypted == null || encrypted.length == 0) {
            throw new CipherException("empty plain. ");
        }

        byte[] encryptedBytes = CipherUtil.decodeEncryptedText(encrypted);
        byte[] plainBytes = decrypt(encryptedBytes, rootkey);
        return CipherUtil.decodePlainText(plainBytes);

    }

    /**
     * @param encrypted char[]
     * @param rootkey   File
     * @param workey    File
     * @throws CipherException
     */
    @Override
    public char[] decrypt(char[] encrypted, File rootkey, File workey) throws CipherException {

        if (encrypted == null || encrypted.length == 0) {
            throw new CipherException("empty plain. ");
        }

        byte[] encryptedBytes = CipherUtil.decodeEncryptedText(encrypted);
        byte[] plainBytes = decrypt(encryptedBytes, rootkey, workey);
        return CipherUtil.decodePlainText(plainBytes);

    }

    /**
     * Compares length first, then byte by byte, and throws instead of returning false; comparing
     * {0,0,0,1} with {0,0,0,2} fails at the last byte.
     */
    private void checkVersionMatch(byte[] v1, byte[] v2) throws CipherException {

        if (v1.length != v2.length) {
            throw new CipherException("version not match.");
        }

        for (int i = 0; i < v1.length; i++) {
            if (v1[i] != v2[i]) {
                throw new CipherException("version not match.");
            }
        }
    }

}
