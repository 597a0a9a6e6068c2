package apmtest;

import static org.junit.Assert.assertTrue;

import com.rendarel.apm.bootstrap.AttributeAccess;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * ServiceComb java-chassis (028): no service center runs here, so no instance registers; this shows the weaving of
 * the registration task that CSELoadListener names (service-registry 2.0.2, alone in a class loader of its own): its
 * fields reach CSEInterceptor, and its doRegister calls it (the agent's log says so).
 */
public class ServiceCombTest {

    @Test
    public void registerTaskIsWoven() throws Exception {
        ClassLoader loader = new URLClassLoader(new URL[] {new File("target/drivers/servicecomb/service-registry-2.0.2.jar").toURI().toURL()},
                ServiceCombTest.class.getClassLoader());
        String task = "org.apache.servicecomb.serviceregistry.task.MicroserviceInstanceRegisterTask";
        assertTrue(AttributeAccess.class.isAssignableFrom(Class.forName(task, false, loader)));
        String woven = "woven " + task.replace('.', '/') + ": 1 methods";
        long end = System.currentTimeMillis() + 10000;
        while (!new String(Files.readAllBytes(new File("target/apm/logs/apm.log").toPath()), StandardCharsets.UTF_8).contains(woven)) {
            assertTrue(woven, System.currentTimeMillis() < end);
            Thread.sleep(200);
        }
    }
}
