/*
 * Tells the agent how to weave WeaveTarget: which methods to hook, each by name, parameter types
 * and interceptor class, which fields its AttributeAccess returns, and that it has an attribute.
 * WeavingTest checks each of these rules on WeaveTarget.
 */
package apmtest;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Registered through the test class path's META-INF/services, as a plug-in's listener is.
 */
public class WeaveListener extends NamedListener {

    static final String RECORDING = "apmtest.RecordingInterceptor";

    @Override
    public Set<String> getClasses() {
        return Collections.singleton("apmtest/WeaveTarget");
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> methods = new ArrayList<TransformerMethod>();
        // The interceptor name carries trailing spaces, yet WeavingTest still sees greet's start
        // and finally callbacks.
        methods.add(new TransformerMethod("greet", Arrays.asList("java.lang.String", "int"), RECORDING + "   "));
        methods.add(new TransformerMethod("fail", Arrays.asList("java.lang.String"), RECORDING));
        methods.add(new TransformerMethod("twice", Arrays.asList("long"), RECORDING));
        // A null parameter list hooks every overload, while the empty list below hooks only the
        // overload without parameters.
        methods.add(new TransformerMethod("overloaded", null, RECORDING));
        methods.add(new TransformerMethod("noArg", Collections.<String>emptyList(), RECORDING));
        // Array parameters are given here in descriptor form and below in source form; both select
        // their method.
        methods.add(new TransformerMethod("strings", Arrays.asList("[Ljava.lang.String;"), RECORDING));
        methods.add(new TransformerMethod("bytes", Arrays.asList("byte[]"), RECORDING));
        methods.add(new TransformerMethod("constructor", Arrays.asList("java.lang.String"), RECORDING, true));
        methods.add(new TransformerMethod("safe", null, "apmtest.ThrowingInterceptor"));
        return methods;
    }

    @Override
    public List<String> getFields() {
        // Returned in this order by getLopsFileds as {"n", null, "base"}: missing names no field
        // and gives null, and baseSecret is private in WeaveTargetBase.
        return Arrays.asList("name", "missing", "baseSecret");
    }

    @Override
    public boolean hasAttribute() {
        return true;
    }
}
