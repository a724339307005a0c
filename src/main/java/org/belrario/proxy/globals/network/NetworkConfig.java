package org.belrario.proxy.globals.network;

import org.belrario.proxy.globals.network.dns.DnsResolverConfig;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * How requests go out: directly or through an upstream HTTP or SOCKS5 proxy, and which DNS servers
 * resolve the names.
 */
public class NetworkConfig {
    @Nullable public final HostnamePort httpProxy;
    @Nullable public final HostnamePort socksProxy;
    @NotNull public final DnsResolverConfig dnsConfig;

    public NetworkConfig(@Nullable HostnamePort httpProxy, @Nullable HostnamePort socksProxy, @NotNull DnsResolverConfig dnsConfig) {
        this.httpProxy = httpProxy;
        this.socksProxy = socksProxy;
        this.dnsConfig = dnsConfig;
    }
}
