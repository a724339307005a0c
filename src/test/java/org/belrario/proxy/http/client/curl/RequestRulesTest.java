/*
 * Each test starts a proxy whose config names rule.js for requestRules and supplies the given
 * script under that name, then sends requests through it. Results are checked both in the answer
 * and in the origin's record. A rewrite shows as a changed path and headers, an answer from the
 * rule shows as no record at all, and a script that fails to parse shows as an unchanged request.
 */
package org.belrario.proxy.http.client.curl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.belrario.proxy.ProxyTestSupport;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Request rules run by the started proxy, with a JDK HTTP server on loopback as origin.
 */
class RequestRulesTest {
    private HttpServer origin;
    private ServerSocket proxy;
    private String base;
    /** What the origin got: path and the two headers of interest, one line per request. */
    private final List<String> seen = new CopyOnWriteArrayList<>();

    @BeforeEach
    void startOrigin() throws Exception {
        origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        origin.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // getFirst gives null for an absent header, so a missing header is recorded as "null".
            seen.add(path + " added=" + ex.getRequestHeaders().getFirst("X-Added")
                    + " secret=" + ex.getRequestHeaders().getFirst("X-Secret"));
            byte[] body = ("page " + path).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        origin.start();
        // base has no trailing slash, so paths are appended to it directly.
        base = "http://127.0.0.1:" + origin.getAddress().getPort();
    }

    @AfterEach
    void stop() throws Exception {
        origin.stop(0);
        // proxy stays null if the test never started one.
        if (proxy != null) {
            proxy.close();
        }
    }

    private void startProxy(String js) throws Exception {
        proxy = ProxyTestSupport.startProxy("requestRules=rule.js\n", "rule.js", js);
    }

    private String getWithSecret(String path) throws Exception {
        // The request line uses an absolute URL, as sent to a proxy, and asks for the connection
        // to close after one answer.
        return ProxyTestSupport.exchange(proxy.getLocalPort(), "GET " + base + path + " HTTP/1.1\r\n"
                + "Host: 127.0.0.1\r\nX-Secret: s3\r\nConnection: close\r\n\r\n");
    }

    @Test
    void ruleRewritesUrlAndHeaders() throws Exception {
        // The rule uses lower-case header names. It adds x-added and deletes x-secret, but only
        // for URLs containing /old.
        startProxy("if (request.url.indexOf('/old') >= 0) {\n"
                + "  request.url = request.url.replace('/old', '/new');\n"
                + "  request.headers['x-added'] = 'yes';\n"
                + "  delete request.headers['x-secret'];\n"
                + "}\n");

        String answer = getWithSecret("/old");
        assertTrue(answer.startsWith("HTTP/1.1 200"), answer);
        assertTrue(answer.endsWith("page /new"), answer);

        String other = getWithSecret("/other");
        assertTrue(other.endsWith("page /other"), other);

        // The JDK server looks up headers regardless of case, so the x-added set by the rule is
        // seen as X-Added.
        assertEquals(List.of("/new added=yes secret=null", "/other added=null secret=s3"), seen);
    }

    @Test
    void ruleAnswersItself() throws Exception {
        // respond answers from the proxy itself, so the origin is never called and seen stays
        // empty.
        startProxy("if (request.url.indexOf('/ads/') >= 0) respond(403, 'text/plain', 'blocked');\n");

        String answer = ProxyTestSupport.get(proxy.getLocalPort(), base + "/ads/banner");
        assertTrue(answer.startsWith("HTTP/1.1 403"), answer);
        assertTrue(answer.toLowerCase().contains("content-type: text/plain"), answer);
        assertTrue(answer.endsWith("\r\n\r\nblocked"), answer);
        assertEquals(List.of(), seen);
    }

    @Test
    void ruleWithSyntaxErrorLeavesRequestAlone() throws Exception {
        // The first line fails to parse, so the respond on the second line never runs either.
        startProxy("request.url = ;\nrespond(403, 'text/plain', 'blocked');\n");

        String answer = getWithSecret("/page");
        assertTrue(answer.startsWith("HTTP/1.1 200"), answer);
        assertTrue(answer.endsWith("page /page"), answer);
        // The request went through unchanged, X-Secret included.
        assertEquals(List.of("/page added=null secret=s3"), seen);
    }
}
