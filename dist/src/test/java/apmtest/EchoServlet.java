package apmtest;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The web tests' servlet: answers with the request body (up to 100 bytes read at once), or "hello"; /fail throws.
 */
public class EchoServlet extends HttpServlet {

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (request.getRequestURI().endsWith("/fail")) {
            throw new IllegalStateException("fail");
        }
        byte[] body = new byte[100];
        // A single read of at most 100 bytes. Longer bodies are cut, and -1 at end of stream
        // counts as empty.
        int length = Math.max(request.getInputStream().read(body, 0, body.length), 0);
        // An empty body answers "hello", 5 bytes.
        response.getOutputStream().write(length > 0 ? body : "hello".getBytes("UTF-8"), 0, length > 0 ? length : 5);
    }
}
