/*
 * Connects the agent to a server and exchanges length-prefixed frames with it. send only gives a
 * message its id and queues it. The sender threads from start take messages in turn and write them
 * under the client's lock, connecting lazily when there is no stream. Each connection starts a
 * reader thread that decodes incoming frames and dispatches them by type to the registered
 * handlers. A write failure drops that message and closes the socket.
 */
package com.rendarel.apm.integration.access;

import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.core.common.NamedThreadFactory;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The agent's side of the access channel: one TCP connection (TLS on a secure channel) carrying
 * frames of short type, long message id, int header length, header, int body length, body, both
 * ways. Messages wait in a bounded queue for the sender threads; a lost connection is made again
 * on the next send, at most once per retry interval.
 */
public class AccessClient {

    /**
     * Handles the messages of one type that the server sends.
     */
    public interface Handler {
        void handle(Message message);
    }

    /**
     * Minimum gap between connection attempts; a write inside it fails at once.
     */
    private static final long RETRY_INTERVAL_MS = 5000L;

    private final String host;

    private final int port;

    private final boolean secure;

    private final int timeoutMs;

    /**
     * Bounded by capacity; once it is full, send drops messages rather than blocking the caller.
     */
    private final BlockingQueue<Message> queue;

    /**
     * Starts at 0, so the first id given out is 1 and 0 can mean no id yet.
     */
    private final AtomicLong messageIds = new AtomicLong();

    /**
     * Concurrent because the reader thread looks handlers up while addHandler may still be adding
     * them.
     */
    private final Map<Short, Handler> handlers = new ConcurrentHashMap<Short, Handler>();

    private final ThreadFactory threadFactory = new NamedThreadFactory("APM-access", true);

    /**
     * socket and out are set and cleared only under this client's lock, in write (through connect)
     * and in disconnect.
     */
    private Socket socket;

    private DataOutputStream out;

    /**
     * Read and written only in connect, which runs under the write lock.
     */
    private long lastAttempt;

    /**
     * @param address "host:port", or a URL whose host and port are taken
     */
    public AccessClient(String address, boolean secure, int timeoutMs, int capacity) {
        String hostPort = address.trim();
        int defaultPort = secure ? 443 : 80;
        if (hostPort.contains("://")) {
            URI uri = URI.create(hostPort);
            host = uri.getHost();
            port = uri.getPort() > 0 ? uri.getPort() : defaultPort;
        } else {
            int colon = hostPort.lastIndexOf(':');
            host = colon < 0 ? hostPort : hostPort.substring(0, colon);
            port = colon < 0 ? defaultPort : Integer.parseInt(hostPort.substring(colon + 1));
        }
        this.secure = secure;
        this.timeoutMs = timeoutMs;
        this.queue = new LinkedBlockingQueue<Message>(capacity);
    }

    public void addHandler(short type, Handler handler) {
        handlers.put(type, handler);
    }

    public void start(int senderThreads) {
        // Zero or negative counts still start one sender.
        for (int i = 0; i < Math.max(1, senderThreads); i++) {
            threadFactory.newThread(new Runnable() {
                @Override
                public void run() {
                    sendLoop();
                }
            }).start();
        }
    }

    /**
     * Queues a message; it gets a new id unless it has one (a reply keeps its request's).
     *
     * @return false when the queue is full and the message is dropped
     */
    public boolean send(Message message) {
        // The atomic counter keeps ids unique across calling threads.
        if (message.getMessageId() == 0L) {
            message.setMessageId(messageIds.incrementAndGet());
        }
        return queue.offer(message);
    }

    private void sendLoop() {
        while (true) {
            Message message;
            try {
                // Blocks until a message is queued; an interrupt ends this sender thread.
                message = queue.take();
            } catch (InterruptedException e) {
                return;
            }
            try {
                write(message);
            } catch (IOException e) {
                LogFactory.getLogger().log(Level.WARNING, "message " + message.getMessageId() + " not sent to "
                        + host + ":" + port + ": " + e);
                // The failed message is not queued again; closing here makes the next write
                // connect again.
                disconnect();
            }
        }
    }

    /**
     * Synchronized so frames from several sender threads never interleave on the stream; a 3-byte
     * header and a 10-byte body make 2 + 8 + 4 + 3 + 4 + 10 = 31 bytes.
     */
    private synchronized void write(Message message) throws IOException {
        if (out == null) {
            connect();
        }
        out.writeShort(message.getType());
        out.writeLong(message.getMessageId());
        out.writeInt(message.getHeader().length);
        out.write(message.getHeader());
        out.writeInt(message.getBody().length);
        out.write(message.getBody());
        out.flush();
    }

    private void connect() throws IOException {
        long now = System.currentTimeMillis();
        // Inside the interval no socket is opened: with the last attempt at 1000 and now at 3000,
        // the message says the next try is in 3000 ms.
        if (now - lastAttempt < RETRY_INTERVAL_MS) {
            throw new IOException("not connected, next try in " + (RETRY_INTERVAL_MS - now + lastAttempt) + " ms");
        }
        // Recorded before connecting, so a failed attempt also starts the wait.
        lastAttempt = now;
        Socket newSocket = secure ? SSLSocketFactory.getDefault().createSocket() : new Socket();
        if (newSocket instanceof SSLSocket) {
            SSLParameters params = ((SSLSocket) newSocket).getSSLParameters();
            // Makes the TLS handshake check that the server certificate matches the host name.
            params.setEndpointIdentificationAlgorithm("HTTPS");
            ((SSLSocket) newSocket).setSSLParameters(params);
        }
        newSocket.connect(new InetSocketAddress(host, port), timeoutMs);
        socket = newSocket;
        out = new DataOutputStream(newSocket.getOutputStream());
        final DataInputStream in = new DataInputStream(newSocket.getInputStream());
        // One reader per connection; it ends when that socket's stream ends or fails, also when
        // disconnect closes it.
        threadFactory.newThread(new Runnable() {
            @Override
            public void run() {
                readLoop(in);
            }
        }).start();
        LogFactory.getLogger().log(Level.INFO, "connected to access server " + host + ":" + port);
    }

    /**
     * Synchronized with write, so a socket is not closed while a frame is being written.
     */
    private synchronized void disconnect() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        socket = null;
        out = null;
    }

    private void readLoop(DataInputStream in) {
        try {
            while (true) {
                Message message = new Message();
                message.setType(in.readShort());
                message.setMessageId(in.readLong());
                message.setHeader(readBytes(in));
                message.setBody(readBytes(in));
                Handler handler = handlers.get(message.getType());
                // The whole frame has already been read, so skipping it leaves the stream at the
                // start of the next frame.
                if (handler == null) {
                    LogFactory.getLogger().log(Level.WARNING, "no handler for message type " + message.getType());
                    continue;
                }
                try {
                    // Handlers run on the reader thread, so a slow handler delays later frames; an
                    // exception from one is logged and reading goes on.
                    handler.handle(message);
                } catch (Throwable t) {
                    LogFactory.getLogger().log(Level.SEVERE, "message type " + message.getType() + " failed", t);
                }
            }
        } catch (EOFException e) {
            LogFactory.getLogger().log(Level.INFO, "access server closed the connection");
        } catch (IOException e) {
            LogFactory.getLogger().log(Level.WARNING, "access connection lost: " + e);
        }
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        // The int length prefix sizes the array, and readFully blocks until that many bytes arrive
        // or the stream ends.
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return bytes;
    }
}
