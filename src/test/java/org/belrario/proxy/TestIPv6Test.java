/*
 * Runs TestIPv6.main with the given names and checks what it prints to standard error. The run
 * method captures that output by swapping System.err and restores it even when main throws.
 */
package org.belrario.proxy;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

class TestIPv6Test {

    private static String run(String... args) {
        PrintStream old = System.err;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        System.setErr(new PrintStream(bos, true));
        try {
            TestIPv6.main(args);
        } finally {
            System.setErr(old);
        }
        return bos.toString();
    }

    @Test
    void resolvesAndConnectsToPort80() throws Exception {
        ServerSocket ss = null;
        try {
            // Binds port 80 on loopback when possible so that a connection there can succeed. If
            // binding fails, the test goes on, as the code comment notes something already listens
            // on port 80.
            ss = new ServerSocket(80, 5, InetAddress.getByName("127.0.0.1"));
        } catch (Exception ex) {
            // something listens on port 80 already
        }
        try {
            String out = run("127.0.0.1", "localhost");
            assertTrue(out.contains("as bytes: 7f000001"), out);
            assertTrue(out.contains("-----\n") || out.contains("-----\r\n"), out);
            // Splitting on a phrase gives one more piece than there are occurrences, so 3 means it
            // appears twice, once per name given.
            assertTrue(out.split("Got connection\\.").length == 3, out);
            assertTrue(out.split("All Done\\.").length == 3, out);
        } finally {
            if (ss != null) ss.close();
        }
    }

    @Test
    void unknownNameGivesException() {
        String out = run("no-such-host.invalid");
        assertTrue(out.contains("Got exception: UnknownHostException"), out);
    }
}
