/*
 * Names WeaveEverything for the form of TransformerMethod that has no method name and a set of
 * excluded names; WeavingTest expects only first and second to reach the recording interceptor.
 */
package apmtest;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public class WeaveEverythingListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        return Collections.singleton("apmtest/WeaveEverything");
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        return Collections.singletonList(new TransformerMethod(null, WeaveListener.RECORDING,
                Collections.singleton("excluded"), true));
    }
}
