/*
 * Fixes the algorithm to PBKDF2WithHmacSHA256 and delegates to PBKDF2WithHmacSHA. generateKey
 * leaves salt, iteration and length to the caller, while passwordHash pins them at 10000
 * iterations and 256 bits, giving a 32-byte hash.
 */
package com.rendarel.huawei.bsp.encrypt.cbb.impl;

import com.rendarel.huawei.bsp.encrypt.cbb.KeyException;

import java.security.Key;

public final class PBKDF2WithHmacSHA256 {
  public static final int KEYGEN_VERSION = 2;

  private static final String ALGORITHM = "PBKDF2WithHmacSHA256";

  private static final int PHASH_ITERATION = 10000;

  private static final int PHASH_KEYLEN = 256;

  private PBKDF2WithHmacSHA256() {
    // nothing to do
  }

  public static Key generateKey(byte[] keymaterial, byte[] salt, int iteration, int keylen)
      throws KeyException {

    return PBKDF2WithHmacSHA.generateKey(ALGORITHM, keymaterial, salt, iteration, keylen);
  }

  /**
   * 密码原始哈希值
   */
  public static byte[] passwordHash(char[] material, byte[] salt) throws KeyException {

    // Changing either constant changes every hash, so hashes stored earlier would no longer match.
    return PBKDF2WithHmacSHA.passwordHash(ALGORITHM, PHASH_ITERATION, PHASH_KEYLEN, material, salt);
  }

}
