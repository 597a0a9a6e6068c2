package com.rendarel.apm.bootstrap.plugin.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.plugin.interceptor.ThreadInterceptor;
import com.rendarel.apm.bootstrap.plugin.interceptor.ThreadRunInterceptor;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Hands the trace from the thread that makes a Thread to the thread's run(). ThreadInterceptor
 * takes args[2] as the name, so it hooks the set-up that every Thread constructor ends in: the
 * private six-argument constructor (Java 17), or the private init of the same arguments on older
 * JDKs such as 8. Java 21 sets threads up another way, which is not hooked.
 */
public class ThreadListener extends NamedListener {

    /**
     * The order must match the set-up's parameter list; the String at index 2 is the thread name
     * that ThreadInterceptor reads.
     */
    private static final List<String> SETUP = Arrays.asList("java.lang.ThreadGroup", "java.lang.Runnable",
            "java.lang.String", "long", "java.security.AccessControlContext", "boolean");

    @Override
    public Set<String> getClasses() {
        return Collections.singleton("java/lang/Thread");
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        String thread = ThreadInterceptor.class.getName();
        // The constructor and init entries share one signature and one interceptor; each JDK has
        // only one of the two. run() is the no-argument overload.
        return Arrays.asList(new TransformerMethod("constructor", SETUP, thread, true),
                new TransformerMethod("init", SETUP, thread),
                new TransformerMethod("run", Collections.<String>emptyList(), ThreadRunInterceptor.class.getName()));
    }
}
