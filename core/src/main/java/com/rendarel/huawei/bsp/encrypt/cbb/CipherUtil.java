package com.rendarel.huawei.bsp.encrypt.cbb;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

/**
 * Text forms of cipher and plain data: cipher bytes as Base64 text, plain text as the Base64 of
 * its UTF-8 bytes.
 */
public final class CipherUtil {

    private CipherUtil() {
    }

    public static char[] encodeEncryptedText(byte[] encrypted) {
        // Null stays null rather than throwing.
        return encrypted == null ? null : Base64.getEncoder().encodeToString(encrypted).toCharArray();
    }

    public static byte[] decodeEncryptedText(char[] text) {
        // Null text throws NullPointerException; text that is not Base64 throws
        // IllegalArgumentException.
        return Base64.getDecoder().decode(new String(text));
    }

    /**
     * @return the Base64, without padding, of the text's UTF-8 bytes
     */
    public static byte[] encodeNoPadding(char[] plain) {
        ByteBuffer utf8 = StandardCharsets.UTF_8.encode(CharBuffer.wrap(plain));
        // The encoder's backing array can be longer than the bytes it holds; only the first
        // limit() bytes are encoded.
        return Base64.getEncoder().withoutPadding().encode(Arrays.copyOf(utf8.array(), utf8.limit()));
    }

    /**
     * @return the text whose UTF-8 bytes the Base64 bytes hold
     */
    public static char[] decodePlainText(byte[] base64) {
        CharBuffer chars = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(Base64.getDecoder().decode(base64)));
        // Only the first limit() chars are the decoded text.
        return Arrays.copyOf(chars.array(), chars.limit());
    }
}
