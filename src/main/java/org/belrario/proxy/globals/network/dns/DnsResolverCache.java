/*
 * Resolves host names through dnsjava's SimpleResolver. It asks each configured server in turn for
 * A and AAAA records and caches the first nonempty answer under the lower-cased name. Each entry
 * expires after the smallest record TTL, so a repeat lookup within that time needs no network.
 * query wraps any lookup to log how long it took when network debugging is on.
 */
package org.belrario.proxy.globals.network.dns;

import dk.brivinor.lib.foundation.exception.ExceptionUtils;
import dk.brivinor.lib.foundation.ref.FatRef;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.belrario.proxy.globals.log.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xbill.DNS.AAAARecord;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

/**
 * Resolves names with A and AAAA queries to the servers of one resolver config, asked in order
 * until one gives addresses, and keeps each answer for the smallest TTL of its records.
 */
public class DnsResolverCache {

    /**
     * A lookup for query to time; it is given this cache so it can call lookupHost.
     */
    public interface Query {
        InetAddress[] run(@NotNull DnsResolverCache cache) throws Exception;
    }

    /**
     * Set on each SimpleResolver, so a server that does not answer holds up the lookup about this
     * long before the next server is tried.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(3);

    @NotNull
    private final DnsResolverConfig config;
    @NotNull
    private final Logger logger;
    @NotNull
    private final FatRef<Boolean> debugNetworkConfig;

    /** Lower-case host name to its answer; entries are replaced once expired. */
    private final Map<String, Entry> cache = new ConcurrentHashMap<>();

    private static final class Entry {
        @NotNull final InetAddress[] addresses;
        /**
         * Wall-clock milliseconds; the entry counts as a hit only while this is later than now.
         */
        final long expiresAt;

        Entry(@NotNull InetAddress[] addresses, long expiresAt) {
            this.addresses = addresses;
            this.expiresAt = expiresAt;
        }
    }

    public DnsResolverCache(@NotNull DnsResolverConfig config, @NotNull Logger logger, @NotNull FatRef<Boolean> debugNetworkConfig) {
        this.config = config;
        this.logger = logger;
        this.debugNetworkConfig = debugNetworkConfig;
    }

    public InetAddress[] query(@NotNull Query q) throws Exception {
        long start = System.currentTimeMillis();
        try {
            return q.run(this);
        } finally {
            // In finally, so failed lookups are timed too; the flag is read on each call, so it
            // can be switched on while the program runs.
            if (debugNetworkConfig.get()) {
                logger.ln("Lookup through [" + config.description + "] took " + (System.currentTimeMillis() - start) + " msecs.");
            }
        }
    }

    public InetAddress[] lookupHost(@NotNull String host) throws Exception {
        boolean debug = debugNetworkConfig.get();
        // Lower-cased with Locale.ROOT, so "Example.COM" and "example.com" share one entry
        // whatever the default locale is.
        String key = host.toLowerCase(Locale.ROOT);
        Entry e = cache.get(key);
        if (e != null && e.expiresAt > System.currentTimeMillis()) {
            if (debug) {
                logger.ln("Cache hit for '" + host + "': " + Arrays.toString(e.addresses));
            }
            // A copy, so a caller that changes the array cannot alter the cached answer.
            return e.addresses.clone();
        }
        Name name;
        try {
            // Relative to the root, so the name is sent fully qualified.
            name = Name.fromString(host, Name.root);
        } catch (TextParseException ex) {
            // A malformed name fails the same way as an unresolvable one, with
            // UnknownHostException.
            throw new UnknownHostException(host + ": " + ex.getMessage());
        }
        for (String server : config.serverList) {
            List<InetAddress> found = new ArrayList<>();
            // An array of one so ask can lower it; it starts at the maximum so the first record's
            // TTL always wins.
            long[] minTtl = {Long.MAX_VALUE};
            try {
                SimpleResolver resolver = new SimpleResolver(serverAddress(server));
                resolver.setTimeout(TIMEOUT);
                ask(resolver, host, name, Type.A, found, minTtl);
                ask(resolver, host, name, Type.AAAA, found, minTtl);
            } catch (Exception ex) {
                if (debug) {
                    logger.ln("Server " + server + " failed for '" + host + "': " + ExceptionUtils.getExMsg(ex));
                }
                continue;
            }
            if (found.isEmpty()) {
                if (debug) {
                    logger.ln("Server " + server + " gave no address for '" + host + "'.");
                }
                continue;
            }
            InetAddress[] result = found.toArray(new InetAddress[0]);
            long now = System.currentTimeMillis();
            // TTLs are in seconds: records with TTL 300 and 60 give an entry that expires at now +
            // 60000 ms.
            cache.put(key, new Entry(result, now + minTtl[0] * 1000L));
            if (debug) {
                logger.ln("Server " + server + " resolved '" + host + "' to " + Arrays.toString(result) + ", TTL " + minTtl[0] + " s.");
            }
            return result.clone();
        }
        // Reached when every server failed or gave nothing, or when the server list is empty.
        throw new UnknownHostException(host);
    }

    /**
     * Sends one query and adds the addresses of the answer section's records of that type,
     * named by the host as asked (as the native resolver does).
     */
    private static void ask(@NotNull SimpleResolver resolver, @NotNull String host, @NotNull Name name, int type,
            @NotNull List<InetAddress> found, long[] minTtl) throws Exception {
        Message response = resolver.send(Message.newQuery(Record.newRecord(name, type, DClass.IN)));
        for (Record r : response.getSection(Section.ANSWER)) {
            @Nullable InetAddress a = null;
            if (r instanceof ARecord) {
                a = ((ARecord) r).getAddress();
            } else if (r instanceof AAAARecord) {
                a = ((AAAARecord) r).getAddress();
            }
            if (a != null) {
                // getByAddress with the asked host keeps that name on the result without a reverse
                // lookup; other record types in the answer, such as CNAME, add nothing.
                found.add(InetAddress.getByAddress(host, a.getAddress()));
                minTtl[0] = Math.min(minTtl[0], r.getTTL());
            }
        }
    }

    /**
     * "host" or "host:port"; port 53 unless given. An IPv6 literal has no port.
     */
    @NotNull
    private static InetSocketAddress serverAddress(@NotNull String server) throws Exception {
        int colon = server.lastIndexOf(':');
        if (colon > 0 && colon == server.indexOf(':')) {
            return new InetSocketAddress(InetAddress.getByName(server.substring(0, colon)), Integer.parseInt(server.substring(colon + 1)));
        }
        return new InetSocketAddress(InetAddress.getByName(server), SimpleResolver.DEFAULT_PORT);
    }
}
