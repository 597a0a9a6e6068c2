package apmtest;

import io.undertow.Undertow;
import io.undertow.servlet.Servlets;
import io.undertow.servlet.api.DeploymentManager;

import java.net.InetSocketAddress;

import org.junit.Test;

/**
 * Requests to an embedded Undertow: URL rows, status codes, transactions and a root span per
 * request reach the stand-in server (no listener reads Undertow's bodies).
 */
public class UndertowUrlTest {

    @Test
    public void requestsAreCountedAndTraced() throws Exception {
        StandInServer server = new StandInServer(WebJob.PARAMETERS);
        DeploymentManager manager = Servlets.defaultContainer().addDeployment(Servlets.deployment()
                .setClassLoader(getClass().getClassLoader()).setContextPath("/").setDeploymentName("echo")
                .addServlet(Servlets.servlet("echo", EchoServlet.class).addMapping("/*")));
        manager.deploy();
        Undertow undertow = Undertow.builder().addHttpListener(0, "127.0.0.1").setHandler(manager.start()).build();
        undertow.start();
        try {
            // Index 0 is the only listener, the HTTP one added above.
            InetSocketAddress address = (InetSocketAddress) undertow.getListenerInfo().get(0).getAddress();
            // Where the Tomcat test passes /echo, this passes null, as Undertow's bodies are not
            // recorded.
            WebJob.check(server, "http://127.0.0.1:" + address.getPort(), "Undertow", "/hello", null, "/fail");
        } finally {
            undertow.stop();
            server.stop();
        }
    }
}
