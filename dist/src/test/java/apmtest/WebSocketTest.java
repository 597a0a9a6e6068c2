/*
 * Starts an embedded Tomcat on a free loopback port with the WebSocket container initializer,
 * registers the annotated Room endpoint, then loops. About once a second a client opens a session
 * to /ws/7, sends two text messages and closes it. Between sessions the loop polls one report from
 * StandInServer: span reports add their Websocket spans whose source is the path template, and
 * metric reports add that template's invokeCount, createSessionCount and closeSessionCount. The
 * loop ends once every goal is met and fails after 60 seconds; Tomcat and the server are stopped
 * in finally whatever the outcome.
 */
package apmtest;

import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.CloseReason;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.OnMessage;
import javax.websocket.Session;
import javax.websocket.server.ServerContainer;
import javax.websocket.server.ServerEndpoint;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.websocket.server.WsSci;
import org.junit.Test;

/**
 * WebSocket sessions on an embedded Tomcat: the sessions opened and closed and the messages
 * received, by endpoint path, and a root span per message reach the stand-in server.
 */
public class WebSocketTest {

    /**
     * The path is a template, and reports are matched by "/ws/{room}", not by the concrete "/ws/7"
     * the client dials. The handler does nothing because only the arrival of each message matters.
     */
    @ServerEndpoint("/ws/{room}")
    public static class Room {
        @OnMessage
        public void onMessage(String message) {
        }
    }

    @Test
    public void sessionsAndMessagesAreCounted() throws Exception {
        StandInServer server = new StandInServer("{}");
        Tomcat tomcat = new Tomcat();
        try {
            tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
            // Port 0 lets the system pick a free port; the real one can only be read with
            // getLocalPort after start.
            tomcat.getConnector().setPort(0);
            tomcat.getConnector().setProperty("address", "127.0.0.1");
            Context context = tomcat.addContext("", null);
            // WsSci puts the ServerContainer into the servlet context when the context starts, so
            // it has to be added before start, and the endpoint can only be registered after
            // start.
            context.addServletContainerInitializer(new WsSci(), null);
            // the upgrade filter runs only for requests that a servlet is mapped to
            Tomcat.addServlet(context, "echo", new EchoServlet());
            context.addServletMappingDecoded("/", "echo");
            tomcat.start();
            ((ServerContainer) context.getServletContext().getAttribute(ServerContainer.class.getName())).addEndpoint(Room.class);
            URI uri = URI.create("ws://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/ws/7");
            // sums of the "message" rows of /ws/{room}, and its root spans
            Map<String, Long> counts = new HashMap<String, Long>();
            // The 60 second deadline is checked by the assertion at the top of each pass; sent
            // starts at 0 so the first pass opens a session at once.
            long end = System.currentTimeMillis() + 60000;
            long sent = 0;
            // Each session sends two messages and opens and closes once, so one fully reported
            // session meets every goal; later sessions only raise the sums.
            while (counts.getOrDefault("invokeCount", 0L) < 2 || counts.getOrDefault("createSessionCount", 0L) < 1
                    || counts.getOrDefault("closeSessionCount", 0L) < 1 || counts.getOrDefault("spans", 0L) < 2) {
                assertTrue(counts.toString(), System.currentTimeMillis() < end);
                if (System.currentTimeMillis() - sent > 1000) {
                    sent = System.currentTimeMillis();
                    Session session = ContainerProvider.getWebSocketContainer().connectToServer(new Endpoint() {
                        @Override
                        public void onOpen(Session session, EndpointConfig config) {
                        }
                    }, ClientEndpointConfig.Builder.create().build(), uri);
                    session.getBasicRemote().sendText("hi");
                    session.getBasicRemote().sendText("there");
                    session.close(new CloseReason(CloseReason.CloseCodes.NORMAL_CLOSURE, "bye"));
                }
                String message = server.poll(1);
                if (message != null && message.contains("\"dataType\":\"EVENT\"")) {
                    for (JsonElement event : JsonParser.parseString(StandInServer.body(message)).getAsJsonArray()) {
                        if ("Websocket".equals(WebJob.text(event.getAsJsonObject(), "kind"))
                                && "/ws/{room}".equals(WebJob.text(event.getAsJsonObject(), "source"))) {
                            counts.merge("spans", 1L, Long::sum);
                        }
                    }
                } else if (message != null && message.contains("\"dataType\":\"METRIC\"")) {
                    JsonObject websocket = JsonParser.parseString(StandInServer.body(message)).getAsJsonObject()
                            .getAsJsonObject("metrics").getAsJsonObject("Websocket");
                    for (JsonElement row : websocket == null || !websocket.has("message") ? new com.google.gson.JsonArray()
                            : websocket.getAsJsonArray("message")) {
                        if ("/ws/{room}".equals(WebJob.text(row.getAsJsonObject(), "url"))) {
                            for (String key : new String[] {"invokeCount", "createSessionCount", "closeSessionCount"}) {
                                counts.merge(key, row.getAsJsonObject().get(key).getAsLong(), Long::sum);
                            }
                        }
                    }
                }
            }
        } finally {
            tomcat.stop();
            tomcat.destroy();
            server.stop();
        }
    }
}
