package apmtest;

import org.junit.Test;

/**
 * Alibaba Dubbo 2.6 (MonitorFilter, plugins-dubbo2): provider and consumer rows and linked spans.
 */
public class Dubbo2Test {

    @Test
    public void callIsTracedOnBothSides() throws Exception {
        // true: with Alibaba Dubbo, the provider's thread pool also gets a threadPool row, keyed
        // by the port.
        DubboJob.check("dubbo2", "com.alibaba.dubbo.config", true);
    }
}
