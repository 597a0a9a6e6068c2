/*
 * Derives keys and password hashes with PBKDF2 through the JCE SecretKeyFactory, where the
 * caller's algorithm name picks the HMAC variant. Both methods build a PBEKeySpec, run the
 * factory, clear the spec's password and take the derived bytes. generateKey wraps those bytes as
 * an AES key, while passwordHash returns them raw. Checked JCE failures are rethrown as
 * KeyException without their cause.
 */
package com.rendarel.huawei.bsp.encrypt.cbb.impl;

import com.rendarel.huawei.bsp.encrypt.cbb.CipherUtil;
import com.rendarel.huawei.bsp.encrypt.cbb.KeyException;

import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class PBKDF2WithHmacSHA {
  public static final int KEYGEN_ITERATION = 10000;

  public static final int KEYGEN_SALTLEN = 32;

  public static final int KEYGEN_KEYLEN = 256;

  private PBKDF2WithHmacSHA() {
    // nothing to do
  }

  /**
   * keylen is in bits. keymaterial is first turned into the char password by
   * CipherUtil.encodeEncryptedText.
   */
  public static Key generateKey(String alg, byte[] keymaterial, byte[] salt, int iteration,
      int keylen) throws KeyException {

    try {
      char[] material = CipherUtil.encodeEncryptedText(keymaterial);

      // string generate key
      PBEKeySpec keySpec = new PBEKeySpec(material, salt, iteration, keylen);
      // A null salt, an empty salt, or a non-positive iteration or keylen makes PBEKeySpec throw
      // an unchecked exception, which is not caught here.
      SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(alg);
      SecretKey seckey = secretKeyFactory.generateSecret(keySpec);

      // clear pbe spec
      keySpec.clearPassword();

      byte[] seckeyByte = null;
      synchronized (seckey) {
        seckeyByte = seckey.getEncoded();
      }
      // The AES label only tags the bytes; the key is keylen/8 bytes long, so a keylen of 256
      // gives a 32-byte key.
      return new SecretKeySpec(seckeyByte, "AES");
    } catch (NoSuchAlgorithmException nsae) {
      throw new KeyException("no key generate algorithm.");
    } catch (InvalidKeySpecException e) {
      throw new KeyException("no pbkdf2 key spec.");
    }
  }

  /**
   * 密码原始哈希值
   */
  public static byte[] passwordHash(String alg, int iteration, int keylen, char[] material,
      byte[] salt) throws KeyException {

    try {
      // string generate key
      PBEKeySpec keySpec = new PBEKeySpec(material, salt, iteration, keylen);
      SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(alg);
      SecretKey seckey = secretKeyFactory.generateSecret(keySpec);

      byte[] seckeyByte = null;
      synchronized (seckey) {
        seckeyByte = seckey.getEncoded();
      }

      // clear pbe spec
      keySpec.clearPassword();

      return seckeyByte;
    } catch (NoSuchAlgorithmException nsae) {
      throw new KeyException("no hash algorithm.");
    } catch (InvalidKeySpecException e) {
      throw new KeyException("no pbkdf2 key spec.");
    }
  }

}
