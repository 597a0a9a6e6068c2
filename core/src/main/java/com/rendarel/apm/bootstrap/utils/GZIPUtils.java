/*
 * Inflates gzip data in memory, and returns the input unchanged when it cannot, so callers can
 * pass bytes that may or may not be compressed.
 */
package com.rendarel.apm.bootstrap.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

public final class GZIPUtils {

    private GZIPUtils() {
    }

    /**
     * @return the gunzipped bytes, or the input when it is not gzip data
     */
    public static byte[] uncompress(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return bytes;
        }
        // The GZIPInputStream constructor reads the header, so input that is not gzip throws here
        // and ends in the catch.
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            // Truncated or corrupt data also gives back the original bytes.
            return bytes;
        }
    }
}
