/*
 * Runs the proxy end to end against a local origin that echoes back the method and request body.
 * It checks status lines, response framing across keep-alive, HTTP/1.0 handling, and that bad
 * requests and unreachable origins get error statuses without stopping the proxy. The origin
 * starts first so its base URL can go into every request; the proxy starts with empty settings.
 */
package org.belrario.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ProxyServerTest {
    private static HttpServer origin;
    private static ServerSocket proxy;
    private static String base;

    @BeforeAll
    static void start() throws Exception {
        origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // /len answers with a Content-Length, /chunked without one, /204 with no body; all echo the request body.
        origin.createContext("/", ex -> {
            byte[] body = ("got " + ex.getRequestMethod() + " " + new String(ex.getRequestBody().readAllBytes())).getBytes();
            String path = ex.getRequestURI().getPath();
            // To the JDK server, length 0 means chunked and -1 means no body, so neither /chunked
            // nor /204 gives the proxy a Content-Length.
            ex.sendResponseHeaders(path.equals("/204") ? 204 : 200, path.equals("/chunked") ? 0 : path.equals("/204") ? -1 : body.length);
            try (OutputStream os = ex.getResponseBody()) {
                if (!path.equals("/204")) os.write(body);
            }
        });
        origin.start();
        base = "http://127.0.0.1:" + origin.getAddress().getPort();
        proxy = ProxyTestSupport.startProxy("");
    }

    @AfterAll
    static void stop() throws Exception {
        proxy.close();
        origin.stop(0);
    }

    private static String exchange(String raw) throws Exception {
        return ProxyTestSupport.exchange(proxy.getLocalPort(), raw);
    }

    @Test
    void proxiesAGet() throws Exception {
        String r = ProxyTestSupport.get(proxy.getLocalPort(), base + "/len");
        assertTrue(r.startsWith("HTTP/1.1 200 OK\r\n"), r);
        // The GET has no body, so the echo ends right after the method and a space.
        assertTrue(r.endsWith("\r\n\r\ngot GET "), r);
    }

    @Test
    void framesResponsesForTheBrowser() throws Exception {
        // Keep-alive: three answers on one connection, framed by length, chunks and no body.
        String r = exchange("GET " + base + "/len HTTP/1.1\r\n\r\n"
                + "POST " + base + "/chunked HTTP/1.1\r\nContent-Length: 3\r\n\r\nabc"
                + "GET " + base + "/204 HTTP/1.1\r\n\r\n"
                + "POST " + base + "/len HTTP/1.1\r\nTransfer-Encoding: chunked\r\nConnection: close\r\n\r\n2\r\nxy\r\n1\r\nz\r\n0\r\n\r\n");
        // "got GET " is 8 bytes, so the first reply keeps its length framing.
        assertTrue(r.contains("Content-Length: 8\r\n"), r);
        assertTrue(r.contains("Transfer-Encoding: chunked\r\n"), r);
        // The body abc echoes as "got POST abc", which is 12 bytes, hence chunk size c in hex. The
        // last chunk follows, and then the 204 reply begins with no body in between.
        assertTrue(r.contains("\r\n\r\nc\r\ngot POST abc\r\n0\r\n\r\nHTTP/1.1 204 "), r);
        // The chunks xy and z reach the origin as xyz, and Connection: close makes this the last
        // reply.
        assertTrue(r.endsWith("Connection: close\r\nProxy-Connection: close\r\n\r\ngot POST xyz"), r);

        // HTTP/1.0 gets no chunks: the body of unknown length ends with the connection.
        r = exchange("GET " + base + "/chunked HTTP/1.0\r\nConnection: keep-alive\r\n\r\n");
        assertTrue(r.startsWith("HTTP/1.0 200 OK\r\n") && !r.contains("Transfer-Encoding"), r);
        assertTrue(r.endsWith("Connection: Keep-Alive\r\nProxy-Connection: Keep-Alive\r\n\r\ngot GET "), r);

        // HTTP/1.0 without keep-alive asks for close.
        r = exchange("GET " + base + "/len HTTP/1.0\r\n\r\n" + "GET " + base + "/len HTTP/1.0\r\n\r\n");
        // Splitting on the status line gives one more piece than there are matches, so exactly one
        // reply came back for two requests.
        assertEquals(1, r.split("HTTP/1.0 200").length - 1, r);
    }

    @Test
    void errorsEndTheConnectionAndTheProxyGoesOn() throws Exception {
        // A request line that isn't one.
        assertTrue(exchange("garbage\r\n\r\n").startsWith("HTTP/1.0 400 "));
        // Not an absolute URL: the unread request body ends keep-alive.
        String r = exchange("POST /x HTTP/1.1\r\nContent-Length: 3\r\n\r\nabc" + "GET " + base + "/len HTTP/1.1\r\n\r\n");
        // The second request is never answered, so no 200 appears.
        assertTrue(r.startsWith("HTTP/1.1 400 Not a proxy request: /x\r\n") && r.contains("Connection: close") && !r.contains("200"), r);
        // Nothing listens on the port.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        r = ProxyTestSupport.get(proxy.getLocalPort(), "http://127.0.0.1:" + closed.getLocalPort() + "/");
        assertTrue(r.startsWith("HTTP/1.1 400 "), r);
        // A normal GET afterwards shows the proxy still serves requests.
        assertTrue(ProxyTestSupport.get(proxy.getLocalPort(), base + "/len").endsWith("got GET "));
    }
}
