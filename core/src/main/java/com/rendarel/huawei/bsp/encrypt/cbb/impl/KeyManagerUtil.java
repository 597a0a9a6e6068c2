/*
 * Defines the layout of key files, which hold 1 to 16 records of 1024 bytes each, and the byte
 * helpers used to read them. Integers are stored big-endian through ByteBuffer. checkKeys splits a
 * file into records, verifies that each ends with the SHA-256 digest of its first 992 bytes, and
 * returns the record count. readKeyFile and writeKeyFile move a whole file in one read or write.
 */
package com.rendarel.huawei.bsp.encrypt.cbb.impl;

import com.rendarel.huawei.bsp.encrypt.cbb.KeyException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.io.FilenameUtils;

public final class KeyManagerUtil {

    // must be 4
    public static final int KEYLEN_SEQUENCE_START = 4;

    // INT length
    public static final int KEYLEN_INT = 4;

    // digest len
    public static final int KEYLEN_DIGEST = 32;

    public static final int KEYLEN_KEYMATIRIAL = 512;

    /**
     * Offset 52 of the key material length field inside a record.
     */
    public static final int KEYLEN_KEYLEN_START = 13 * KEYLEN_INT;

    /**
     * Key material starts at byte 128 of a record.
     */
    public static final int KEYLEN_KEYMATIRIAL_START = 128;

    public static final int KEYLEN_PAD_START = 57;

    public static final int KEYLEN_PADLEN = 71;

    // must be 8
    public static final int KEYLEN_ALGLEN_START = 8;

    // all key length
    public static final int KEYLEN_TOTAL = 1024;

    // key count
    public static final int KEY_COUNT = 16;

    // key file version
    private static final byte[] FILE_VERSION = new byte[]{1, 0, 0, 0};

    // max buffer size for read
    private static final int MAX_BUFFER_SIZE = KEYLEN_TOTAL * KEY_COUNT + 1;

    private KeyManagerUtil() {

    }

    /**
     * @param input byte[]
     * @return byte[]
     */
    public static byte[] sha256(byte[] input) {
        // Returns an empty array instead of throwing if the runtime has no SHA-256 provider.
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return md.digest(input);
        } catch (NoSuchAlgorithmException e) {
            return new byte[0];
        }
    }

    /**
     * Copies each source one after another into out, which must be at least as long as their
     * combined lengths.
     */
    private static void concat(byte[] out, byte[]... src) {
        int len = 0;
        for (byte[] item : src) {
            System.arraycopy(item, 0, out, len, item.length);
            len += item.length;
        }
    }

    /**
     * Produces 4 big-endian bytes: 258 becomes {0,0,1,2}.
     */
    public static byte[] intToBytes(int val) {
        return ByteBuffer.allocate(KEYLEN_INT).putInt(val).array();
    }

    public static byte[] booleanToBytes(boolean b) {
        return b ? new byte[]{1} : new byte[]{0};
    }

    /**
     * Reads the first 4 bytes big-endian; a shorter array throws BufferUnderflowException.
     */
    public static int bytesToInt(byte[] val) {
        return ByteBuffer.wrap(val).getInt();
    }

    /**
     * Overwrites the file with content; failures on close are ignored.
     */
    public static void writeKeyFile(byte[] content, File file) throws KeyException {

        FileOutputStream out = null;

        try {

            out = new FileOutputStream(file);
            out.write(content);

        } catch (IOException e) {
            throw new KeyException("write key file failed.");

        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                //close fail ignore
            }
        }

    }

    public static byte[] readKeyFile(File file) throws KeyException {

        String path = file.getPath();
        String fileNormalize = FilenameUtils.normalize(path);
        File keyFile = new File(fileNormalize);
        FileInputStream in = null;

        try {
            in = new FileInputStream(keyFile);

            // The buffer is one byte larger than the biggest valid file, so an oversized file
            // reads as too long and checkKeys rejects it; only one read call is made.
            byte[] buffer = new byte[MAX_BUFFER_SIZE];

            int len = in.read(buffer);

            // An empty file makes read return -1 and is rejected here.
            if (len <= 0) {
                throw new KeyException("key file is not valid.");
            }

            byte[] result = new byte[len];
            System.arraycopy(buffer, 0, result, 0, len);
            return result;

        } catch (IOException e) {
            throw new KeyException("read key file failed.");

        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                //close fail ignore
            }
        }
    }

    public static int checkKeys(byte[] keys) throws KeyException {

        // Accepts 1024 to 16384 bytes. A single record must end with the SHA-256 of its first 992
        // bytes. Longer input is split into the first record and the rest and checked recursively,
        // so 3072 bytes return 3, while 2500 bytes fail once the tail shrinks to 452.
        if (keys.length < KEYLEN_TOTAL || keys.length > KEYLEN_TOTAL * KEY_COUNT) {
            throw new KeyException("invalid key length.");
        }

        if (keys.length == KEYLEN_TOTAL) {

            byte[] content = new byte[KEYLEN_TOTAL - KEYLEN_DIGEST];
            System.arraycopy(keys, 0, content, 0, content.length);

            byte[] digest = sha256(content);
            for (int i = 0; i < digest.length; i++) {
                if (keys[content.length + i] != digest[i]) {
                    throw new KeyException("invalid key digest.");
                }
            }

            return 1;
        } else {
            byte[] first = new byte[KEYLEN_TOTAL];
            System.arraycopy(keys, 0, first, 0, first.length);

            byte[] other = new byte[keys.length - KEYLEN_TOTAL];
            System.arraycopy(keys, KEYLEN_TOTAL, other, 0, other.length);

            return checkKeys(first) + checkKeys(other);

        }
    }

    /**
     * The sequence sits at bytes 4 to 7 of a record.
     */
    public static byte[] getKeyVersionBytes(byte[] key) {
        byte[] version = new byte[KEYLEN_SEQUENCE_START];
        System.arraycopy(key, KEYLEN_INT, version, 0, KEYLEN_SEQUENCE_START);
        return version;
    }

    public static int getKeyVersionInt(byte[] key) {

        byte[] version = getKeyVersionBytes(key);
        return bytesToInt(version);
    }

}
