package org.belrario.proxy;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Starts the proxy through its real start, and talks raw HTTP to it.
 */
public class ProxyTestSupport {

    /**
     * Starts a proxy on a free loopback port with the given settings lines, and with any rule
     * files given as name=text pairs beside its settings file.
     */
    public static ServerSocket startProxy(String settings, String... ruleFiles) throws Exception {
        Path dir = Files.createTempDirectory("proxy");
        for (int i = 0; i + 1 < ruleFiles.length; i += 2) {
            Files.writeString(dir.resolve(ruleFiles[i]), ruleFiles[i + 1]);
        }
        Path p = dir.resolve("proxy.properties");
        Files.writeString(p, "port=0\nbindAddress=127.0.0.1\n" + settings);
        return ProxyMain.start(p.toString());
    }

    /**
     * Sends the raw request and gives all that comes back until the proxy closes the connection.
     */
    public static String exchange(int port, String rawRequest) throws Exception {
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.setSoTimeout(20000);
            OutputStream os = s.getOutputStream();
            os.write(rawRequest.getBytes(StandardCharsets.ISO_8859_1));
            os.flush();
            return readAll(s.getInputStream());
        }
    }

    public static String readAll(InputStream is) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        is.transferTo(bos);
        return bos.toString(StandardCharsets.ISO_8859_1);
    }

    /**
     * A GET through the proxy, closing after the answer.
     */
    public static String get(int proxyPort, String url) throws Exception {
        return exchange(proxyPort, "GET " + url + " HTTP/1.1\r\nHost: x\r\nConnection: close\r\n\r\n");
    }
}
