package apmtest;

import static org.junit.Assert.assertTrue;

import com.rendarel.apm.bootstrap.plugin.url.collector.config.UrlStatsConfig;

import java.nio.file.Files;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.Test;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * Requests to a Spring MVC application on an embedded Tomcat: the URL rows are named after the
 * request mappings, and the scanned controller's methods are traced in the requests' spans.
 */
public class SpringMvcTest {

    @Test
    public void requestsAreCountedByMappingAndBeanMethodsTraced() throws Exception {
        StandInServer server = new StandInServer(WebJob.PARAMETERS);
        Tomcat tomcat = new Tomcat();
        try {
            AnnotationConfigWebApplicationContext spring = new AnnotationConfigWebApplicationContext();
            spring.scan("apmtest.spring");
            tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
            // Port 0 takes any free port. getLocalPort reads the chosen one after start.
            tomcat.getConnector().setPort(0);
            tomcat.getConnector().setProperty("address", "127.0.0.1");
            Context context = tomcat.addContext("", null);
            // Load on startup, so the scan and the mappings are ready at tomcat.start rather than
            // at the first request.
            Tomcat.addServlet(context, "spring", new DispatcherServlet(spring)).setLoadOnStartup(1);
            context.addServletMappingDecoded("/", "spring");
            tomcat.start();
            // The rows are expected under the mapping templates, not the requested paths with id
            // 7.
            WebJob job = WebJob.check(server, "http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/users/7", "Tomcat",
                    "/users/{id}/hello", "/users/{id}/echo", "/users/{id}/fail");
            assertTrue(job.spans.toString(), job.spans.contains("SpringBean apmtest/spring/UserController.hello"));
            // and counted in the SpringBean rows
            assertTrue(job.beanCalls.toString(), job.beanCalls.getOrDefault("apmtest/spring/UserController.hello", 0L) > 0);
            assertTrue(job.beanErrors.toString(), job.beanErrors.getOrDefault("apmtest/spring/UserController.fail", 0L) > 0);
        } finally {
            tomcat.stop();
            tomcat.destroy();
            server.stop();
            // the other web tests' urls are not Spring mappings
            UrlStatsConfig.setSpringUrlList(UrlStatsConfig.newUrlList());
        }
    }
}
