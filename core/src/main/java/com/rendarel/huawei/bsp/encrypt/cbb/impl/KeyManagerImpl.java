/*
 * Loads versioned keys from key files and turns them into Key objects, caching each in a static
 * map keyed by canonical file path and key sequence. readRootKey and readWorkKey first try the
 * cache under the requested version. On a miss they read the record through readKey and try again
 * under the record's actual sequence, and only then call generateKey. generateKey parses the
 * record's fields, unwraps the key material (Root.root for root keys, CipherManager decryption
 * with the root key file for work keys) and derives the key with PBKDF2WithHmacSHA256.
 * writeKeyFile keeps a file at no more than KEY_COUNT records by dropping an old record when full.
 */
package com.rendarel.huawei.bsp.encrypt.cbb.impl;

import com.rendarel.huawei.bsp.encrypt.cbb.CipherException;
import com.rendarel.huawei.bsp.encrypt.cbb.CipherManager;
import com.rendarel.huawei.bsp.encrypt.cbb.KeyException;

import java.io.File;
import java.io.IOException;
import java.security.Key;
import java.util.HashMap;
import java.util.Map;

public class KeyManagerImpl {

    /**
     * Map Key:name+sequence version
     *
     */
    static class MapKey {

        private final String name;

        private final int sequence;

        /**
         * Cached hash, with -1 meaning not yet computed; if the sum happens to be -1 it is simply
         * recomputed on each call.
         */
        private int hash = -1;

        public MapKey(String name, int sequence) {
            this.name = name;
            this.sequence = sequence;
        }

        /**
         * Two keys are equal only when both path and sequence match; name must be non-null or this
         * throws NullPointerException.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof MapKey) {
                MapKey mapKey = (MapKey) obj;
                return this.name.equals(mapKey.name) && this.sequence == (mapKey.sequence);
            }
            return false;
        }

        @Override
        public int hashCode() {
            if (this.hash == -1) {
                // Path hash plus sequence, so the same path with sequences 1 and 2 gives hashes
                // one apart; both fields are final, so the cached value never goes stale.
                this.hash = (this.name.hashCode() + this.sequence);
            }
            return this.hash;
        }

    }

    // HashMap used to store key information
    private static final Map<MapKey, Key> keyCache = new HashMap<>();

    private KeyManagerImpl() {
    }

    /*
     * Key file structure keys = [key1, key2,...keyn] key = sequence || alg name
     * || alg iteration || alg keylen || alg salt || padding || keymaterial key
     * = [8bytes][4bytes][4bytes][4bytes][32bytes][...][...]
     */
    private static void writeKeyFile(File keyfile, byte[] keys, int keyscount, byte[] key)
            throws KeyException {

        byte[] result;

        // Below KEY_COUNT records, the new record is simply prepended. With a full file of 16
        // records (16384 bytes), the result is the new record, then the first 14 old records
        // (16384 - 2048 = 14336 bytes), then the old last record, so only the second to last is
        // dropped. Both branches assume key is exactly one KEYLEN_TOTAL record.
        if (keyscount < KeyManagerUtil.KEY_COUNT) {
            // append
            result = new byte[key.length + keys.length];

            System.arraycopy(key, 0, result, 0, key.length);
            System.arraycopy(keys, 0, result, key.length, keys.length);

            KeyManagerUtil.writeKeyFile(result, keyfile);
        } else {
            // new key first, then the old keys without the second to last one
            result = new byte[KeyManagerUtil.KEY_COUNT * KeyManagerUtil.KEYLEN_TOTAL];

            System.arraycopy(key, 0, result, 0, key.length);

            // the first 14 keys
            System.arraycopy(keys, 0, result, key.length, keys.length - key.length * 2);

            // the last key seq
            System.arraycopy(keys, result.length - key.length, result, result.length - key.length,
                    key.length);

            KeyManagerUtil.writeKeyFile(result, keyfile);
        }

    }

    /**
     * @param rootKey key file
     * @param version key version
     */
    public static Key readRootKey(File rootKey, int version) throws KeyException {
        // Lookup happens in two steps because the caller may ask for version 0, meaning latest. A
        // request for 0 that resolves to sequence 5 is cached under (path, 5), so later requests
        // for 0 miss the first lookup, reread the file, and hit the second.
        try {

            // The canonical path lets different spellings of one file share cache entries; an
            // IOException from it is reported as an invalid version.
            MapKey mapkey = new MapKey(rootKey.getCanonicalPath(), version);

            Key mapkeyvalue = KeyManagerImpl.keyCache.get(mapkey);

            if (mapkeyvalue != null) {
                return mapkeyvalue;
            }

            byte[] key = readKey(rootKey, version);

            int sequenceInt = KeyManagerUtil.getKeyVersionInt(key);

            mapkey = new MapKey(rootKey.getCanonicalPath(), sequenceInt);

            mapkeyvalue = KeyManagerImpl.keyCache.get(mapkey);

            if (mapkeyvalue != null) {
                return mapkeyvalue;
            }

            // Root records are unwrapped with Root.root rather than with another key file.
            mapkeyvalue = generateKey(key, true, rootKey);

            KeyManagerImpl.keyCache.put(mapkey, mapkeyvalue);
            return mapkeyvalue;
        } catch (IOException e) {
            throw new KeyException("invalid version param.");
        }
    }

    /**
     * Same two-step lookup as readRootKey, but the cache is keyed by the work key path alone, so
     * the root key file used for unwrapping is not part of the cache key.
     */
    public static Key readWorkKey(File rootKey, File workKey, int version) throws KeyException {
        try {
            MapKey mapkey = new MapKey(workKey.getCanonicalPath(), version);

            Key mapkeyvalue = KeyManagerImpl.keyCache.get(mapkey);

            if (mapkeyvalue != null) {
                return mapkeyvalue;
            }

            byte[] key = readKey(workKey, version);

            int sequenceInt = KeyManagerUtil.getKeyVersionInt(key);

            mapkey = new MapKey(workKey.getCanonicalPath(), sequenceInt);

            mapkeyvalue = KeyManagerImpl.keyCache.get(mapkey);

            if (mapkeyvalue != null) {
                return mapkeyvalue;
            }

            // Work key material is decrypted with the root key file before derivation.
            mapkeyvalue = generateKey(key, false, rootKey);

            KeyManagerImpl.keyCache.put(mapkey, mapkeyvalue);
            return mapkeyvalue;

        } catch (IOException e) {
            throw new KeyException("invalid version param.");
        }
    }

    /**
     * Passing 0 makes readKey pick the record with the highest sequence, and that sequence is
     * returned.
     */
    public static int getLatestVersion(File keyfile) throws KeyException {

        // 0 represent latest version
        byte[] key = readKey(keyfile, 0);
        return KeyManagerUtil.getKeyVersionInt(key);

    }

    /**
     * Validates the file through checkKeys, then scans its records in order. For version 0 it
     * tracks the highest sequence; otherwise it returns the first record whose sequence equals
     * version. A missing version, or version 0 when no sequence exceeds -1, ends in KeyException.
     */
    private static byte[] readKey(File keyfile, int version) throws KeyException {

        byte[] keys = KeyManagerUtil.readKeyFile(keyfile);

        int keysCount = KeyManagerUtil.checkKeys(keys);

        // get the latest version
        int max = -1;
        int index = -1;

        byte[] key = new byte[KeyManagerUtil.KEYLEN_TOTAL];
        for (int i = 0; i < keysCount; i++) {
            System.arraycopy(keys, i * KeyManagerUtil.KEYLEN_TOTAL, key, 0,
                    KeyManagerUtil.KEYLEN_TOTAL);

            int v = KeyManagerUtil.getKeyVersionInt(key);

            if (version == 0) {
                if (v > max) {
                    max = v;
                    index = i;
                }
            } else if (v == version) {
                return key;
            }
        }

        // The buffer was overwritten by later records during the scan, so the winning record is
        // copied again from its index.
        if (max != -1) {
            System.arraycopy(keys, index * KeyManagerUtil.KEYLEN_TOTAL, key, 0,
                    KeyManagerUtil.KEYLEN_TOTAL);
            return key;
        }
        throw new KeyException("invalid version param.");

    }

    private static void checkExistFile(File file) throws KeyException {

        if (!file.exists()) {
            throw new KeyException("file not exists :" + file.getName());
        }

    }

    /**
     * Refuses an existing file and creates any missing parent directories, failing if mkdirs does.
     */
    private static void checkNotExistFile(File newkey) throws KeyException {

        if (newkey.exists()) {
            throw new KeyException("file already exists :" + newkey.getName());
        } else {
            File newkeyParent = newkey.getParentFile();
            if (newkeyParent != null && !newkeyParent.exists()) {
                if (!newkeyParent.mkdirs()) {
                    throw new KeyException("Can not create directory for file." + newkey.getName());
                }
            }
        }

    }

    /**
     * Reads fields at fixed offsets in the record: algorithm id at 8, iteration count at 12, key
     * length at 16, 32-byte salt at 20, material length at 52 and material from 128. A material
     * length that runs past the record makes the arraycopy throw. The id is checked only after
     * unwrapping, and only id 2 is accepted.
     */
    private static Key generateKey(byte[] key, boolean isRoot, File rootkey) throws KeyException {
        try {
            // get alg name bytes
            byte[] algNameBytes = new byte[KeyManagerUtil.KEYLEN_INT];
            System.arraycopy(key, KeyManagerUtil.KEYLEN_ALGLEN_START, algNameBytes, 0,
                    KeyManagerUtil.KEYLEN_INT);

            // get alg iteration bytes
            byte[] algIterationBytes = new byte[KeyManagerUtil.KEYLEN_INT];
            System.arraycopy(key, 3 * KeyManagerUtil.KEYLEN_INT, algIterationBytes, 0,
                    KeyManagerUtil.KEYLEN_INT);

            // get ALG KEY LEN
            byte[] algKeylenBytes = new byte[KeyManagerUtil.KEYLEN_INT];
            System.arraycopy(key, 4 * KeyManagerUtil.KEYLEN_INT, algKeylenBytes, 0,
                    KeyManagerUtil.KEYLEN_INT);

            // get ALG Salt
            byte[] algSalt = new byte[KeyManagerUtil.KEYLEN_DIGEST];
            System.arraycopy(key, 5 * KeyManagerUtil.KEYLEN_INT, algSalt, 0,
                    KeyManagerUtil.KEYLEN_DIGEST);

            // get keyMaterial LEN
            byte[] keymaterialLen = new byte[KeyManagerUtil.KEYLEN_INT];
            System.arraycopy(key, KeyManagerUtil.KEYLEN_KEYLEN_START, keymaterialLen, 0,
                    KeyManagerUtil.KEYLEN_INT);
            int keymaterialLenInt = KeyManagerUtil.bytesToInt(keymaterialLen);
            // get keyMaterial
            byte[] keymaterial = new byte[keymaterialLenInt];
            System.arraycopy(key, KeyManagerUtil.KEYLEN_KEYMATIRIAL_START, keymaterial, 0, keymaterial.length);

            // decrypt material if not root key
            if (isRoot) {
                keymaterial = Root.root(keymaterial);
            } else {
                // Work key material is decrypted by the CipherManager instance with the root key
                // file, so each work key depends on its root key file.
                CipherManager cm = CipherManager.getInstance();
                keymaterial = cm.decrypt(keymaterial, rootkey);
            }

            // get alg iteration integer
            int algIterationInt = KeyManagerUtil.bytesToInt(algIterationBytes);

            // get alg keylen integer
            int algKeylenInt = KeyManagerUtil.bytesToInt(algKeylenBytes);

            // get alg name integer
            int algNameInt = KeyManagerUtil.bytesToInt(algNameBytes);

            if (algNameInt != 2) {
                throw new KeyException("Not supported key gen algorithm : " + algNameInt);
            }

            // generate key value
            return PBKDF2WithHmacSHA256.generateKey(keymaterial, algSalt, algIterationInt,
                    algKeylenInt);
        } catch (CipherException e) {
            // Unwrapping failures become KeyException with the message kept.
            throw new KeyException(e.getMessage());
        }
    }

}
