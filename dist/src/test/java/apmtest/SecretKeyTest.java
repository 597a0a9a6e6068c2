package apmtest;

import static org.junit.Assert.assertEquals;

import com.rendarel.apm.bootstrap.config.AgentConfigManager;

import org.junit.Test;

/**
 * The agent of this JVM started with the encrypted secret key of its apm.config.
 */
public class SecretKeyTest {

    @Test
    public void encryptedSecretKeyIsDecryptedAtStart() {
        // The expected value is the plain text of the encrypted key in this JVM's apm.config.
        assertEquals("test-secret-key", AgentConfigManager.getMasterAuthSk());
    }
}
