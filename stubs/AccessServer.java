/*
 * Stand-in for the access server, the product's own server, which cannot be had. It takes the
 * agents' connections on loopback, prints every message it receives readably, and sends each agent
 * the collector parameters of a JSON file, again whenever the file changes.
 *
 * Run: java -cp "stubs/target/lib/*" stubs/AccessServer.java [--port 18080] [--parameters stubs/parameters.json]
 * (stubs/target/lib, made by the build, holds the debugger messages and protobuf.)
 * A line typed on its standard input, "<type> <text>", is sent to every agent as a message of that
 * type whose body is the text; for type 20 the text is a PDebuggerRequest in protobuf's JSON form, for
 * example: 20 {"payload": {"threadCommand": {}}}. Replies of type 20 are printed in that form too.
 * Frames, both ways: short type, long message id, int header length, header, int body length, body.
 */

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.util.JsonFormat;
import com.huawei.cloud.profiler.pap.v1.PDebuggerRequest;
import com.huawei.cloud.profiler.pap.v1.PDebuggerResponse;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalTime;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

public class AccessServer {

    static final short TYPE_METRIC = 1;

    static final short TYPE_PARAMETER = 2;

    static final short TYPE_DEBUGGER = 20;

    static final List<DataOutputStream> AGENTS = new CopyOnWriteArrayList<>();

    static Path parameters;

    public static void main(String[] args) throws Exception {
        int port = 18080;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if ("--port".equals(args[i])) {
                port = Integer.parseInt(args[i + 1]);
            } else if ("--parameters".equals(args[i])) {
                parameters = Paths.get(args[i + 1]);
            }
        }
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("access server on " + server.getLocalSocketAddress()
                + (parameters == null ? "" : ", parameters from " + parameters));
        if (parameters != null) {
            Thread watcher = new Thread(AccessServer::watchParameters, "parameters");
            watcher.setDaemon(true);
            watcher.start();
        }
        Thread console = new Thread(AccessServer::readConsole, "console");
        console.setDaemon(true);
        console.start();
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket), "agent " + socket.getRemoteSocketAddress()).start();
        }
    }

    static void serve(Socket socket) {
        String agent = socket.getRemoteSocketAddress().toString();
        System.out.println(LocalTime.now() + " agent connected: " + agent);
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            boolean first = true;
            while (true) {
                short type = in.readShort();
                long id = in.readLong();
                String header = new String(read(in), StandardCharsets.UTF_8);
                byte[] bytes = read(in);
                String body = type == TYPE_DEBUGGER ? debuggerReply(bytes) : new String(bytes, StandardCharsets.UTF_8);
                // in one piece: the messages of several agents do not interleave
                System.out.println(LocalTime.now() + " message type " + type + " id " + id + " from " + agent
                        + " header " + header + System.lineSeparator() + (type == TYPE_DEBUGGER ? body : pretty(body)));
                System.out.flush();
                if (first) {
                    first = false;
                    AGENTS.add(out);
                    sendParameters(out);
                }
            }
        } catch (EOFException e) {
            System.out.println(LocalTime.now() + " agent left: " + agent);
        } catch (IOException e) {
            System.out.println(LocalTime.now() + " agent lost: " + agent + ": " + e);
        }
    }

    static byte[] read(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return bytes;
    }

    static void watchParameters() {
        long modified = -1;
        while (true) {
            try {
                long now = Files.getLastModifiedTime(parameters).toMillis();
                if (modified >= 0 && now != modified) {
                    System.out.println(LocalTime.now() + " parameters changed, sent to " + AGENTS.size() + " agents");
                    for (DataOutputStream out : AGENTS) {
                        sendParameters(out);
                    }
                }
                modified = now;
                Thread.sleep(500);
            } catch (Exception e) {
                System.out.println("parameters not read: " + e);
                return;
            }
        }
    }

    static void sendParameters(DataOutputStream out) {
        if (parameters == null) {
            return;
        }
        try {
            send(out, TYPE_PARAMETER, Files.readAllBytes(parameters));
        } catch (IOException e) {
            System.out.println("parameters not read: " + e);
        }
    }

    static long lastId;

    static synchronized void send(DataOutputStream out, short type, byte[] body) {
        try {
            synchronized (out) {
                out.writeShort(type);
                out.writeLong(++lastId);
                out.writeInt(0);
                out.writeInt(body.length);
                out.write(body);
                out.flush();
            }
        } catch (IOException e) {
            AGENTS.remove(out);
        }
    }

    static void readConsole() {
        Scanner scanner = new Scanner(System.in, "UTF-8");
        while (scanner.hasNextLine()) {
            String[] line = scanner.nextLine().trim().split(" ", 2);
            try {
                short type = Short.parseShort(line[0]);
                byte[] body = (line.length > 1 ? line[1] : "").getBytes(StandardCharsets.UTF_8);
                if (type == TYPE_DEBUGGER) {
                    PDebuggerRequest.Builder request = PDebuggerRequest.newBuilder();
                    JsonFormat.parser().merge(line.length > 1 ? line[1] : "{}", request);
                    body = request.build().toByteArray();
                }
                for (DataOutputStream out : AGENTS) {
                    send(out, type, body);
                }
                System.out.println(LocalTime.now() + " sent type " + type + " to " + AGENTS.size() + " agents");
            } catch (NumberFormatException e) {
                System.out.println("type a line: <type> <text>");
            } catch (InvalidProtocolBufferException e) {
                System.out.println("not a PDebuggerRequest in JSON: " + e.getMessage());
            }
        }
    }

    /**
     * A debugger reply in protobuf's JSON form.
     */
    static String debuggerReply(byte[] bytes) {
        try {
            return JsonFormat.printer().print(PDebuggerResponse.parseFrom(bytes));
        } catch (InvalidProtocolBufferException e) {
            return "not a PDebuggerResponse: " + e.getMessage();
        }
    }

    /**
     * Breaks JSON into lines down to the depth of a row, and keeps each row on one line.
     */
    static String pretty(String json) {
        StringBuilder sb = new StringBuilder();
        int depth = 0;
        boolean inString = false;
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (inString) {
                sb.append(c);
                if (c == '\\' && i + 1 < json.length()) {
                    sb.append(json.charAt(++i));
                } else if (c == '"') {
                    inString = false;
                }
                continue;
            }
            boolean open = c == '{' || c == '[';
            boolean close = c == '}' || c == ']';
            if (close) {
                depth--;
                if (depth < 4) {
                    sb.append('\n').append("  ".repeat(depth));
                }
            }
            sb.append(c);
            if (c == '"') {
                inString = true;
            } else if (open) {
                depth++;
                if (depth <= 4) {
                    sb.append('\n').append("  ".repeat(depth));
                }
            } else if (c == ',' && depth <= 4) {
                sb.append('\n').append("  ".repeat(depth));
            } else if (c == ':' && depth > 4) {
                sb.append(' ');
            }
        }
        return sb.toString();
    }
}
