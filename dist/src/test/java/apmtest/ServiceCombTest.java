package apmtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.rendarel.apm.bootstrap.AttributeAccess;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * ServiceComb java-chassis (the cse plug-in).
 */
public class ServiceCombTest {

    /**
     * No service center runs here, so no instance registers with one; this shows the weaving of the registration task
     * that CSELoadListener names (service-registry 2.0.2, alone in a class loader of its own): its fields reach
     * CSEInterceptor, and its doRegister calls it (the agent's log says so).
     */
    @Test
    public void registerTaskIsWoven() throws Exception {
        // The parent is the test class loader, so AttributeAccess resolves to the same class in
        // both and isAssignableFrom can hold.
        ClassLoader loader = new URLClassLoader(new URL[] {new File("target/drivers/servicecomb/service-registry-2.0.2.jar").toURI().toURL()},
                ServiceCombTest.class.getClassLoader());
        String task = "org.apache.servicecomb.serviceregistry.task.MicroserviceInstanceRegisterTask";
        // Loading without initialising is enough for the weaving to show.
        assertTrue(AttributeAccess.class.isAssignableFrom(Class.forName(task, false, loader)));
        // This is the line the agent logs once it has woven the task's one method.
        String woven = "woven " + task.replace('.', '/') + ": 1 methods";
        // The log may be written after the class loads, so poll it every 200 ms for up to 10 s.
        long end = System.currentTimeMillis() + 10000;
        while (!new String(Files.readAllBytes(new File("target/apm/logs/apm.log").toPath()), StandardCharsets.UTF_8).contains(woven)) {
            assertTrue(woven, System.currentTimeMillis() < end);
            Thread.sleep(200);
        }
    }

    /**
     * The microservice of servers/servicecomb (java-chassis 2.8.3 with its libraries, in a class loader of its own
     * under the platform's, as they clash with the tests') calls itself over highway on loopback, its instance in
     * the local registry: the consumer's and the provider's rows, and the provider's span continuing the consumer's.
     */
    @Test
    public void callIsTracedOnBothSides() throws Exception {
        List<URL> jars = new ArrayList<URL>();
        jars.add(new File("../servers/servicecomb/target/classes").toURI().toURL());
        for (File jar : new File("../servers/servicecomb/target/lib").listFiles()) {
            jars.add(jar.toURI().toURL());
        }
        // The parent is the platform loader, so none of the test class path's libraries are
        // visible to the microservice.
        ClassLoader loader = new URLClassLoader(jars.toArray(new URL[0]), ClassLoader.getSystemClassLoader().getParent());
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        // ServiceComb looks up its resources through the context loader. The previous loader is
        // put back in finally.
        thread.setContextClassLoader(loader);
        System.setProperty("servicecomb.highway.address", "127.0.0.1:" + ClientJobs.freePort());
        try (ClientJobs jobs = new ClientJobs()) {
            // This starts the microservice.
            loader.loadClass("org.apache.servicecomb.foundation.common.utils.BeanUtils").getMethod("init").invoke(null);
            Class<?> greeter = loader.loadClass("apmtest.servicecomb.Greeter");
            Object client = loader.loadClass("org.apache.servicecomb.provider.pojo.Invoker").getMethod("createProxy", String.class, String.class, Class.class)
                    .invoke(null, "apmtest-servicecomb", "greeter", greeter);
            Method greet = greeter.getMethod("greet", String.class);
            String traceId = ClientJobs.traced(() -> {
                assertEquals("hello apm", greet.invoke(client, "apm"));
                return null;
            });

            JsonObject consumer = jobs.event(traceId, "CSE_CONSUMER");
            JsonObject provider = jobs.event(traceId, "CSE_PROVIDER");
            // The provider's span id must be the consumer's nextSpanId, which is what makes it
            // continue the consumer's span.
            assertEquals(consumer.toString(), consumer.get("nextSpanId").getAsString(), provider.get("spanId").getAsString());
            for (String collector : new String[] {"CSEConsumer", "CSEProvider"}) {
                JsonObject row = jobs.row(collector, "detail", "qualifiedName", "apmtest-servicecomb.greeter.greet");
                assertEquals(row.toString(), "POST", row.get("method").getAsString());
                assertEquals(row.toString(), 1, row.get("invokeCount").getAsInt());
            }
        } finally {
            // The engine is destroyed whether the call passed or failed, so its threads and port
            // are released.
            Object engine = loader.loadClass("org.apache.servicecomb.core.SCBEngine").getMethod("getInstance").invoke(null);
            engine.getClass().getMethod("destroy").invoke(engine);
            thread.setContextClassLoader(previous);
        }
    }
}
