/*
 * Decryption only, with a new Cipher for each call, so calls share no cipher state; every JCE
 * error comes back as a CipherException with the original message.
 */
package com.rendarel.huawei.bsp.encrypt.cbb.impl;

import com.rendarel.huawei.bsp.encrypt.cbb.CipherException;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES in CBC mode with PKCS5 padding; the data is the 16-byte IV followed by the cipher text.
 */
final class AESCipherCBC {

    private static final int IV_LENGTH = 16;

    private AESCipherCBC() {
    }

    static byte[] decrypt(byte[] data, Key key) throws CipherException {
        // At least one byte of cipher text must follow the IV; for example, 16 bytes of data are
        // rejected, while 32 bytes leave one 16-byte block to decrypt.
        if (data == null || data.length <= IV_LENGTH) {
            throw new CipherException("encrypted data too short.");
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The key is rebuilt as AES from its encoded bytes, so the Key's own algorithm name is
            // ignored; the IV is a copy of the first 16 bytes.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getEncoded(), "AES"),
                    new IvParameterSpec(Arrays.copyOf(data, IV_LENGTH)));
            // Decrypts only what follows the IV, from offset 16 for length minus 16; a wrong key
            // or bad padding raises a GeneralSecurityException, caught below.
            return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        } catch (GeneralSecurityException e) {
            throw new CipherException(e.getMessage());
        }
    }
}
