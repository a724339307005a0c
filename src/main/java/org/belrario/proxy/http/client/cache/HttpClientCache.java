/*
 * Maps each route key to its own HostHttpConnectionCache. Each cache is created on the first
 * request for its key and kept for later ones, and all of them share one DNS resolver, logger and
 * debug flag.
 */
package org.belrario.proxy.http.client.cache;

import dk.brivinor.lib.foundation.ref.FatRef;

import java.util.HashMap;
import java.util.Map;

import org.belrario.proxy.globals.log.Logger;
import org.belrario.proxy.globals.network.dns.DnsResolver;
import org.jetbrains.annotations.NotNull;

/**
 * The program's client connections: one HostHttpConnectionCache per route.
 */
public class HttpClientCache {
    @NotNull public final DnsResolver dnsResolver;
    @NotNull private final Logger logger;
    @NotNull private final FatRef<Boolean> debugHttpClient;
    /**
     * A plain HashMap, guarded by get being synchronized.
     */
    private final Map<HttpClientCacheKey, HostHttpConnectionCache> caches = new HashMap<>();

    public HttpClientCache(@NotNull DnsResolver dnsResolver, @NotNull Logger logger, @NotNull FatRef<Boolean> debugHttpClient) {
        this.dnsResolver = dnsResolver;
        this.logger = logger;
        this.debugHttpClient = debugHttpClient;
    }

    @NotNull
    public synchronized HostHttpConnectionCache get(@NotNull HttpClientCacheKey key) {
        // Keys that are equal by equals() share one cache; the lock keeps two threads from
        // building two caches for the same key.
        return caches.computeIfAbsent(key, k -> new HostHttpConnectionCache(
                k.tcpHost.hostnamePort, k, dnsResolver, logger, debugHttpClient));
    }
}
