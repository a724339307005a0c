/*
 * Boots the proxy. It loads a properties file and copies the debug flags, upstream proxy and DNS
 * settings, and request rule files into one shared GlimmerGlobals. It then builds the HTTP client
 * cache on a DNS resolver. A listener thread accepts browser sockets and gives each one its own
 * HttpServerConnection thread, and all of them share those globals.
 */
package org.belrario.proxy;

import dk.brivinor.lib.foundation.exception.ExceptionUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.belrario.proxy.globals.GlimmerGlobals;
import org.belrario.proxy.globals.network.HostnamePort;
import org.belrario.proxy.globals.network.NetworkConfig;
import org.belrario.proxy.globals.network.dns.DnsResolver;
import org.belrario.proxy.globals.network.dns.DnsResolverConfig;
import org.belrario.proxy.http.client.cache.HttpClientCache;
import org.belrario.proxy.http.server.HttpServerConnection;
import org.belrario.proxy.rule.RequestRule;
import org.jetbrains.annotations.NotNull;

/**
 * Starts the proxy with the settings file named as the first argument, proxy.properties by default.
 */
public class ProxyMain {

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? args[0] : "proxy.properties");
    }

    /**
     * Reads the settings, listens on bindAddress:port and serves each accepted browser connection
     * in a thread of its own. Closing the returned socket stops the accepting.
     */
    @NotNull
    public static ServerSocket start(@NotNull String settingsPath) throws Exception {
        // Made absolute so that getParentFile below is non-null when relative rule file names are
        // resolved.
        File settingsFile = new File(settingsPath).getAbsoluteFile();
        Properties p = new Properties();
        // Read as UTF-8 through a Reader; Properties.load on a raw stream would take ISO-8859-1.
        try (Reader r = new InputStreamReader(new FileInputStream(settingsFile), StandardCharsets.UTF_8)) {
            p.load(r);
        }
        GlimmerGlobals globals = new GlimmerGlobals();
        globals.debugFlag = flag(p, "debugFlag");
        globals.debugVerbose = flag(p, "debugVerbose");
        globals.debugHttpServer = flag(p, "debugHttpServer");
        globals.debugFilters = flag(p, "debugFilters");
        globals.debugHttpClient.set(flag(p, "debugHttpClient"));
        globals.debugNetworkConfig.set(flag(p, "debugNetworkConfig"));
        globals.networkConfig = new NetworkConfig(HostnamePort.parse(p.getProperty("httpProxy")),
                HostnamePort.parse(p.getProperty("socksProxy")), DnsResolverConfig.decode(p.getProperty("dnsServers")));

        List<RequestRule> rules = new ArrayList<>();
        // Names may be separated by commas, semicolons or whitespace; a leading separator or an
        // empty setting yields an empty name, which is skipped.
        for (String name : p.getProperty("requestRules", "").trim().split("[,;\\s]+")) {
            if (!name.isEmpty()) {
                // A relative name is taken from the settings file's folder, not from the working
                // directory.
                File f = new File(name).isAbsolute() ? new File(name) : new File(settingsFile.getParentFile(), name);
                rules.add(new RequestRule(f.getName(), Files.readString(f.toPath())));
            }
        }
        globals.requestRules = rules;
        globals.httpClientCache = new HttpClientCache(new DnsResolver(globals.logger, globals.debugNetworkConfig),
                globals.logger, globals.debugHttpClient);

        int port = Integer.parseInt(p.getProperty("port", "8080").trim());
        InetAddress bindAddress = InetAddress.getByName(p.getProperty("bindAddress", "127.0.0.1").trim());
        ServerSocket ss = new ServerSocket(port, 50, bindAddress);
        globals.logger.ln("Proxy listening on " + bindAddress.getHostAddress() + ":" + ss.getLocalPort()
                + " with " + rules.size() + " request rule(s).");
        new Thread(() -> {
            // Closing ss makes accept throw; the loop then sees isClosed and ends without logging,
            // while any other accept failure is logged and the loop goes on.
            while (!ss.isClosed()) {
                try {
                    Socket skt = ss.accept();
                    new Thread(new HttpServerConnection(globals, skt), "HttpServerConnection").start();
                } catch (Exception ex) {
                    if (!ss.isClosed()) {
                        globals.logger.ln("Accept failed: " + ExceptionUtils.getExMsg(ex));
                    }
                }
            }
        }, "ProxyListener").start();
        return ss;
    }

    /**
     * Only "true", in any case and after trimming, is true; a missing key or any other text is
     * false.
     */
    private static boolean flag(@NotNull Properties p, @NotNull String key) {
        return Boolean.parseBoolean(p.getProperty(key, "false").trim());
    }
}
