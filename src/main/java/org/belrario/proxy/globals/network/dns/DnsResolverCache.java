package org.belrario.proxy.globals.network.dns;

import dk.brivinor.lib.foundation.ref.FatRef;

import java.net.InetAddress;

import org.belrario.proxy.globals.log.Logger;
import org.jetbrains.annotations.NotNull;

public class DnsResolverCache {
    public interface Query {
        InetAddress[] run(@NotNull DnsResolverCache cache) throws Exception;
    }

    public DnsResolverCache(@NotNull DnsResolverConfig config, @NotNull Logger logger, @NotNull FatRef<Boolean> debugNetworkConfig) {
    }

    public InetAddress[] query(@NotNull Query q) throws Exception {
        return q.run(this);
    }

    public InetAddress[] lookupHost(@NotNull String host) throws Exception {
        throw new UnsupportedOperationException("DNS servers come with the DNS issue.");
    }
}
