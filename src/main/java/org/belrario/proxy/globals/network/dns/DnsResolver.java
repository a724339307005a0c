/*
 * Resolves host names either through the JVM's InetAddress lookup or through a DnsResolverCache
 * chosen by the resolver config. All DnsResolver instances share one static map of caches keyed by
 * config equality. Configs with the same server text therefore share one cache, built with
 * whichever resolver asked first.
 */
package org.belrario.proxy.globals.network.dns;

import dk.brivinor.lib.foundation.ref.FatRef;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.belrario.proxy.globals.log.Logger;
import org.belrario.proxy.globals.log.PrefixedLogger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DnsResolver implements Logger {

	@NotNull
	private final Logger logger;

	@NotNull
	private FatRef<Boolean> debugNetworkConfig;

	public DnsResolver(@NotNull Logger parentLogger, @NotNull FatRef<Boolean> debugNetworkConfig) {
		this.logger = new PrefixedLogger(parentLogger, "DNS");
		this.debugNetworkConfig = debugNetworkConfig;
	}


	public InetAddress[] getAllByName(@NotNull DnsResolverConfig resolverConfig, @NotNull String host) throws Exception {
		if (resolverConfig.isNativeResolver) {
			return useNative(host, "config");
		}
		// Literal dotted IPv4 addresses and anything with a colon (IPv6) are resolved natively.
		if ((host.length() >= 7) && isDottedVersion4(host)) {
			return useNative(host, "dotted IPv4");
		}
		if (host.indexOf(':') >= 0) {
			return useNative(host, "colon IPv6");
		}
		// Otherwise query through a cache shared per resolver config:
		DnsResolverCache drc;
		// Holding the lock across lookup and insert keeps two threads with equal configs from
		// creating two caches.
		synchronized (caches) {
			drc = caches.get(resolverConfig);
			if (drc == null) {
				drc = new DnsResolverCache(resolverConfig, this, debugNetworkConfig);
				caches.put(resolverConfig, drc);
			}
		}
		return drc.query(dnsResolver -> dnsResolver.lookupHost(host));
	}


	private InetAddress[] useNative(@NotNull String host, @NotNull String why) throws Exception {
		try {
			InetAddress[] result = InetAddress.getAllByName(host);
			if (debugNetworkConfig.get()) {
				logger.ln("Native (" + why + ") DNS resolved '" + host + "' to: " + Arrays.toString(result));
			}
			return result;
		} catch (Exception ex) {
			if (debugNetworkConfig.get()) {
				logger.ln("Native DNS failed to resolve '" + host + "'.");
			}
			throw ex;
		}
	}

	@Override
	public void ln(@Nullable String msg) {
		this.logger.ln(msg);
	}


	private static boolean isDottedVersion4(String host) {
		// See if it's a dotted decimal IPv4 address with four non-empty numeric parts:
		int len = host.length();
		int dots = 0;
		char ch;
		int minAllowedDotIndex = 1;
		for (int i = 0; i < len; i++) {
			ch = host.charAt(i);
			if (ch == '.') {
				if ((dots == 3) || (i < minAllowedDotIndex)) {
					return false;
				}
				dots++;
				minAllowedDotIndex = i + 2;
			} else {
				if ((ch < '0') || (ch > '9')) {
					return false;
				}
			}
		}
		return (dots == 3) && (minAllowedDotIndex <= len);
	}


	private static final Map<DnsResolverConfig,DnsResolverCache> caches = new HashMap<>();


}
