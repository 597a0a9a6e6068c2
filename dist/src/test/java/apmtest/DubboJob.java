package apmtest;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

/**
 * A Dubbo provider and a consumer of it in the tests' JVM, on loopback, the consumer calling the
 * provider's URL directly (no registry); the line's jars (target/drivers/&lt;folder&gt;, see pom.xml)
 * are in a class loader of their own, and its config API (the same in both lines, in package
 * config) is called by reflection. A call inside a trace must give the consumer's and the
 * provider's rows and spans, the provider's continuing the consumer's trace.
 */
final class DubboJob {

    private DubboJob() {
    }

    /**
     * @param threadPools whether the provider's thread pool reaches its collector too (Alibaba Dubbo's servers)
     */
    static void check(String folder, String config, boolean threadPools) throws Exception {
        List<URL> jars = new ArrayList<URL>();
        // target/drivers/<folder> must exist and hold the line's jars; listFiles returns null for
        // a missing directory and the loop then throws.
        for (File jar : new File("target/drivers", folder).listFiles()) {
            jars.add(jar.toURI().toURL());
        }
        // Also on this loader's path so that Greeter can be defined here, beside Dubbo, rather
        // than in the tests' loader.
        jars.add(new File("target/test-classes").toURI().toURL());
        // the service interface as well: Dubbo's proxies of it are made in its loader, which must see Dubbo; not the
        // plug-ins of the tests' class path, which an application does not have: the agent's loader of them, a child
        // of this one, loads them, and they see Dubbo
        ClassLoader loader = new URLClassLoader(jars.toArray(new URL[0]), DubboJob.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (name.startsWith("com.rendarel.apm.plugin.")) {
                    throw new ClassNotFoundException(name);
                }
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    // Child-first for Greeter only, everything else parent-first. The Greeter made
                    // here is a different Class from Greeter.class, so the checks below compare
                    // names.
                    return loaded != null ? loaded : name.equals(Greeter.class.getName()) ? findClass(name) : super.loadClass(name, resolve);
                }
            }
        };
        // Every call on the service goes through this Class by reflection; Greeter.class would not
        // match Dubbo's proxies.
        Class<?> greeter = loader.loadClass(Greeter.class.getName());
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        // Lookups made through the context loader during export and get must find the line's jars.
        // The previous loader is restored in the finally.
        thread.setContextClassLoader(loader);
        try (ClientJobs jobs = new ClientJobs(); ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The socket only finds a free loopback port. It is closed at once so that the
            // provider can bind that port; the try's second close does nothing.
            int port = socket.getLocalPort();
            socket.close();
            Object application = make(loader, config + ".ApplicationConfig", "apmtest-" + folder);
            // No QoS server is started beside the provider.
            call(application, "setQosEnable", Boolean.FALSE);
            Object protocol = make(loader, config + ".ProtocolConfig", "dubbo", port);
            call(protocol, "setHost", "127.0.0.1");
            Object service = make(loader, config + ".ServiceConfig");
            call(service, "setApplication", application);
            // "N/A" means no registry; the consumer reaches the provider through the URL set
            // below.
            call(service, "setRegistry", make(loader, config + ".RegistryConfig", "N/A"));
            call(service, "setProtocol", protocol);
            call(service, "setInterface", greeter);
            // One handler serves every method, so greet and greetUntraced both answer "hello " +
            // their first argument.
            call(service, "setRef", Proxy.newProxyInstance(loader, new Class<?>[] {greeter}, (proxy, method, args) -> "hello " + args[0]));
            call(service, "export");
            Object reference = make(loader, config + ".ReferenceConfig");
            call(reference, "setApplication", application);
            call(reference, "setInterface", greeter);
            call(reference, "setUrl", "dubbo://127.0.0.1:" + port);
            Object client = call(reference, "get");
            String traceId = ClientJobs.traced(() -> assertReply(greeter.getMethod("greet", String.class).invoke(client, "apm")));

            JsonObject consumer = jobs.event(traceId, "DUBBO_CONSUMER");
            JsonObject provider = jobs.event(traceId, "DUBBO_PROVIDER");
            // The provider's span continues the consumer's trace: the consumer's nextSpanId is the
            // provider's spanId.
            assertEquals(consumer.toString(), consumer.get("nextSpanId").getAsString(), provider.get("spanId").getAsString());
            for (String collector : new String[] {"DubboConsumer", "DubboProvider"}) {
                // One invocation row per side for greet, named by the interface, and one success
                // result code row.
                JsonObject row = jobs.row(collector, "invocation", "method", "greet");
                assertEquals(row.toString(), Greeter.class.getName(), row.get("serviceUniqueName").getAsString());
                assertEquals(row.toString(), 1, row.get("invokeCount").getAsInt());
                jobs.row(collector, "resultCode", "code", "success");
            }
            if (threadPools) {
                jobs.row("DubboProvider", "threadPool", "poolId", String.valueOf(port));
            }
            // a consumer called outside any trace is counted all the same
            assertReply(greeter.getMethod("greetUntraced", String.class).invoke(client, "apm"));
            // The untraced call has its own row, counted once, apart from greet's.
            JsonObject untraced = jobs.row("DubboConsumer", "invocation", "method", "greetUntraced");
            assertEquals(untraced.toString(), 1, untraced.get("invokeCount").getAsInt());
        } finally {
            thread.setContextClassLoader(previous);
        }
    }

    private static Object assertReply(Object reply) {
        assertEquals("hello apm", reply);
        return reply;
    }

    /**
     * Returns the first public constructor that accepts the arguments, as fits decides. The order
     * of getConstructors is unspecified, so overloads that both fit may pick either.
     */
    private static Object make(ClassLoader loader, String className, Object... args) throws Exception {
        for (Constructor<?> constructor : loader.loadClass(className).getConstructors()) {
            if (fits(constructor.getParameterTypes(), args)) {
                return constructor.newInstance(args);
            }
        }
        throw new NoSuchMethodException(className);
    }

    /**
     * Only public methods, the first name and argument match winning. Throws NoSuchMethodException
     * when none fits.
     */
    private static Object call(Object target, String name, Object... args) throws Exception {
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name) && fits(method.getParameterTypes(), args)) {
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static boolean fits(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            // Arguments arrive boxed, so int parameters match Integer. Other primitive parameters
            // never match, and neither does a null argument, since isInstance(null) is false.
            Class<?> type = types[i] == int.class ? Integer.class : types[i];
            if (!type.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }
}
