/*
 * Tests name resolution through a configured DNS server. A daemon thread answers UDP queries on a
 * loopback port, an HTTP origin listens on loopback, and the proxy is started with its dnsServers
 * setting pointing at that port. The proxy-level tests fetch through names the fake server knows
 * or refuses. The nested tests drive a DnsResolverCache directly and read the shared query counter
 * to see whether a lookup went to the network.
 */
package org.belrario.proxy.globals.network.dns;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import dk.brivinor.lib.foundation.ref.FatRef;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.belrario.proxy.ProxyTestSupport;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

class DnsResolverCacheTest {

    /**
     * Names are in absolute form with the trailing dot, as dnsjava prints a question name.
     */
    private static final Set<String> KNOWN = Set.of("site.test.", "cache.test.");
    /**
     * Counts every packet received across all tests, so tests compare values before and after
     * rather than absolute counts.
     */
    private static final AtomicInteger queries = new AtomicInteger();
    private static InetAddress loopback;
    private static DatagramSocket dns;
    private static HttpServer origin;
    private static ServerSocket proxy;

    @BeforeAll
    static void start() throws Exception {
        loopback = InetAddress.getByName("127.0.0.1");
        dns = new DatagramSocket(0, loopback);
        Thread t = new Thread(DnsResolverCacheTest::answerQueries, "TestDnsResponder");
        // Daemon, so the blocking receive loop doesn't keep the JVM alive after the tests.
        t.setDaemon(true);
        t.start();
        origin = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        origin.createContext("/", ex -> {
            byte[] body = "hello from the origin".getBytes(StandardCharsets.US_ASCII);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        origin.start();
        proxy = ProxyTestSupport.startProxy("dnsServers=127.0.0.1:" + dns.getLocalPort() + "\n");
    }

    @AfterAll
    static void stop() throws Exception {
        proxy.close();
        origin.stop(0);
        dns.close();
    }

    /**
     * A tiny DNS server: A 127.0.0.1 (TTL 60) for the known names, an empty answer for their
     * AAAA, NXDOMAIN for anything else.
     */
    private static void answerQueries() {
        // One buffer is reused for every packet; each packet's data is copied to its own length
        // before parsing.
        byte[] buf = new byte[1024];
        while (!dns.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                dns.receive(p);
                queries.incrementAndGet();
                Message q = new Message(Arrays.copyOf(p.getData(), p.getLength()));
                Record question = q.getQuestion();
                Message r = new Message(q.getHeader().getID());
                // Sets the QR flag, which marks the message as a response.
                r.getHeader().setFlag(Flags.QR);
                r.addRecord(question, Section.QUESTION);
                if (!KNOWN.contains(question.getName().toString().toLowerCase())) {
                    r.getHeader().setRcode(Rcode.NXDOMAIN);
                } else if (question.getType() == Type.A) {
                    r.addRecord(new ARecord(question.getName(), DClass.IN, 60, loopback), Section.ANSWER);
                }
                byte[] out = r.toWire();
                dns.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
            } catch (Exception ex) {
                // closed at the end, or a bad packet: go on until closed
            }
        }
    }

    private static String getSite() throws Exception {
        return ProxyTestSupport.get(proxy.getLocalPort(), "http://site.test:" + origin.getAddress().getPort() + "/");
    }

    @Test
    void proxyResolvesThroughTheConfiguredServer() throws Exception {
        String resp = getSite();
        assertTrue(resp.contains("hello from the origin"), resp);
    }

    @Test
    void unknownNameGivesAnErrorStatusAndTheProxyGoesOn() throws Exception {
        String resp = ProxyTestSupport.get(proxy.getLocalPort(),
                "http://nowhere.test:" + origin.getAddress().getPort() + "/");
        assertTrue(resp.startsWith("HTTP/1."), resp);
        // Takes characters 9 to 11 of the status line, for example 400 from "HTTP/1.1 400 Bad
        // Request".
        int status = Integer.parseInt(resp.substring(9, 12));
        assertTrue(status >= 400 && status < 600, resp);
        // A failed lookup must not break later requests.
        String next = getSite();
        assertTrue(next.contains("hello from the origin"), next);
    }

    @Nested
    class LookupHost {

        private final DnsResolverCache cache = new DnsResolverCache(
                DnsResolverConfig.decode("127.0.0.1:" + dns.getLocalPort()), s -> { }, new FatRef<>(true));

        @Test
        void secondLookupWithinTheTtlSendsNoQuery() throws Exception {
            int before = queries.get();
            // The first lookup goes through query and must send at least one packet. The second
            // calls lookupHost directly within the 60-second TTL and must send none.
            InetAddress[] first = cache.query(c -> c.lookupHost("cache.test"));
            int sent = queries.get() - before;
            assertTrue(sent > 0);
            InetAddress[] second = cache.lookupHost("cache.test");
            assertEquals(sent, queries.get() - before);
            assertArrayEquals(new InetAddress[] {loopback}, first);
            assertArrayEquals(first, second);
        }

        @Test
        void unknownNameThrows() {
            // An NXDOMAIN reply surfaces as UnknownHostException.
            assertThrows(UnknownHostException.class, () -> cache.lookupHost("nowhere.test"));
        }
    }
}
