/*
 * Tests the client connection layer against a hand-written loopback server that numbers each
 * accepted socket and records, for each request, the connection number, path and body it read.
 * Each test sends requests through a HostHttpConnectionCache keyed to that server. The recorded
 * list then shows which requests shared a kept-alive connection and which needed a new one. The
 * accept thread runs until stop closes the server socket, so each test gets a fresh port, counter
 * and list.
 */
package org.belrario.proxy.http.client.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dk.brivinor.lib.foundation.ref.FatRef;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.belrario.proxy.globals.log.Logger;
import org.belrario.proxy.globals.network.HostnamePort;
import org.belrario.proxy.globals.network.dns.DnsResolver;
import org.belrario.proxy.globals.network.dns.DnsResolverConfig;
import org.belrario.proxy.http.client.cache.HostHttpConnectionCache;
import org.belrario.proxy.http.client.cache.HttpClientCacheKey;
import org.belrario.proxy.http.client.stream.RequestData;
import org.belrario.proxy.http.data.HeadersBuilder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class HttpClientConnectionTest {
    /** "connection-number path body" for each request the server got. */
    private final List<String> seen = new CopyOnWriteArrayList<>();
    private ServerSocket server;
    private HostHttpConnectionCache cache;

    @BeforeEach
    void start() throws Exception {
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            // n counts accepted sockets from 1. It is copied into connNo because the lambda needs
            // an effectively final value.
            for (int n = 1; ; n++) {
                try {
                    Socket s = server.accept();
                    int connNo = n;
                    new Thread(() -> serve(s, connNo)).start();
                } catch (Exception ex) {
                    // accept throws once stop closes the server socket, and that ends this thread.
                    return;
                }
            }
        }).start();
        // This logger drops every message.
        Logger log = s -> { };
        // The key names the loopback server's host and port, and the cache is built for that key
        // only.
        HttpClientCacheKey key = new HttpClientCacheKey(DnsResolverConfig.NATIVE_RESOLVER, null, null,
                new HostnamePort("127.0.0.1", server.getLocalPort()), false);
        cache = new HostHttpConnectionCache("test", key, new DnsResolver(log, new FatRef<>(false)), log, new FatRef<>(false));
    }

    @AfterEach
    void stop() throws Exception {
        server.close();
    }

    /**
     * Answers by path: /len, /chunked and /close frame "hello" in three ways; /gone answers and then closes;
     * /old answers HTTP/0.9 style, a bare body ended by the close.
     */
    private void serve(Socket s, int connNo) {
        // The try-with-resources closes the socket whenever serve returns, which the client sees
        // as the end of the connection.
        try (s) {
            InputStream is = s.getInputStream();
            OutputStream os = s.getOutputStream();
            // Several requests are read from one socket, which is what lets a kept-alive
            // connection be reused. The loop ends when the peer closes between requests.
            for (;;) {
                String head = readHead(is);
                if (head == null) {
                    return;
                }
                // For a request line such as "GET /len HTTP/1.1", the second word is the path
                // "/len".
                String path = head.split(" ")[1];
                // The interim 100 Continue goes out before the body is read, because the client
                // holds the body back until it arrives.
                if (head.contains("Expect: 100-continue")) {
                    os.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes());
                    os.flush();
                }
                String body = "";
                if (head.contains("Content-Length: ")) {
                    // The length is read up to the CR. For example, "Content-Length: 12" reads the
                    // 12 bytes of "known length".
                    body = new String(is.readNBytes(Integer.parseInt(head.split("Content-Length: ")[1].split("\r")[0])));
                } else if (head.contains("Transfer-Encoding: chunked")) {
                    // Each size line is hex, and that many data bytes follow. The update step then
                    // consumes the CRLF after the data, and a size of 0 ends the loop.
                    for (int len; (len = Integer.parseInt(readLine(is), 16)) > 0; readLine(is)) {
                        body += new String(is.readNBytes(len));
                    }
                    // This consumes the empty line after the zero-size chunk.
                    readLine(is);
                }
                seen.add(connNo + " " + path + " " + body);
                // The /old answer has no status line or headers at all, only the body.
                String answer = path.equals("/chunked") ? "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n3\r\nhel\r\n2\r\nlo\r\n0\r\n\r\n"
                        : path.equals("/close") ? "HTTP/1.1 200 OK\r\nConnection: close\r\n\r\nhello"
                        : path.equals("/old") ? "<p>hello</p>"
                        : "HTTP/1.1 200 OK\r\nContent-Length: 5\r\n\r\nhello";
                // A HEAD answer to /len keeps its headers, including Content-Length: 5, but sends
                // no body bytes.
                if (head.startsWith("HEAD")) {
                    answer = answer.replace("hello", "");
                }
                os.write(answer.getBytes(StandardCharsets.ISO_8859_1));
                os.flush();
                // These paths close after one answer. Every other path waits for the next request
                // on the same socket.
                if (path.equals("/close") || path.equals("/gone") || path.equals("/old")) {
                    return;
                }
            }
        } catch (Exception ex) {
            // connection ends
        }
    }

    /**
     * Returns null if the stream ends before a newline. The trim removes the trailing CR.
     */
    private static String readLine(InputStream is) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int ch; (ch = is.read()) != '\n'; sb.append((char) ch)) {
            if (ch < 0) return null;
        }
        return sb.toString().trim();
    }

    /**
     * Collects header lines, each ended with CRLF, up to the blank line. It returns null if the
     * stream ends first, which is the normal end of a connection.
     */
    private static String readHead(InputStream is) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (String line; (line = readLine(is)) != null; sb.append(line).append("\r\n")) {
            if (line.isEmpty()) return sb.toString();
        }
        return null;
    }

    private String fetch(String method, String path, String body, boolean chunked) throws Exception {
        // A null body becomes an empty Body with length -1. Otherwise the length is the character
        // count, which equals the byte count for these ASCII bodies.
        RequestData.Body b = body == null ? new RequestData.Body(null, -1, false)
                : new RequestData.Body(new ByteArrayInputStream(body.getBytes()), body.length(), chunked);
        RequestData rd = new RequestData(new URL("http://127.0.0.1:" + server.getLocalPort() + path), method,
                HeadersBuilder.makeEmpty(), b);
        return cache.use(b.isEmpty, conn -> {
            HttpTransaction t = conn.makeTransaction(rd);
            // Passing null means no callback for an interim 100 Continue.
            HttpResponseInfo ri = t.execute(null);
            InputStream is = t.getResponseBodyStream();
            // A null body stream counts as an empty body. For example, HEAD gives "200 ".
            return ri.headers.status + " " + (is == null ? "" : new String(is.readAllBytes()));
        });
    }

    @Test
    void fetchesThroughTheConnectionCache() throws Exception {
        assertEquals("200 hello", fetch("GET", "/len", null, false));
        // The body is empty, so the recorded entry ends with a space.
        assertEquals(List.of("1 /len "), seen);
    }

    @Test
    void responseFramingAndRequestBodies() throws Exception {
        assertEquals("200 hello", fetch("GET", "/chunked", null, false));
        assertEquals("200 hello", fetch("GET", "/close", null, false));
        // This HEAD request reuses connection 2 after /close ended connection 1. Reuse only works
        // because the client does not wait for the 5 bytes the header announces.
        assertEquals("200 ", fetch("HEAD", "/len", null, false));
        assertEquals("200 hello", fetch("POST", "/post", "known length", false));
        // /old closes connection 2, so the chunked POST that follows opens connection 3.
        assertEquals("200 <p>hello</p>", fetch("GET", "/old", null, false));
        assertEquals("200 hello", fetch("POST", "/post", "sent in chunks", true));
        // The chunked answer leaves the connection for reuse; the ones that said close, or came
        // without a status line, do not.
        assertEquals(List.of("1 /chunked ", "1 /close ", "2 /len ", "2 /post known length", "2 /old ", "3 /post sent in chunks"), seen);
    }

    @Test
    void deadKeptAliveConnectionIsRetriedOnlyWithoutBody() throws Exception {
        fetch("GET", "/gone", null, false);
        // The pause lets the server's close on /gone reach the client before the cached connection
        // is picked again.
        Thread.sleep(200);
        assertEquals("200 hello", fetch("GET", "/len", null, false));
        assertEquals(List.of("1 /gone ", "2 /len "), seen);

        fetch("GET", "/gone", null, false);
        Thread.sleep(200);
        // With a body, the same dead connection surfaces as KeepAliveException rather than a retry
        // on a new connection.
        assertThrows(KeepAliveException.class, () -> fetch("POST", "/post", "body", false));
    }

    @Test
    @Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void continueIsHandedOnBeforeALargeBodyIsSent() throws Exception {
        PipedOutputStream bodyOut = new PipedOutputStream();
        // The pipe buffer of 65536 holds all 40000 bytes, so the write in the callback does not
        // block for want of a reader.
        byte[] body = "x".repeat(40000).getBytes();
        HeadersBuilder hb = HeadersBuilder.makeEmpty();
        hb.add("expect", "100-continue");
        RequestData rd = new RequestData(new URL("http://127.0.0.1:" + server.getLocalPort() + "/post"), "POST", hb,
                new RequestData.Body(new PipedInputStream(bodyOut, 65536), body.length, false));
        // The body is there only once the 100 Continue has come.
        int status = cache.use(false, conn -> conn.makeTransaction(rd).execute(h -> {
            bodyOut.write(body);
            bodyOut.close();
        }).headers.status);
        assertEquals(200, status);
        // The server got all 40000 bytes on the first connection.
        assertEquals("1 /post " + new String(body), seen.get(0));
    }
}
