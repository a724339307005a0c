/*
 * Holds one run's shared settings and services; ProxyMain.start replaces the defaults below before
 * the listener thread starts.
 */
package org.belrario.proxy.globals;

import dk.brivinor.lib.foundation.ref.FatRef;

import java.util.Collections;
import java.util.List;

import org.belrario.proxy.globals.log.Logger;
import org.belrario.proxy.globals.network.NetworkConfig;
import org.belrario.proxy.globals.network.dns.DnsResolverConfig;
import org.belrario.proxy.http.client.cache.HttpClientCache;
import org.belrario.proxy.rhino.runtime.RhinoRuntimeCache;
import org.belrario.proxy.rule.RequestRule;
import org.jetbrains.annotations.NotNull;

/**
 * What the whole program shares: the settings and the caches. The start fills it from the settings
 * file.
 */
public class GlimmerGlobals {
    public boolean debugFlag;
    public boolean debugVerbose;
    public boolean debugHttpServer;
    public boolean debugFilters;
    /**
     * Wrapped in FatRef so that the objects given the reference, such as the DNS and HTTP client
     * caches, read the current value on each use.
     */
    @NotNull public final FatRef<Boolean> debugHttpClient = new FatRef<>(false);
    @NotNull public final FatRef<Boolean> debugNetworkConfig = new FatRef<>(false);

    /**
     * Until replaced, each log line goes to standard error.
     */
    @NotNull public Logger logger = s -> System.err.println(s);
    /**
     * By default requests go out directly, through no upstream proxy, with the native resolver.
     */
    @NotNull public NetworkConfig networkConfig = new NetworkConfig(null, null, DnsResolverConfig.NATIVE_RESOLVER);
    @NotNull public List<RequestRule> requestRules = Collections.emptyList();
    @NotNull public final RhinoRuntimeCache rhinoRuntimeCache = new RhinoRuntimeCache();
    /**
     * Null until ProxyMain.start sets it.
     */
    public HttpClientCache httpClientCache;
}
