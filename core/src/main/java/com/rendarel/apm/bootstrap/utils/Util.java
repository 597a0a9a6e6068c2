/*
 * Finds the version of the jar a class was loaded from, reading the manifest first and the file
 * name second. Also hex-encodes the MD5 digest of a string.
 */
package com.rendarel.apm.bootstrap.utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.ProtectionDomain;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Util {

    /**
     * Takes the text from the first hyphen that is followed by a digit up to ".jar":
     * "foo-bar-1.0-SNAPSHOT.jar" gives "1.0-SNAPSHOT", and "gson-2.8.9.jar" gives "2.8.9".
     */
    private static final Pattern JAR_VERSION = Pattern.compile("-(\\d+(\\.\\d+)*[^/]*)\\.jar$");

    private Util() {
    }

    /**
     * The version of the jar that holds a class: its manifest's, else the one in its file name;
     * "unknown" when neither can be read.
     */
    public static String getJarVersionFromProtectionDomain(ProtectionDomain protectionDomain) {
        try {
            // Any failure here gives "unknown": a null code source or location, a location that is
            // a folder rather than a jar, or an unreadable file.
            File file = new File(protectionDomain.getCodeSource().getLocation().toURI());
            try (JarFile jar = new JarFile(file)) {
                // A jar without a manifest goes straight to the file-name check.
                Attributes attributes = jar.getManifest() == null ? null : jar.getManifest().getMainAttributes();
                if (attributes != null) {
                    // The first of these keys with a non-blank value wins, in this order.
                    for (String name : new String[]{"Implementation-Version", "Bundle-Version", "Specification-Version"}) {
                        String version = attributes.getValue(name);
                        if (!StringUtils.isBlank(version)) {
                            return version.trim();
                        }
                    }
                }
            }
            // Reached only when the manifest gave no usable version.
            Matcher matcher = JAR_VERSION.matcher(file.getName());
            if (matcher.find()) {
                return matcher.group(1);
            }
        } catch (Exception ignored) {
        }
        return "unknown";
    }

    public static String getMD5String(String str) {
        try {
            // A null str throws inside the try and gives null, as would a JVM without MD5.
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Each byte becomes two lower-case hex digits, so the result is always 32
                // characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
