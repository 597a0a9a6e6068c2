/*
 * Serves an apmtest.Echo service on a loopback Netty server, with a unary method, a three-reply
 * streaming method and a method that always fails. The test calls each one once from its own trace
 * over a plaintext channel. check then asserts that each method has exactly one GRPCClient row and
 * one GRPCServer row with the expected error count. It also asserts that the server event
 * continues the client event through nextSpanId and sourceEventId and has no parentEventId. Both
 * the channel and the server are shut down in finally, even when an assertion fails.
 */
package apmtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.io.ByteStreams;
import com.google.gson.JsonObject;

import io.grpc.CallOptions;
import io.grpc.ManagedChannel;
import io.grpc.MethodDescriptor;
import io.grpc.Server;
import io.grpc.ServerServiceDefinition;
import io.grpc.Status;
import io.grpc.netty.shaded.io.grpc.netty.NettyChannelBuilder;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.ClientCalls;
import io.grpc.stub.ServerCalls;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.junit.Test;

/**
 * gRPC 1.39 (Netty transport) on loopback: a unary, a server streaming and a failing call, each in a
 * trace; the client and server rows, and the server span continues the client's trace.
 */
public class GrpcTest {

    /**
     * Marshals String bodies as raw UTF-8 bytes in both directions, so the descriptors need no
     * generated message classes.
     */
    private static final MethodDescriptor.Marshaller<String> TEXT = new MethodDescriptor.Marshaller<String>() {
        @Override
        public InputStream stream(String value) {
            return new ByteArrayInputStream(value.getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public String parse(InputStream stream) {
            try {
                return new String(ByteStreams.toByteArray(stream), StandardCharsets.UTF_8);
            } catch (IOException e) {
                // parse cannot throw a checked exception, so a read failure is rethrown unchecked.
                throw new UncheckedIOException(e);
            }
        }
    };

    /**
     * Full names become apmtest.Echo/Say, apmtest.Echo/Count and apmtest.Echo/Fail, which are the
     * values check looks up in the method field of each row.
     */
    private static final MethodDescriptor<String, String> SAY = method(MethodDescriptor.MethodType.UNARY, "Say");

    private static final MethodDescriptor<String, String> COUNT = method(MethodDescriptor.MethodType.SERVER_STREAMING, "Count");

    private static final MethodDescriptor<String, String> FAIL = method(MethodDescriptor.MethodType.UNARY, "Fail");

    @Test
    public void callsAreCountedAndTraced() throws Exception {
        // Port 0 lets the OS choose a free port, and the channel reads it back with getPort.
        Server server = NettyServerBuilder.forAddress(new InetSocketAddress("127.0.0.1", 0))
                .addService(ServerServiceDefinition.builder("apmtest.Echo")
                        .addMethod(SAY, ServerCalls.asyncUnaryCall((request, response) -> {
                            response.onNext(request);
                            response.onCompleted();
                        }))
                        .addMethod(COUNT, ServerCalls.asyncServerStreamingCall((request, response) -> {
                            for (int i = 0; i < 3; i++) {
                                // For the request "n" this sends "n0", "n1" and "n2".
                                response.onNext(request + i);
                            }
                            response.onCompleted();
                        }))
                        .addMethod(FAIL, ServerCalls.asyncUnaryCall((request, response) -> response.onError(Status.INVALID_ARGUMENT.asException())))
                        .build())
                .build().start();
        // The server has no TLS configured, so the channel has to use plaintext.
        ManagedChannel channel = NettyChannelBuilder.forAddress("127.0.0.1", server.getPort()).usePlaintext().build();
        try (ClientJobs jobs = new ClientJobs()) {
            String say = ClientJobs.traced(() -> ClientCalls.blockingUnaryCall(channel, SAY, CallOptions.DEFAULT, "hello"));
            String count = ClientJobs.traced(() -> {
                // The blocking streaming call hands back a lazy iterator, so the loop reads every
                // reply so that the call runs to completion inside the trace.
                Iterator<String> replies = ClientCalls.blockingServerStreamingCall(channel, COUNT, CallOptions.DEFAULT, "n");
                while (replies.hasNext()) {
                    replies.next();
                }
                return null;
            });
            String fail = ClientJobs.traced(() -> ClientCalls.blockingUnaryCall(channel, FAIL, CallOptions.DEFAULT, "x"));
            check(jobs, say, SAY, false);
            check(jobs, count, COUNT, false);
            check(jobs, fail, FAIL, true);
        } finally {
            channel.shutdownNow();
            server.shutdownNow();
        }
    }

    private static void check(ClientJobs jobs, String traceId, MethodDescriptor<String, String> method, boolean error) throws Exception {
        for (String collector : new String[] {"GRPCClient", "GRPCServer"}) {
            JsonObject row = jobs.row(collector, "detail", "method", method.getFullMethodName());
            // The row's JSON is the assertion message, so a failure shows the whole row.
            assertEquals(row.toString(), 1, row.get("invokeCount").getAsInt());
            assertEquals(row.toString(), error ? 1 : 0, row.get("errorCount").getAsInt());
        }
        JsonObject client = jobs.event(traceId, "GRPCClient");
        JsonObject server = jobs.event(traceId, "GRPCServer");
        // These two checks link the sides: the server span takes the id the client gave its next
        // span, and the server event points back to the client event.
        assertEquals(server.toString(), client.get("nextSpanId").getAsString(), server.get("spanId").getAsString());
        assertEquals(server.toString(), client.get("eventId").getAsString(), server.get("sourceEventId").getAsString());
        for (JsonObject event : new JsonObject[] {client, server}) {
            // An event without hasError counts as false, so only FAIL's events may carry hasError
            // true.
            assertTrue(event.toString(), error == (event.has("hasError") && event.get("hasError").getAsBoolean()));
        }
        // The server event is tied to the client only through sourceEventId, never through a
        // parent id.
        assertFalse(server.toString(), server.has("parentEventId"));
    }

    private static MethodDescriptor<String, String> method(MethodDescriptor.MethodType type, String name) {
        return MethodDescriptor.<String, String>newBuilder().setType(type).setFullMethodName("apmtest.Echo/" + name)
                .setRequestMarshaller(TEXT).setResponseMarshaller(TEXT).build();
    }
}
