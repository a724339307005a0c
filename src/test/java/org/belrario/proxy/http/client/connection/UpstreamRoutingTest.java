/*
 * Tests how the started proxy reaches origins: through an HTTP proxy upstream, through a SOCKS5
 * upstream, directly over TLS, and with error statuses when an upstream refuses. All tests share
 * one JDK HttpServer origin that answers "origin". Upstreams are raw socket servers on loopback
 * that store the first line of each request in the static firstLine, which a test reads after its
 * exchange. Each test starts its own proxy from config text such as "httpProxy=host:port" and
 * closes it at the end.
 */
package org.belrario.proxy.http.client.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.belrario.proxy.ProxyTestSupport;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class UpstreamRoutingTest {
    private static int originPort;
    /**
     * Written by upstream threads and read by the test thread after the answer has arrived.
     */
    private static String firstLine;

    @BeforeAll
    static void startOrigin() throws Exception {
        HttpServer origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        origin.createContext("/", ex -> {
            // The length of 6 matches the six bytes of "origin".
            ex.sendResponseHeaders(200, 6);
            ex.getResponseBody().write("origin".getBytes());
            ex.close();
        });
        origin.start();
        originPort = origin.getAddress().getPort();
    }

    /** A peer that records the first line of each request and sends the answer. */
    private static int fakeUpstream(String answer) throws Exception {
        ServerSocket ss = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            for (;;) {
                // Connections are accepted one after another. Each head is read byte by byte until
                // the blank line, and the socket closes after the answer.
                try (Socket s = ss.accept()) {
                    InputStream is = s.getInputStream();
                    String head = "";
                    while (!head.endsWith("\r\n\r\n")) head += (char) is.read();
                    // Keeps the request line, up to its first CR.
                    firstLine = head.substring(0, head.indexOf('\r'));
                    // The answer is sent without reading any request body. Closing the socket then
                    // ends the response.
                    s.getOutputStream().write(answer.getBytes());
                } catch (Exception ex) {
                    return;
                }
            }
        }).start();
        return ss.getLocalPort();
    }

    /** A SOCKS5 server for one connection that answers with the given reply code, and on 0 connects. */
    private static int socks(int replyCode) throws Exception {
        ServerSocket ss = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try (ss; Socket s = ss.accept()) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                OutputStream out = s.getOutputStream();
                // Reads the greeting as version, method count and one method, which assumes the
                // client offers a single method.
                in.readNBytes(3);
                // Replies with version 5 and method 0, meaning no authentication.
                out.write(new byte[] {5, 0});
                // Reads version, command, reserved byte and address type. The code then reads the
                // address as a length byte followed by a host name.
                in.readNBytes(4);
                String host = new String(in.readNBytes(in.read()));
                // The two-byte port is read big-endian.
                int port = in.readUnsignedShort();
                // The bound address is given as IPv6 (type 4): 16 bytes, then the port.
                out.write(new byte[] {5, (byte) replyCode, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 80});
                // Any other reply code ends the exchange without connecting.
                if (replyCode == 0) {
                    try (Socket t = new Socket(host, port)) {
                        // This thread relays client-to-origin bytes while the current thread
                        // relays origin-to-client bytes until the origin closes.
                        new Thread(() -> {
                            try {
                                in.transferTo(t.getOutputStream());
                            } catch (Exception ex) {
                                // ends
                            }
                        }).start();
                        t.getInputStream().transferTo(out);
                    }
                }
            } catch (Exception ex) {
                // ends
            }
        }).start();
        return ss.getLocalPort();
    }

    @Test
    void httpProxyGetsTheAbsoluteUrl() throws Exception {
        int up = fakeUpstream("HTTP/1.1 200 OK\r\nContent-Length: 8\r\n\r\nupstream");
        ServerSocket proxy = ProxyTestSupport.startProxy("httpProxy=127.0.0.1:" + up + "\n");
        String r = ProxyTestSupport.get(proxy.getLocalPort(), "http://127.0.0.1:" + originPort + "/x?y=1");
        assertTrue(r.endsWith("upstream"), r);
        assertEquals("GET http://127.0.0.1:" + originPort + "/x?y=1 HTTP/1.1", firstLine);
        proxy.close();
    }

    @Test
    void socksProxyCarriesTheRequest() throws Exception {
        ServerSocket proxy = ProxyTestSupport.startProxy("socksProxy=127.0.0.1:" + socks(0) + "\n");
        String r = ProxyTestSupport.get(proxy.getLocalPort(), "http://127.0.0.1:" + originPort + "/");
        // The SOCKS reply contains zero bytes, so finding none shows that no part of the handshake
        // leaked into the HTTP answer.
        assertTrue(r.startsWith("HTTP/1.1 200 ") && r.endsWith("\r\n\r\norigin") && !r.contains("\0"), r);
        proxy.close();
    }

    @Test
    void httpsUrlIsFetchedOverSsl() throws Exception {
        Path ks = Files.createTempDirectory("tls").resolve("ks.p12");
        // keytool makes an RSA key pair with a self-signed certificate for CN=localhost and a DNS
        // name of localhost, valid for 2 days.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "t",
                "-keyalg", "RSA", "-keystore", ks.toString(), "-storepass", "secret", "-dname", "CN=localhost",
                "-ext", "san=dns:localhost", "-validity", "2").inheritIO().start();
        assertEquals(0, p.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new FileInputStream(ks.toFile()), "secret".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(store, "secret".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        // Trust comes from the same store, so the self-signed certificate is accepted.
        tmf.init(store);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // Installs the context as the JVM-wide default, so code in this JVM that uses the default
        // context trusts the certificate.
        SSLContext.setDefault(ctx);
        HttpsServer tls = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        tls.setHttpsConfigurator(new HttpsConfigurator(ctx));
        tls.createContext("/", ex -> {
            ex.sendResponseHeaders(200, 6);
            ex.getResponseBody().write("secure".getBytes());
            ex.close();
        });
        tls.start();
        ServerSocket proxy = ProxyTestSupport.startProxy("");
        // The host name localhost matches the certificate, so the fetch succeeds.
        String r = ProxyTestSupport.get(proxy.getLocalPort(), "https://localhost:" + tls.getAddress().getPort() + "/");
        assertTrue(r.endsWith("secure"), r);
        // The certificate is for localhost alone.
        r = ProxyTestSupport.get(proxy.getLocalPort(), "https://127.0.0.1:" + tls.getAddress().getPort() + "/");
        assertTrue(r.startsWith("HTTP/1.1 400 "), r);
        proxy.close();
        tls.stop(0);
    }

    @Test
    void refusalsByTheUpstreamGiveErrorStatus() throws Exception {
        // SOCKS reply code 2 is a refusal, and the proxy turns it into a 400.
        ServerSocket proxy = ProxyTestSupport.startProxy("socksProxy=127.0.0.1:" + socks(2) + "\n");
        assertTrue(ProxyTestSupport.get(proxy.getLocalPort(), "http://127.0.0.1:" + originPort + "/").startsWith("HTTP/1.1 400 "));
        proxy.close();

        // The upstream answers 403 with no body.
        int up = fakeUpstream("HTTP/1.1 403 Forbidden\r\n\r\n");
        proxy = ProxyTestSupport.startProxy("httpProxy=127.0.0.1:" + up + "\n");
        String r = ProxyTestSupport.exchange(proxy.getLocalPort(), "CONNECT 127.0.0.1:" + originPort + " HTTP/1.1\r\n\r\n");
        // The proxy passes on the upstream's 403 with the target and the upstream reason in its
        // status text.
        assertTrue(r.startsWith("HTTP/1.1 403 Cannot connect to 127.0.0.1:" + originPort + ", Forbidden\r\n"), r);
        // A CONNECT through an HTTP upstream is sent on to that upstream as a CONNECT.
        assertEquals("CONNECT 127.0.0.1:" + originPort + " HTTP/1.1", firstLine);
        proxy.close();

        proxy = ProxyTestSupport.startProxy("httpProxy=127.0.0.1:79\n");
        // Port 79 is refused as an http-proxy port with a 400 that names it.
        assertTrue(ProxyTestSupport.get(proxy.getLocalPort(), "http://127.0.0.1:" + originPort + "/")
                .startsWith("HTTP/1.1 400 Invalid http-proxy port = 127.0.0.1:79\r\n"));
        proxy.close();
    }
}
