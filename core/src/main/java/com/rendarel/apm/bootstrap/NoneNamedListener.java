package com.rendarel.apm.bootstrap;

import java.util.List;

/**
 * Chooses the classes to instrument by looking at each class as it is loaded.
 */
public interface NoneNamedListener {

    void init();

    /**
     * @return null to leave the class alone, an empty list for every method, else the method names
     */
    List<String> matchClass(String className, byte[] classfileBuffer);

    /**
     * The class name of the interceptor applied to the methods that matchClass selects.
     */
    String getInterceptor();

    /**
     * True adds the TransformAccess slot to each matched class, as for NamedListener.
     */
    boolean hasAttribute();

    /**
     * True when the interceptor is an agent class on the boot class path.
     */
    boolean appendBootstrapClassLoader();
}
