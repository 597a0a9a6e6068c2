package com.rendarel.apm.core;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * One loader of the plug-in jars for each loader of an instrumented class, with that loader as
 * its parent, so that interceptors see the library that the application loaded.
 */
public class PluginClassLoaders {

    private final URL[] pluginJars;

    /**
     * Weak keys let an application loader be collected. The value is weak too, because a strong
     * one would hold its parent and keep the key alive.
     */
    private final Map<ClassLoader, WeakReference<ClassLoader>> loaders = new WeakHashMap<ClassLoader, WeakReference<ClassLoader>>();

    private ClassLoader bootChild;

    public PluginClassLoaders(URL[] pluginJars) {
        this.pluginJars = pluginJars;
    }

    /**
     * Synchronized so that each parent has at most one live plug-in loader at a time.
     */
    public synchronized ClassLoader forLoader(ClassLoader parent) {
        if (parent == null) {
            // A null parent stands for the boot loader. Its classes share one plug-in loader that
            // delegates only to bootstrap classes.
            if (bootChild == null) {
                bootChild = new URLClassLoader(pluginJars, null);
            }
            return bootChild;
        }
        WeakReference<ClassLoader> ref = loaders.get(parent);
        ClassLoader loader = ref == null ? null : ref.get();
        // A missing or cleared entry gets a fresh loader.
        if (loader == null) {
            loader = new URLClassLoader(pluginJars, parent);
            loaders.put(parent, new WeakReference<ClassLoader>(loader));
        }
        return loader;
    }
}
