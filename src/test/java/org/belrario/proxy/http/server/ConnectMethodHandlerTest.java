/*
 * Tests the proxy's CONNECT handling. One test tunnels to a loopback server that echoes each byte
 * in upper case, and the other checks that a target port with nothing listening gives a 400
 * answer.
 */
package org.belrario.proxy.http.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.belrario.proxy.ProxyTestSupport;
import org.junit.jupiter.api.Test;

class ConnectMethodHandlerTest {

    @Test
    void tunnelsBytesBothWays() throws Exception {
        ServerSocket proxy = ProxyTestSupport.startProxy("");
        // The far end answers each byte with its upper case, and closes on '.'.
        ServerSocket far = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try (Socket s = far.accept()) {
                // Reading stops at '.' or at end of stream, and the '.' itself is not echoed.
                for (int ch; (ch = s.getInputStream().read()) >= 0 && ch != '.'; ) {
                    s.getOutputStream().write(Character.toUpperCase(ch));
                }
            } catch (Exception ex) {
                // ends
            }
        }).start();
        try (Socket s = new Socket("127.0.0.1", proxy.getLocalPort())) {
            // The 10-second read timeout makes a stuck tunnel fail the test instead of hanging it.
            s.setSoTimeout(10000);
            OutputStream os = s.getOutputStream();
            InputStream is = s.getInputStream();
            os.write(("CONNECT 127.0.0.1:" + far.getLocalPort() + " HTTP/1.1\r\n\r\n").getBytes());
            String head = "";
            // The head is read byte by byte so that no tunnelled bytes after the blank line are
            // consumed.
            while (!head.endsWith("\r\n\r\n")) {
                head += (char) is.read();
            }
            assertTrue(head.startsWith("HTTP/1.1 200 ") && head.contains("Connection: close"), head);
            os.write("abc".getBytes());
            // "abc" comes back through the tunnel as "ABC".
            assertEquals("ABC", new String(is.readNBytes(3)));
            os.write("xy.".getBytes());
            // The far end closing ends the tunnel.
            assertEquals("XY", ProxyTestSupport.readAll(is));
        } finally {
            far.close();
            proxy.close();
        }
    }

    @Test
    void refusedUpstreamGivesErrorStatus() throws Exception {
        ServerSocket proxy = ProxyTestSupport.startProxy("");
        // Binding port 0 and then closing leaves a port number with nothing listening on it.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        String r = ProxyTestSupport.exchange(proxy.getLocalPort(), "CONNECT 127.0.0.1:" + closed.getLocalPort() + " HTTP/1.1\r\n\r\n");
        assertTrue(r.startsWith("HTTP/1.1 400 "), r);
        proxy.close();
    }
}
