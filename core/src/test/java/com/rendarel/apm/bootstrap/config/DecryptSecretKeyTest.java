/*
 * Builds a config directory in a temp folder and generates a class with Javassist, packed into an
 * ext jar. It then initializes AgentConfigManager from that directory and checks the master auth
 * secret it ends up with.
 */
package com.rendarel.apm.bootstrap.config;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtNewMethod;
import org.junit.Test;

/**
 * The secret key of apm.config goes through the decrypt method of an ext jar, then through the AES
 * decryption of an "E(...)" value with .apmk and .apmi.
 */
public class DecryptSecretKeyTest {

    @Test
    public void extDecryptThenEncryptedValue() throws Exception {
        File dir = Files.createTempDirectory("apm-config").toFile();
        // secret.key carries one extra leading character before E(...); decrypt.className and
        // decrypt.methodName name the generated class and its method that strips it.
        write(new File(dir, "apm.config"), "master.address=http://127.0.0.1:18081\n"
                + "secret.key=XE(xMfFyuKlnwKQ1976MLewNA==)\n"
                + "decrypt.className=ext.Unwrap\ndecrypt.methodName=unwrap\n");
        // .apmk and .apmi each hold one line of Base64 text.
        write(new File(dir, ".apmk"), "MDEyMzQ1Njc4OWFiY2RlZg==\n");
        write(new File(dir, ".apmi"), "ZmVkY2JhOTg3NjU0MzIxMA==\n");
        CtClass unwrap = ClassPool.getDefault().makeClass("ext.Unwrap");
        // unwrap("XE(...)") returns "E(...)" by dropping the first character.
        unwrap.addMethod(CtNewMethod.make("public static String unwrap(String s) { return s.substring(1); }", unwrap));
        new File(dir, "ext").mkdir();
        // The entry path ext/Unwrap.class follows the class's package, so a class loader over the
        // jar can find ext.Unwrap.
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(dir, "ext/unwrap.jar")))) {
            jar.putNextEntry(new JarEntry("ext/Unwrap.class"));
            jar.write(unwrap.toBytecode());
        }
        AgentConfigManager.init(dir.getPath());
        assertEquals("test-secret-key", AgentConfigManager.getMasterAuthSk());
    }

    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
