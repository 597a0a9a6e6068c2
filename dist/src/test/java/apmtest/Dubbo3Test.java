package apmtest;

import org.junit.Test;

/**
 * Apache Dubbo 3.1 (the invokers, plugins-dubbo3): provider and consumer rows and linked spans.
 */
public class Dubbo3Test {

    @Test
    public void callIsTracedOnBothSides() throws Exception {
        // false: no threadPool row is asked for here; this line's config classes live under
        // org.apache.dubbo.
        DubboJob.check("dubbo3", "org.apache.dubbo.config", false);
    }
}
