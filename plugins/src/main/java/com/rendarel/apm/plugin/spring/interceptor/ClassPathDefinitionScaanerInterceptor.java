/*
 * Filters the bean definitions a Spring classpath scan returns and records a method pattern for
 * each chosen bean class in the shared SpringBeanMethodCollector map, keyed by slash-separated
 * class name. All the work happens in onFinally, after doScan has returned its set; onStart and
 * onError do nothing. For each BeanDefinitionHolder, a matching exclude prefix drops the class and
 * a matching include prefix records it. Any other class is recorded only if it carries a
 * Controller, RestController or Service annotation. The whole pass is skipped when Spring bean
 * transformation is switched off in the agent config.
 */
package com.rendarel.apm.plugin.spring.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.config.AgentConfigManager;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.log.Logger;
import com.rendarel.apm.plugin.spring.collector.SpringBeanMethodCollector;
import com.rendarel.apm.plugin.spring.collector.SpringBeanMethodPattern;

import java.util.Set;

import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanDefinitionHolder;
import org.springframework.core.type.AnnotationMetadata;

public class ClassPathDefinitionScaanerInterceptor implements Interceptor {
    private static final Logger LOGGER = LogFactory.getLogger();

    @Override
    public Object[] onStart(Object thisObject, Object[] args,
                            String className, String methodName) {
        // Nothing is captured before the scan, so an empty array is returned.
        return new Object[0];
    }

    @Override
    public void onError(Object thisObject, Object[] args,
                        Throwable throwable, String className, String methodName) {
    }

    @Override
    public void onFinally(Object thisObject, Object[] args,
                          Object result, String className, String methodName) {
        if(!AgentConfigManager.isTransformSpringBean()){
            return ;
        }
        // Only a Set result is inspected; a null or other result leaves the pattern map untouched.
        if (result != null && result instanceof Set) {
            try {
                Set<Object> set = (Set<Object>) result;
                for (Object object : set) {
                    /**
                     * 支持多个包路径转换
                     */
                    if (object instanceof BeanDefinitionHolder) {
                        BeanDefinitionHolder beanDefinitionHolder = (BeanDefinitionHolder) object;
                        SpringBeanMethodPattern methodPattern = new SpringBeanMethodPattern();
                        String realClassName = beanDefinitionHolder.getBeanDefinition().getBeanClassName();

                        // Pattern class names use slashes, e.g. x.y.OrderService becomes
                        // x/y/OrderService, the same key form the map is filled with below.
                        methodPattern.setClassName(realClassName.replace(".","/"));
                        SpringBeanMethodCollector springBeanMethodCollector = SpringBeanMethodCollector.getInstance();
                        String[] springBeanExcludePathList = AgentConfigManager.getSpringBeanExcludePathList();
                        // Exclusion is checked first and wins: with exclude prefix x.y, class
                        // x.y.Foo is skipped even if an include prefix also matches it. Prefixes
                        // are compared against the dotted class name.
                        if (springBeanExcludePathList.length > 0){
                            boolean exclude = false;
                            for (int i = 0; i < springBeanExcludePathList.length; i++){
                                String excludeClass = springBeanExcludePathList[i];
                                if (realClassName.startsWith(excludeClass)){
                                    exclude = true;
                                    break;
                                }
                            }
                            if (exclude){
                                continue;
                            }
                        }

                        String[] springBeanIncludePathList = AgentConfigManager.getSpringBeanIncludePathList();
                        // A matching include prefix records the bean without looking at its
                        // annotations. If the include list is non-empty but nothing matches, the
                        // bean still falls through to the annotation test below.
                        if (springBeanIncludePathList.length > 0){
                            boolean include = false;
                            for (int i = 0; i < springBeanIncludePathList.length; i++){
                                String includeClass = springBeanIncludePathList[i];
                                if (realClassName.startsWith(includeClass)){
                                    springBeanMethodCollector.putMethodPattern(realClassName.replace(".","/"),methodPattern);
                                    include = true;
                                    break;
                                }
                            }
                            if (include){
                                continue;
                            }
                        }

                        /**
                         * 匹配类注解
                         */
                        BeanDefinition beanDefinition = beanDefinitionHolder.getBeanDefinition();

                        // Only annotation-aware definitions can be matched by stereotype, so any
                        // other definition not caught by an include prefix is not recorded.
                        if (beanDefinition instanceof AnnotatedBeanDefinition) {
                            AnnotatedBeanDefinition annotatedBeanDefinition = (AnnotatedBeanDefinition) beanDefinition;
                            AnnotationMetadata metadata = annotatedBeanDefinition.getMetadata();
                            if (metadata != null) {
                                Set<String> annotations = metadata.getAnnotationTypes();
                                if (annotations != null && !annotations.isEmpty()) {
                                    // Annotation types are compared by their fully qualified
                                    // names, so only these three stereotypes cause a record.
                                    if (annotations.contains("org.springframework.stereotype.Controller")
                                            || annotations.contains("org.springframework.web.bind.annotation.RestController")
                                            || annotations.contains("org.springframework.stereotype.Service")) {
                                        springBeanMethodCollector.putMethodPattern(realClassName.replace(".","/"),methodPattern);
                                        LOGGER.warning("==============CLASS PATH SCAN: " + realClassName);
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                // A failure while walking the set is logged and swallowed, so the scan's own
                // result still reaches Spring. Holders handled before the failure stay recorded.
                LOGGER.warning("AFTER. Caused: " + "classpath");
            }
        }
    }

}
