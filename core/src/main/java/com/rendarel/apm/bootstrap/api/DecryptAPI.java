package com.rendarel.apm.bootstrap.api;

/**
 * Decrypts the secret key of apm.config; a blank result means failure.
 */
public interface DecryptAPI {

    /**
     * The cipher text, key and IV are all in Base64; null on failure.
     */
    String decrypt(String cipher, String key, String iv);

    String decryptCSESK(String cipher);
}
