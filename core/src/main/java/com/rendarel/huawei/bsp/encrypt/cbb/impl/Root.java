package com.rendarel.huawei.bsp.encrypt.cbb.impl;

public class Root {

  // root key material placeholder (512 bytes)
  private static final byte[] ROOT = new byte[512];

  // XORs the root material with the given mask, byte by byte
  public static byte[] root(final byte[] mask) {
    // mask needs at least 512 bytes or indexing throws; extra bytes are ignored.
    byte[] result = new byte[ROOT.length];
    for (int i = 0; i < ROOT.length; ++i) {
      result[i] = (byte) (ROOT[i] ^ mask[i]);
    }
    return result;
  }

}
