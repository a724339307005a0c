/*
 * Identifies one reusable HTTP client connection by its DNS configuration, optional HTTP and SOCKS
 * proxies, target host-port and SSL flag. The constructor works out which host the TCP socket
 * reaches and which host first receives HTTP. It rejects a missing host, a port below a per-role
 * minimum, and an overlong host name behind SOCKS. equals and hashCode use only the five inputs.
 */
package org.belrario.proxy.http.client.cache;

import java.io.IOException;

import org.belrario.proxy.globals.network.HostnamePort;
import org.belrario.proxy.globals.network.dns.DnsResolverConfig;
import org.belrario.proxy.http.data.Headers;
import org.belrario.proxy.util.HttpException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HttpClientCacheKey {

  @NotNull
  public final DnsResolverConfig dnsConfig;
  @Nullable
  public final HostnamePort httpProxy;
  @Nullable
  public final HostnamePort socksProxy;
  @Nullable
  public final HostnamePort requestHostPort;

  /**
   * The host the TCP connection goes to - i.e. socksProxy, httpProxy or
   * requestHostPort, in that order of preference.
   */
  @NotNull
  public final HostnamePort tcpHost;
  /**
   * If true, the site makes an SSL connection.
   */
  public final boolean ssl;
  /**
   * The first HTTP host - i.e. httpProxy, or else requestHostPort.
   */
  @NotNull
  public final HostnamePort firstHttpHost;

  public HttpClientCacheKey(@NotNull DnsResolverConfig dnsConfig, @Nullable HostnamePort httpProxy, @Nullable HostnamePort socksProxy, @Nullable HostnamePort requestHostPort, boolean ssl) throws Exception {
    this.dnsConfig = dnsConfig;
    this.httpProxy = httpProxy;
    this.socksProxy = socksProxy;
    this.requestHostPort = requestHostPort;
    this.ssl = ssl;

    // SOCKS takes precedence for the socket. With both proxies set, TCP goes to socksProxy while
    // firstHttpHost below is still httpProxy.
    if (socksProxy != null) {
      tcpHost = socksProxy;
    } else if (httpProxy != null) {
      tcpHost = httpProxy;
    } else if (requestHostPort != null) {
      tcpHost = requestHostPort;
    } else {
      throw new NullPointerException("All of socksProxy, httpProxy and httpServer are null.");
    }

    if (httpProxy != null) {
      firstHttpHost = httpProxy;
    } else if (requestHostPort != null) {
      firstHttpHost = requestHostPort;
    } else {
      throw new NullPointerException("Both httpProxy and httpServer are null.");
    }

    // The real site must be known for SSL even when a proxy already supplies tcpHost.
    if (ssl && requestHostPort == null) throw new NullPointerException("requestHostPort must not be null for SSL requests.");

    // Ports are checked after the hosts are chosen. For example, a request port of 79 fails the
    // minimum of 80 and becomes a 400 HttpException, while 443 passes.
    checkPort(socksProxy, 20, "socks-proxy port");
    checkPort(httpProxy, 80, "http-proxy port");
    checkPort(requestHostPort, 80, "request site port");

    // The check applies to firstHttpHost, which is httpProxy when present, otherwise
    // requestHostPort.
    if (socksProxy != null && firstHttpHost.hostname.length() > 255) {
      throw new IOException("Host names cannot be more than 255 chars when using SOCKS5");
    }
  }

  /**
   * Throws an exception if hp (if not null) has a port less than minPort. If so,
   * the exception's message uses desc as description of the type of port.
   */
  private static void checkPort(@Nullable HostnamePort hp, int minPort, String desc) throws Exception {
    // A null host is skipped, so absent proxies always pass.
    if (hp != null && hp.port < minPort) {
      Headers h = new Headers(400, "Invalid " + desc + " = " + hp.hostnamePort);
      throw new HttpException(h);
    }

  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    HttpClientCacheKey key = (HttpClientCacheKey) o;
    // tcpHost and firstHttpHost are left out because they are fully derived from the compared
    // fields.
    return key.ssl == ssl &&
            HostnamePort.equals(key.requestHostPort, requestHostPort) &&
            HostnamePort.equals(key.httpProxy, httpProxy) &&
            HostnamePort.equals(key.socksProxy, socksProxy) &&
            key.dnsConfig.equals(dnsConfig);
  }

  @Override
  public int hashCode() {
    int result = dnsConfig.hashCode();
    result = 31 * result + (httpProxy != null ? httpProxy.hashCode() : 0);
    result = 31 * result + (socksProxy != null ? socksProxy.hashCode() : 0);
    result = 31 * result + (requestHostPort != null ? requestHostPort.hashCode() : 0);
    // ssl adds 3 after the multiply chain, so keys differing only in ssl still hash apart.
    result += ssl ? 3 : 0;
    return result;
  }
}
