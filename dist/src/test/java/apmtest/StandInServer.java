package apmtest;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The stand-in access server of stubs/, started as a process on the port that the tests' agent
 * sends to, with a parameters file; its output is read back message by message.
 */
final class StandInServer {

    private final File parameters;

    private final Process process;

    private final BlockingQueue<String> messages = new LinkedBlockingQueue<String>();

    StandInServer(String parametersJson) throws Exception {
        parameters = File.createTempFile("parameters", ".json");
        writeParameters(parametersJson);
        // Runs AccessServer.java through the source-file launcher, on the same port property as
        // the agent. Standard error is merged so that the reader sees every line.
        process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", "../stubs/target/lib/*", "../stubs/AccessServer.java", "--port", System.getProperty("apm.test.port", "18081"),
                "--parameters", parameters.getPath())
                .redirectErrorStream(true).start();
        Thread reader = new Thread(this::readMessages);
        // A daemon thread, so a server whose output never ends cannot keep the test JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    void writeParameters(String json) throws Exception {
        Files.write(parameters.toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * @return the next message, from its " message type " line on, or null after the timeout
     */
    String poll(long seconds) throws InterruptedException {
        return messages.poll(seconds, TimeUnit.SECONDS);
    }

    /**
     * Types a line on the server's standard input: "<type> <text>" is sent to every agent.
     */
    void type(String line) throws Exception {
        process.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
        process.getOutputStream().flush();
    }

    void stop() {
        process.destroy();
        parameters.delete();
    }

    /**
     * The body of a message as the agent sent it: the server's line breaks and indents removed.
     */
    static String body(String message) {
        StringBuilder body = new StringBuilder();
        String[] lines = message.split("\n");
        for (int i = 1; i < lines.length; i++) {
            body.append(lines[i].replaceAll("^\\s+", ""));
        }
        return body.toString();
    }

    private void readMessages() {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            StringBuilder message = null;
            String line;
            while ((line = reader.readLine()) != null) {
                // A header line starts a new message, and the finished one is queued only then.
                // Lines before the first header are dropped.
                if (line.contains(" message type ") || line.contains(" agent ")) {
                    if (message != null) {
                        messages.add(message.toString());
                    }
                    message = new StringBuilder();
                }
                if (message != null) {
                    message.append(line).append('\n');
                }
            }
        } catch (Exception ignored) {
        }
    }
}
