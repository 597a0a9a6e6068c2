/*
 * Matches loading classes by user patterns rather than by fixed names. matchClass compares each
 * class against the method patterns of the consumer aggregator in KafkaConsumerCollector and
 * returns the methods to instrument. getInterceptor sends those methods to
 * KafkaConsumerInvokeInterceptor, the interceptor the Spring listener adapter also uses.
 */
package com.rendarel.apm.plugin.kafka;

import com.rendarel.apm.bootstrap.NoneNamedListener;
import com.rendarel.apm.bootstrap.plugin.kafka.collector.KafkaConsumerCollector;
import com.rendarel.apm.bootstrap.plugin.kafka.collector.aggregator.ConsumerMethodAggregator;
import com.rendarel.apm.bootstrap.plugin.kafka.collector.aggregator.MethodPattern;
import com.rendarel.apm.bootstrap.utils.StringUtils;
import com.rendarel.apm.plugin.kafka.consumer.KafkaConsumerInvokeInterceptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class CustomizationConsumerListener implements NoneNamedListener {

    @Override
    public java.util.List<String> matchClass(String className, byte[] classfileBuffer) {
        if (null == className) {
            return null;
        }
        if (className.startsWith("sun/") || className.startsWith("java/") || className.startsWith("javax/")) {
            return null;
        }
        // The agent's own packages are excluded along with the JDK ones.
        if (className.startsWith("com/rendarel/apm/bootstrap") || className.startsWith("com/rendarel/apm/premain")
                || className.startsWith("com/rendarel/apm/transformer")) {
            return null;
        }

        // Names containing '$', as nested and anonymous classes have, are skipped even if a
        // pattern matches them.
        if (className.contains("$")) {
            return null;
        }

        ConsumerMethodAggregator consumerMethodAggregator = (ConsumerMethodAggregator) KafkaConsumerCollector.INSTANCE
                .getModelAggregatorMap().get("consumer");
        java.util.List<MethodPattern> methodPatterns = consumerMethodAggregator.getMethodPatterns();
        // The first pattern matching the whole name wins. For example, pattern
        // "demo\.app\..*Handler" with methods "onMessage,handle" turns "demo/app/OrderHandler"
        // into [onMessage, handle]. Splitting is on commas only, so any spaces stay in the names.
        for (MethodPattern methodPattern : methodPatterns) {
            // The patterns name classes in Java form, as ConsumerMethodAggregator matches them.
            boolean isMatch = Pattern.matches(methodPattern.getClassName(), className.replace('/', '.'));
            if (isMatch) {
                String methods = methodPattern.getMethodNames();
                if (!StringUtils.isBlank(methods)) {
                    String[] methodArray = methods.split(",");
                    return Arrays.asList(methodArray);
                } else {
                    return new ArrayList<String>();//非null
                }
            }
        }
        return null;
    }

    @Override
    public boolean hasAttribute() {
        return false;
    }

    @Override
    public boolean appendBootstrapClassLoader() {
        return false;
    }

    @Override
    public String getInterceptor() {
        return KafkaConsumerInvokeInterceptor.class.getName();
    }

    @Override
    public void init() {
    }
}
