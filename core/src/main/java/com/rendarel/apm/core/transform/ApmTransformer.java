/*
 * Decides, for each class the JVM loads or retransforms, which interceptor hooks, attribute slot
 * and field accessor to weave, and hands them to ClassWeaver through a new javassist pool.
 * Listeners are registered first through the two addListener methods. transform then gathers hooks
 * from the named listeners stored under the class's internal name, and from every
 * NoneNamedListener whose matchClass accepts the class. retransformLoaded sends already-loaded
 * classes back through transform; there, the interfaces added by the load-time weave decide what
 * may still be added. Any failure is logged and the class keeps its bytes unchanged.
 */
package com.rendarel.apm.core.transform;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.NoneNamedListener;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.commons.ConditionOnVersion;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.utils.Util;
import com.rendarel.apm.core.PluginClassLoaders;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.LoaderClassPath;

import java.io.ByteArrayInputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The one transformer: weaves the classes that the listeners name, and those that a
 * NoneNamedListener picks as they load.
 */
public class ApmTransformer implements ClassFileTransformer {

    /**
     * Keyed by internal class name with slashes, as transform receives it; a listener naming
     * several classes appears under each of them.
     */
    private final Map<String, List<NamedListener>> namedListeners = new ConcurrentHashMap<String, List<NamedListener>>();

    /**
     * Asked about every class that passes the early checks in transform, in the order the
     * listeners were added.
     */
    private final List<NoneNamedListener> noneNamedListeners = new ArrayList<NoneNamedListener>();

    /**
     * Gives the loader an interceptor is resolved in, chosen per defining loader of the woven
     * class; boot interceptors do not use it.
     */
    private final PluginClassLoaders pluginLoaders;

    public ApmTransformer(PluginClassLoaders pluginLoaders) {
        this.pluginLoaders = pluginLoaders;
    }

    public void addListener(NamedListener listener) {
        for (String className : listener.getClasses()) {
            namedListeners.computeIfAbsent(className, k -> new ArrayList<NamedListener>()).add(listener);
        }
    }

    public void addListener(NoneNamedListener listener) {
        noneNamedListeners.add(listener);
    }

    /**
     * Weaves the named classes that were loaded before the transformer was added. The class file
     * of a loaded class can only change in its method bodies, so no attribute or field slot is
     * added to them.
     */
    public void retransformLoaded(Instrumentation inst) {
        for (Class<?> loaded : inst.getAllLoadedClasses()) {
            // Listener keys use slashes, so the dotted Class name is converted before the lookup;
            // classes the JVM reports as unmodifiable are left alone.
            if (namedListeners.containsKey(loaded.getName().replace('.', '/')) && inst.isModifiableClass(loaded)) {
                try {
                    // Runs transform again for this class with classBeingRedefined set; a failure
                    // for one class is logged and the loop goes on with the rest.
                    inst.retransformClasses(loaded);
                } catch (Throwable t) {
                    LogFactory.getLogger().log(Level.SEVERE, "retransform failed: " + loaded.getName(), t);
                }
            }
        }
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
            ProtectionDomain protectionDomain, byte[] classfileBuffer) {
        // Returning null tells the JVM to keep the class as it is, so classes without a name and
        // the agent's own classes are never woven.
        if (className == null || className.startsWith("com/rendarel/apm/")) {
            return null;
        }
        try {
            List<NamedListener> named = namedListeners.get(className);
            List<Hook> hooks = new ArrayList<Hook>();
            boolean attribute = false;
            List<String> fields = null;
            List<NamedListener> woven = new ArrayList<NamedListener>();
            if (named != null) {
                for (NamedListener listener : named) {
                    // A listener whose version condition fails adds nothing, not even its tag.
                    if (!versionMatches(listener, protectionDomain)) {
                        continue;
                    }
                    woven.add(listener);
                    attribute |= listener.hasAttribute();
                    List<String> listenerFields = listener.getFields();
                    // Only the first listener with a non-empty field list counts; later lists for
                    // the same class are ignored.
                    if (fields == null && listenerFields != null && !listenerFields.isEmpty()) {
                        fields = listenerFields;
                    }
                    for (TransformerMethod method : listener.getTransformerMethod()) {
                        hooks.add(Hook.of(method));
                    }
                }
            }
            for (NoneNamedListener listener : noneNamedListeners) {
                // A null result means no match; an empty list becomes a hook on every method,
                // because Hook.ofNames treats no names as all names.
                List<String> methods = listener.matchClass(className, classfileBuffer);
                if (methods != null) {
                    attribute |= listener.hasAttribute();
                    hooks.add(Hook.ofNames(listener.getInterceptor(), listener.appendBootstrapClassLoader(),
                            new HashSet<String>(methods)));
                }
            }
            // Nothing to weave, so the class file is never parsed.
            if (hooks.isEmpty() && !attribute && fields == null) {
                return null;
            }
            // A class being retransformed keeps the slots that it got when it was loaded, and no more.
            List<Class<?>> interfaces = classBeingRedefined == null ? null : Arrays.asList(classBeingRedefined.getInterfaces());
            // Retransformation may not add fields, methods or interfaces to a loaded class. So the
            // slot and the accessor are added again only when the class already implements the
            // matching interface from its first weave.
            boolean attributeAllowed = interfaces == null || interfaces.contains(TransformAccess.class);
            boolean fieldsAllowed = interfaces == null || interfaces.contains(AttributeAccess.class);
            byte[] bytes = weave(loader, className, classfileBuffer, hooks, attribute && attributeAllowed,
                    fieldsAllowed ? fields : null);
            // weave returns null for an interface, and then no tag is added.
            if (bytes != null) {
                // the tags of the libraries found in this JVM: those whose classes are woven
                for (NamedListener listener : woven) {
                    listener.addTag();
                }
            }
            return bytes;
        } catch (Throwable t) {
            LogFactory.getLogger().log(Level.SEVERE, "transform failed: " + className, t);
            return null;
        }
    }

    private byte[] weave(ClassLoader loader, String className, byte[] classfileBuffer, List<Hook> hooks,
            boolean attribute, List<String> fields) throws Exception {
        // The pool holds the system path and, in front of it, the defining loader's path, so types
        // the class refers to resolve as its loader sees them; a null loader is the bootstrap
        // loader, which leaves only the system path.
        ClassPool pool = new ClassPool(true);
        if (loader != null) {
            pool.insertClassPath(new LoaderClassPath(loader));
        }
        // Parsed from the buffer rather than looked up by name, so the bytes the JVM handed over
        // are the ones woven.
        CtClass ctClass = pool.makeClass(new ByteArrayInputStream(classfileBuffer), false);
        if (ctClass.isInterface()) {
            return null;
        }
        ClassWeaver weaver = new ClassWeaver(ctClass, className);
        int woven = 0;
        for (Hook hook : hooks) {
            // Boot interceptors are registered with a null loader, the others with the plugin
            // loader for this class's loader.
            woven += weaver.weave(hook, hook.bootInterceptor ? null : pluginLoaders.forLoader(loader));
        }
        // after the hooks: a hook of every method (Jedis's) leaves the accessors that the agent adds alone
        if (attribute) {
            weaver.addAttribute();
        }
        if (fields != null) {
            weaver.addFields(fields);
        }
        LogFactory.getLogger().log(Level.INFO, "woven " + className + ": " + woven + " methods");
        byte[] bytes = ctClass.toBytecode();
        // Removes the class from the pool once its bytes are taken.
        ctClass.detach();
        return bytes;
    }

    /**
     * A listener marked with ConditionOnVersion applies only when the version of the jar that holds
     * the class matches one of its patterns.
     */
    static boolean versionMatches(Object listener, ProtectionDomain protectionDomain) {
        // The annotation is read from the listener's own class; a listener without it always
        // applies.
        ConditionOnVersion condition = listener.getClass().getAnnotation(ConditionOnVersion.class);
        if (condition == null) {
            return true;
        }
        // Without a protection domain the version compared is "unknown".
        String version = protectionDomain == null ? "unknown" : Util.getJarVersionFromProtectionDomain(protectionDomain);
        for (String pattern : condition.versions()) {
            if (versionMatches(pattern, version)) {
                return true;
            }
        }
        return false;
    }

    static boolean versionMatches(String pattern, String version) {
        // Dots become literal dots and each x a run of digits, and any tail that starts with a dot
        // or dash is allowed: pattern "2.x" gives "2\.\d+", which matches "2.9" and "2.9.1-RC" but
        // not "3.0" or "2".
        String regex = pattern.trim().replace(".", "\\.").replace("x", "\\d+");
        return version.matches(regex + "([.\\-].*)?");
    }
}
