package org.belrario.proxy.http.client.connection;

import dk.brivinor.lib.foundation.exception.ExceptionUtils;
import dk.brivinor.lib.foundation.ref.FatRef;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.belrario.proxy.globals.log.Logger;
import org.belrario.proxy.http.client.cache.HttpClientCacheKey;
import org.belrario.proxy.http.data.Headers;
import org.belrario.proxy.util.HttpException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A wrapper for the actual socket connecting sequence, including SOCKS
 * handshake, CONNECT and SSL.
 */
class HttpSocketConnector implements Logger {

  // ---- Fields ----

  final @NotNull Logger parentLogger;

  final @NotNull HttpClientCacheKey key;

  // Connected to iaddr; replaced by an SSL socket when key.ssl is set.
  Socket skt;

  BufferedInputStream is;

  OutputStream os;

  // ---- Main constructor ----

  /**
   * Connects a socket to iaddr on key.tcpHost.port. Performs a SOCKS handshake
   * first if a socks proxy is configured.
   *
   * @param useCONNECT On true, and if an HTTP proxy is configured, makes an
   *          HTTP CONNECT request to key.requestHostPort.
   * @throws Exception If connecting, a handshake, the CONNECT request or
   *           starting SSL fails.
   */
  HttpSocketConnector(@NotNull Logger parentLogger, @NotNull InetAddress iaddr,
      @NotNull HttpClientCacheKey key, boolean useCONNECT, boolean longTimeout, String debugAddressDesc,
      FatRef<String> stateDescRef, boolean debugFlag) throws Exception {

    this.parentLogger = parentLogger;
    this.key = key;
    InetSocketAddress saddr = new InetSocketAddress(iaddr, key.tcpHost.port);

    // NO_PROXY keeps any JVM-wide proxy settings from applying; a SOCKS proxy is handled by the
    // handshake below.
    skt = new Socket(Proxy.NO_PROXY);
    // Connect timeout in milliseconds (20 or 5 seconds).
    int timeout = longTimeout ? 20000 : 5000;
    try {
      // Disable Nagle alg to reduce latency for small requests/responses.
      skt.setTcpNoDelay(true);
      // 10 minute read timeout.
      skt.setSoTimeout(600000);

      if (debugFlag) {
        ln("Connects to " + debugAddressDesc);
      }
      stateDescRef.set("Connects to " + debugAddressDesc);
      
      long st0 = System.currentTimeMillis();
      skt.connect(saddr, timeout);
      if (debugFlag) {
        long dur = System.currentTimeMillis() - st0;
        ln("Got connection to " + debugAddressDesc + " in " + dur + " msecs.");
      }

      if (key.socksProxy != null) {
        // When SSL follows, these streams serve only the SOCKS and CONNECT exchanges, so they get
        // small buffers; they are replaced once SSL starts.
        makeStreams(key.ssl);
        if (debugFlag) {
          ln("makes socks5 handshake with " + debugAddressDesc);
        }
        stateDescRef.set("makes socks5 handshake with " + debugAddressDesc);
        performSocksHandshake();
      }

      if (useCONNECT && key.httpProxy != null) {
        // Streams already made for the SOCKS handshake are kept.
        if (is == null) {
          makeStreams(key.ssl);
        }

        if (debugFlag) {
          ln("Sends CONNECT request to " + debugAddressDesc);
        }
        stateDescRef.set("Sends CONNECT request to " + debugAddressDesc);
        // The CONNECT target comes from requestHostPort, so it must be present.
        if (key.requestHostPort == null) {
          throw new Exception("key.requestHostPort is null");
        }
        send("CONNECT " + key.requestHostPort.hostnamePort + " HTTP/1.1\r\n");
        send("Host: " + key.requestHostPort.hostnamePort + "\r\n");
        // The CONNECT request always asks for the connection to be closed.
        send("Connection: close\r\n");
        send("\r\n");
        os.flush();

        if (debugFlag) {
          ln("Reads response from http-proxy for CONNECT to " + key.requestHostPort.hostnamePort);
        }
        stateDescRef.set("Waits for CONNECT request from " + debugAddressDesc);
        
        // The whole CONNECT request was flushed above, so sending is already complete.
        FatRef<Boolean> hasCompletedSendingRequest = new FatRef<Boolean>(true);
        HttpResponseHeaderReader r = new HttpResponseHeaderReader("CONNECT", //
            skt, false, is, debugFlag, this, "CONNECT request: ", //
            hasCompletedSendingRequest, stateDescRef);
        HttpResponseInfo ri = r.getResponseInfo();
        // Any status other than 200 aborts the connect; the proxy's status code and message go
        // into the HttpException.
        if (ri.headers.status != 200) {
          Headers h = new Headers(ri.headers.status, "Cannot connect to "
              + key.requestHostPort.hostnamePort + ", " + ri.headers.statusMessage);
          throw new HttpException(h);
        }
      }

      if (key.ssl) {
        stateDescRef.set("Starts SSL to " + debugAddressDesc);
        
        if (debugFlag) {
          ln("Starts SSL.");
          st0 = System.currentTimeMillis();
        }
        if (key.requestHostPort == null) {
          throw new Exception("key.requestHostPort is null");
        }
        SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
        // Layers SSL over the connected socket, which may be a SOCKS or CONNECT tunnel. With
        // autoClose true, closing the SSL socket also closes the plain one. The server's
        // certificate must be issued for the requested host name.
        SSLSocket sslSkt = (SSLSocket) factory.createSocket(skt, key.requestHostPort.hostname,
            key.requestHostPort.port, true);
        SSLParameters sslParams = sslSkt.getSSLParameters();
        sslParams.setEndpointIdentificationAlgorithm("HTTPS");
        sslSkt.setSSLParameters(sslParams);
        skt = sslSkt;

        // New streams over the SSL socket. Plain streams made earlier are no longer used.
        makeStreams(false);
        if (debugFlag) {
          long dur = System.currentTimeMillis() - st0;
          ln("SSL started in " + dur + " msecs.");
        }
      } else {
        // Streams are made here only when neither proxy step made them.
        if (is == null) {
          makeStreams(false);
        }
      }

      stateDescRef.set("Fully connected to " + debugAddressDesc);
    } catch (Exception ex) {
      if (debugFlag) {
        ln("Connect failed." //
            + " iaddr=" + iaddr //
            + ", socketAddr=" + saddr //
            + ", useCONNECT=" + useCONNECT //
            + ", ssl=" + key.ssl //
            + ", timeout=" + timeout //
            + ", prefer4=" + (System.getProperty("java.net.preferIPv4Stack") != null) //
            + ", prefer6=" + (System.getProperty("java.net.preferIPv6Addresses") != null) //
            + ", is4=" + (iaddr instanceof Inet4Address) //
            + ", is6=" + (iaddr instanceof Inet6Address) + "");
      }
      // skt is the SSL socket if that step was reached. A close failure is only logged, so the
      // original exception is the one rethrown.
      try {
        skt.close();
      } catch (Exception ex2) {
        ln("HttpSocketConnector failed closing semi-open socket: "
            + ExceptionUtils.getExMsg(ex2));
      }
      throw ex;
    }
  }

  /**
   * Buffer sizes are 100/200 bytes when small, otherwise 4096 for both.
   */
  private void makeStreams(boolean small) throws Exception {
    is = new BufferedInputStream(skt.getInputStream(), small ? 100 : 4096);
    os = new BufferedOutputStream(skt.getOutputStream(), small ? 200 : 4096);
  }

  private void send(String s) throws IOException {
    os.write(s.getBytes("UTF-8"));
  }

  // ---- SOCKS proxy handling ----

  /**
   * Performs an initial SOCKS v5 handshake with an anonymous server, using the
   * hostname and port from key.firstHttpHost.
   */
  void performSocksHandshake() throws Exception {
    // Greeting: version 5, one method offered, method 0 (no authentication).
    os.write(5);
    os.write(1);
    os.write(0);
    os.flush();
    // The reply is version and chosen method; only method 0 is accepted.
    int r = readSocksByte();
    if (r != 5) {
      throw new Exception("Unsupported SOCKS server version: " + (r & 0xFF));
    }
    r = readSocksByte();
    if (r != 0) {
      throw new Exception("Unsupported SOCKS auth method = " + r);
    }

    // Connect request: version (5), command (1=connect), reserved (0), address
    // type (3=host-name), length of next text string, string, and port.
    os.write(5);
    os.write(1);
    os.write(0);
    os.write(3);
    // ISO-8859-1 gives one byte per char, so length() matches the byte count written next.
    // write(int) sends only the low 8 bits of the length.
    os.write(key.firstHttpHost.hostname.length());
    os.write(key.firstHttpHost.hostname.getBytes("ISO-8859-1"));
    // Port in network byte order, e.g. 8080 is sent as 31, 144.
    os.write(key.firstHttpHost.port >> 8);
    os.write(key.firstHttpHost.port & 255);
    os.flush();

    r = readSocksByte();
    if (r != 5) {
      throw new Exception("Unsupported SOCKS server version: " + (r & 0xFF));
    }
    // Reply status byte: 0 is success, and every other value throws.
    int status = readSocksByte();
    switch (status) {
    case 0: // OK
      break;
    case 1:
      throw new Exception("SOCKS server said: general failure");
    case 2:
      throw new Exception("SOCKS server said: connection not allowed by ruleset");
    case 3:
      throw new Exception("SOCKS server said: network unreachable");
    case 4:
      throw new Exception("SOCKS server said: host unreachable");
    case 5:
      throw new Exception("SOCKS server said: connection refused by destination host");
    case 6:
      throw new Exception("SOCKS server said: TTL expired");
    case 7:
      throw new Exception(
          "SOCKS server said: command not supported / protocol error");
    case 8:
      throw new Exception("SOCKS server said: address type not supported");
    default:
      throw new Exception("SOCKS server returned error code " + status);
    }

    // Skip the rest of the reply: reserved byte, bound address and port.
    r = readSocksByte();
    if (r != 0) {
      ln("SOCKS server returned non-zero byte after status byte.");
    }

    // The bound address is read and discarded; how many bytes it takes depends on the address
    // type.
    r = readSocksByte();
    int skip;
    switch (r) {
    case 1:
      skip = 4;
      break;
    case 3:
      // For host-name type, the first byte gives the name length.
      skip = readSocksByte();
      break;
    case 4:
      // An IPv6 address takes 16 bytes.
      skip = 16;
      break;
    default:
      throw new Exception("SOCKS server returned unknown address type = " + r);
    }
    for (int i = 0; i < skip; i++) {
      readSocksByte();
    }
    // Bound port, read only to consume the rest of the reply.
    int boundPort = readSocksByte() << 8;
    boundPort |= readSocksByte();
    if (boundPort < 0) {
      ln("SOCKS port: " + boundPort);
    }
  }

  /**
   * read() returns -1 at end of stream, which becomes an EOFException, so callers always get
   * 0..255.
   */
  private int readSocksByte() throws IOException {
    int x = is.read();
    if (x < 0) {
      throw new EOFException("SOCKS server closed connection in initial handshake.");
    }
    return x;
  }

  // ---- Logging ----

  @Override
  public void ln(@Nullable String s) {
    parentLogger.ln(s);
  }
}
