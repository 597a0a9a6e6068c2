package com.rendarel.apm.bootstrap.api;

import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.huawei.bsp.encrypt.cbb.CipherManager;
import com.rendarel.huawei.bsp.encrypt.cbb.KeyType;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the secret key of apm.config. "E(...)": AES in CBC mode with PKCS5 padding, the cipher
 * text, key (.apmk) and IV (.apmi) in Base64. "C[...]": with the work key files of the key
 * manager, under the key name "apm".
 */
class CipherDecryptAPI implements DecryptAPI {

    private static final String WORK_KEY_NAME = "apm";

    @Override
    public String decrypt(String cipherText, String key, String iv) {
        try {
            // A new Cipher on each call, because a Cipher holds state between init and doFinal.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The decoded key length picks the AES variant: 16, 24 or 32 bytes; any other length
            // fails and null is returned.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(key), "AES"),
                    new IvParameterSpec(Base64.getDecoder().decode(iv)));
            return new String(cipher.doFinal(Base64.getDecoder().decode(cipherText)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            LogFactory.getLogger().log(Level.SEVERE, "secret key not decrypted", e);
            // Null on any failure, bad Base64 and bad padding included, which callers treat as
            // blank.
            return null;
        }
    }

    @Override
    public String decryptCSESK(String cipherText) {
        try {
            // Uses the application key type under the key name "apm".
            return new String(CipherManager.getInstance().decrypt(cipherText.toCharArray(), KeyType.APP, WORK_KEY_NAME));
        } catch (Exception e) {
            LogFactory.getLogger().log(Level.SEVERE, "secret key not decrypted", e);
            return null;
        }
    }
}
