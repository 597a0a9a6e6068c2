package com.rendarel.apm.bootstrap;

import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The one class that woven code calls, by the id that the weaver registered. It sits in this
 * package because containers delegate com.rendarel.apm.bootstrap to the boot class path. Each
 * interceptor class is made once per loader, on its first call, and nothing it throws reaches the
 * application.
 */
public final class InterceptorDispatcher {

    /**
     * Stands in as the map key for the boot class path, since ConcurrentHashMap rejects null keys.
     */
    private static final Object BOOT = new Object();

    /**
     * Ids are indexes into this list. Entries are never removed, so an id stays valid, and
     * copy-on-write lets the calls read the list without locking.
     */
    private static final List<Binding> BINDINGS = new CopyOnWriteArrayList<Binding>();

    private static final Map<Object, Map<String, Interceptor>> INSTANCES =
            new ConcurrentHashMap<Object, Map<String, Interceptor>>();

    private InterceptorDispatcher() {
    }

    /**
     * @param loader the loader of the interceptor class, null for the boot class path
     * @return the id that woven code passes back
     */
    public static synchronized int register(ClassLoader loader, String interceptorName) {
        BINDINGS.add(new Binding(loader, interceptorName));
        return BINDINGS.size() - 1;
    }

    public static Object[] onStart(int id, Object target, Object[] args, String className, String methodName) {
        try {
            // An unknown id throws here and, like any interceptor failure, ends in null.
            Interceptor interceptor = BINDINGS.get(id).get();
            return interceptor == null ? null : interceptor.onStart(target, args, className, methodName);
        } catch (Throwable t) {
            LogFactory.getLogger().log(Level.SEVERE, "interceptor onStart failed: " + className + "." + methodName, t);
            return null;
        }
    }

    public static void onError(int id, Object target, Object[] args, Throwable error, String className,
            String methodName) {
        try {
            Interceptor interceptor = BINDINGS.get(id).get();
            if (interceptor != null) {
                interceptor.onError(target, args, error, className, methodName);
            }
        } catch (Throwable t) {
            LogFactory.getLogger().log(Level.SEVERE, "interceptor onError failed: " + className + "." + methodName, t);
        }
    }

    public static void onFinally(int id, Object target, Object[] args, Object result, String className,
            String methodName) {
        try {
            Interceptor interceptor = BINDINGS.get(id).get();
            if (interceptor != null) {
                interceptor.onFinally(target, args, result, className, methodName);
            }
        } catch (Throwable t) {
            LogFactory.getLogger().log(Level.SEVERE, "interceptor onFinally failed: " + className + "." + methodName, t);
        }
    }

    /**
     * Reads a field that woven code cannot reach directly (private in a superclass); null when it
     * cannot be read.
     */
    public static Object readField(Object target, String name) {
        // target must not be null, because the NullPointerException from getClass() is outside the
        // try. The search goes from the runtime class upward, so a subclass field hides a
        // superclass field of the same name.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                // Any failure other than a missing field, such as a module refusing access, gives
                // null without checking superclasses.
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                continue;
            } catch (Throwable t) {
                return null;
            }
        }
        return null;
    }

    private static final class Binding {

        private final ClassLoader loader;

        private final String name;

        /**
         * Set even when creation fails, so a failed interceptor is not retried and get() keeps
         * returning null.
         */
        private volatile boolean resolved;

        private volatile Interceptor interceptor;

        Binding(ClassLoader loader, String name) {
            this.loader = loader;
            this.name = name;
        }

        Interceptor get() {
            if (!resolved) {
                Map<String, Interceptor> instances = INSTANCES.computeIfAbsent(loader == null ? BOOT : loader,
                        k -> new ConcurrentHashMap<String, Interceptor>());
                // Threads that pass the resolved check together meet here, so each loader and name
                // gets one instance.
                synchronized (instances) {
                    interceptor = instances.get(name);
                    if (interceptor == null) {
                        try {
                            // Initializes the class through the given loader, or the boot loader
                            // when it is null. The class needs an accessible no-argument
                            // constructor.
                            interceptor = (Interceptor) Class.forName(name, true, loader)
                                    .getDeclaredConstructor().newInstance();
                            instances.put(name, interceptor);
                        } catch (Throwable t) {
                            LogFactory.getLogger().log(Level.SEVERE, "interceptor not created: " + name, t);
                        }
                    }
                }
                // Written after interceptor, so a thread that sees resolved as true also sees the
                // interceptor.
                resolved = true;
            }
            return interceptor;
        }
    }
}
