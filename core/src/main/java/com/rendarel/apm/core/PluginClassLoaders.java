package com.rendarel.apm.core;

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

    private final Map<ClassLoader, ClassLoader> loaders = new WeakHashMap<ClassLoader, ClassLoader>();

    private ClassLoader bootChild;

    public PluginClassLoaders(URL[] pluginJars) {
        this.pluginJars = pluginJars;
    }

    public synchronized ClassLoader forLoader(ClassLoader parent) {
        if (parent == null) {
            if (bootChild == null) {
                bootChild = new URLClassLoader(pluginJars, null);
            }
            return bootChild;
        }
        ClassLoader loader = loaders.get(parent);
        if (loader == null) {
            loader = new URLClassLoader(pluginJars, parent);
            loaders.put(parent, loader);
        }
        return loader;
    }
}
