package org.belrario.proxy.http.client.cache;

import dk.brivinor.lib.connectionCache.ConnectionCache;
import dk.brivinor.lib.connectionCache.ConnectionInfo;
import dk.brivinor.lib.foundation.ref.FatRef;

import org.belrario.proxy.globals.log.Logger;
import org.belrario.proxy.globals.log.PrefixedLogger;
import org.belrario.proxy.globals.network.dns.DnsResolver;
import org.belrario.proxy.http.client.connection.HttpClientConnection;
import org.belrario.proxy.http.client.connection.KeepAliveException;
import org.belrario.proxy.proxyRequest.ClientAbortedException;
import org.jetbrains.annotations.NotNull;

/**
 * A cache of HTTP connections for a single {@link HttpClientCacheKey}.
 * New connections are CacheableHttpConnections wrapping HttpClientConnections.
 *
 */
public class HostHttpConnectionCache extends ConnectionCache<CacheableHttpConnection, HttpClientConnection> {

  @NotNull
  final HttpClientCacheKey key;
  @NotNull
  public final DnsResolver dnsResolver;
  @NotNull
  private final Logger parentLogger;
  @NotNull
  private final FatRef<Boolean> debugHttpClient;

  /**
   * One index is shared by every connection this cache creates, so they all see the same address
   * choice.
   */
  @NotNull
  private final FatRef<Integer> ipAddressIndex = new FatRef<Integer>(0);

  private int connectionSerial;

  @Override
  protected void handleExceptionWhileUsingConnection(@NotNull Throwable ex) {
    // Some exceptions may be ignored.
    if (ex instanceof KeepAliveException || ex instanceof ClientAbortedException) {
      return;
    }
    super.handleExceptionWhileUsingConnection(ex);
  }

  @Override
  protected boolean isDeadConnection(@NotNull Throwable ex) {
    return ex instanceof KeepAliveException;
  }

  @NotNull
  @Override
  protected ConnectionInfo<HttpClientConnection> createNewConnection() throws Exception {
    // The serial starts at 1 and grows with each new connection, giving every connection a
    // distinct log prefix. The prefix uses tcpHost, which is the proxy when one is set.
    String prefix = key.tcpHost.hostnamePort + " #" + (++connectionSerial);
    final Logger connLogger = new PrefixedLogger(parentLogger, prefix);
    final HttpClientConnection conn = new HttpClientConnection(
        dnsResolver, key,
        key.ssl, connLogger, ipAddressIndex, debugHttpClient);
    return new CacheableHttpConnection(conn);
  }

  /**
   * Ctor.
   *
   * @param cacheName      name of the cache
   * @param key            The cache key, including URL components and DNS config.
   * @param dnsResolver    used to resolve DNS names
   * @param parentLogger   Used for logging
   * @param debugHttpClient controls debug-logging
   */
  public HostHttpConnectionCache(@NotNull String cacheName, @NotNull HttpClientCacheKey key, @NotNull DnsResolver dnsResolver, @NotNull Logger parentLogger, @NotNull FatRef<Boolean> debugHttpClient) {
    super(cacheName, Integer.MAX_VALUE);
    this.dnsResolver = dnsResolver;
    this.key = key;
    this.parentLogger = parentLogger;
    this.debugHttpClient = debugHttpClient;
  }

}
