package com.rendarel.apm.bootstrap.plugin.listener;

import com.rendarel.apm.bootstrap.NoneNamedListener;
import com.rendarel.apm.bootstrap.plugin.interceptor.RunnableInterceptor;

import javassist.bytecode.ClassFile;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Gives the application's classes that implement Runnable themselves a TransformAccess slot, where
 * AsyncInterceptor leaves the trace context, and RunnableInterceptor on run(), which takes it up.
 */
public class RunnableListener implements NoneNamedListener {

    /**
     * Class names arrive here in internal slash form, so these prefixes keep JDK classes and the
     * agent's own classes from ever being hooked.
     */
    private static final String[] SKIPPED = {"java/", "javax/", "jdk/", "sun/", "com/sun/", "com/rendarel/apm/"};

    @Override
    public void init() {
    }

    @Override
    public List<String> matchClass(String className, byte[] classfileBuffer) {
        // Returning null means the class is left untransformed.
        if (className == null || classfileBuffer == null) {
            return null;
        }
        for (String prefix : SKIPPED) {
            if (className.startsWith(prefix)) {
                return null;
            }
        }
        try {
            // Only the class's own header is read, so a class that gets Runnable through a
            // superclass or a subinterface does not match.
            ClassFile classFile = new ClassFile(new DataInputStream(new ByteArrayInputStream(classfileBuffer)));
            // Interfaces are skipped because they have no run() body to hook.
            if (!classFile.isInterface() && Arrays.asList(classFile.getInterfaces()).contains("java.lang.Runnable")) {
                return Collections.singletonList("run");
            }
        } catch (Exception e) {
            // not a class file that javassist reads: left alone
        }
        return null;
    }

    @Override
    public String getInterceptor() {
        return RunnableInterceptor.class.getName();
    }

    @Override
    public boolean hasAttribute() {
        return true;
    }

    @Override
    public boolean appendBootstrapClassLoader() {
        return true;
    }
}
