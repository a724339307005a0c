package org.belrario.proxy.http.client.connection;

import dk.brivinor.lib.foundation.exception.ExceptionUtils;
import dk.brivinor.lib.foundation.io.Base64InputStream;
import dk.brivinor.lib.foundation.misc.ByteBuffer;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;

import org.belrario.proxy.http.data.Headers;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Writes one transaction's request line, headers and body to conn.os.
 */
class HttpTransactionSender {

  @NotNull
  private final HttpTransaction t;

  @NotNull
  private final HttpClientConnection conn;

  /**
   * Whether the HTTP Transfer-Encoding: chunked should be used when posting
   * the request.
   */
  private final boolean chunked;

  /**
   * Sends the request headers. A small request body of known size is sent
   * right away, otherwise a thread is started for sending the request body.
   * A "Connection: close" header is sent when keep-alive is not allowed.
   *
   * @throws Exception If some IO error occurs.
   */
  HttpTransactionSender(@NotNull HttpTransaction t) throws Exception {
    this.t = t;
    this.conn = t.conn;
    // Don't use chunked mode if this is a QuickTime RTSP POST.
    this.chunked = !t.isQuicktimeRtspPost && t.requestData.body.hasUnknownSize;

    URL url = t.requestData.url;
    String pathArgs = url.getPath();
    if (pathArgs == null || pathArgs.length() == 0) {
      pathArgs = "/";
    }
    if (url.getQuery() != null) {
      pathArgs += "?" + url.getQuery();
    }

    // Make the request line, with or without explicit protocol and host.
    StringBuilder sb = new StringBuilder(40);
    sb.append(t.requestData.method);
    sb.append(' ');

    if (conn.connKey.httpProxy != null && !conn.connKey.ssl) {
      // When using a forwarding HTTP proxy, we must add protocol, host and port,
      // unless this is SSL.
      sb.append(url.getProtocol());
      sb.append("://");
      sb.append(url.getHost());
      // getPort() is -1 when the URL has no explicit port, and then none is appended.
      if (url.getPort() > 0) {
        sb.append(":");
        sb.append(url.getPort());
      }
    }
    sb.append(pathArgs);

    if (t.isQuicktimeRtspPost) {
      // The QuickTime RTSP POST request is always sent as HTTP/1.0.
      sb.append(" HTTP/1.0");
    } else {
      sb.append(" HTTP/1.1");
    }
    String requestLine = sb.toString();
    rawSendString(requestLine);
    if (t.debugHttpClient) {
      t.ln(requestLine);
    }
    sendCRLF();

    // For HTTP/1.1 support, Host is mandatory, so only add if missing.
    if (!t.requestData.headers.headerMap.containsKey("host")) {
      String host = url.getHost();
      int port = url.getPort();
      sendOptHeader("Host", port > 0 ? host + ":" + port : host);
    }
    sendOptHeader("Content-Type", t.requestData.headers.contentType);
    sendOptHeader("Content-Encoding", t.requestData.headers.contentEncoding);
    // A negative contentSize means unknown size, and then no Content-Length is sent.
    if (t.requestData.body.contentSize >= 0) {
      sendOptHeader("Content-Length", Long.toString(t.requestData.body.contentSize));
    }

    // Send all other headers with mixed-case names.
    for (String nameLC : t.requestData.headers.headerMap.keySet()) {
      String nameMX = Headers.getMixedCaseHeaderName(nameLC);
      List<String> list = t.requestData.headers.headerMap.get(nameLC);
      for (String value : list) {
        sendOptHeader(nameMX, value);
      }
      // After a protocol upgrade the connection cannot be reused for further HTTP requests.
      if (nameLC.equals("upgrade") && !list.isEmpty()) {
        conn.disableReuse("Has Upgrade: " + list);
      }
    }

    if (!t.allowKeepAlive()) {
      sendOptHeader("Connection", "close");
    }

    if (chunked) {
      sendOptHeader("Transfer-Encoding", "chunked");
    }

    // End request header section.
    sendCRLF();

    // If there is no request body, just flush the headers out.
    if (t.requestData.body.isEmpty) {
      conn.os.flush();
      t.hasCompletedSendingRequest.set(true);
    }

    // A small request body of known size is sent synchronously right away;
    // otherwise a background thread sends it.
    else if (t.requestData.body.contentSize > 0
        && t.requestData.body.contentSize <= 32768L) {
      if (t.debugHttpClient) {
        t.ln("Sends sync request body with content-length = "
            + t.requestData.body.contentSize);
      }
      sendRequestBody();
    } else {
      if (t.debugHttpClient) {
        if (t.requestData.body.hasUnknownSize) {
          t.ln("Starts RequestBodySender for unknown request body size.");
        } else {
          t.ln("Starts RequestBodySender with req-content-length = "
              + t.requestData.body.contentSize);
        }
      }

      // A separate thread lets the response be read while a large or open-ended body is still
      // being sent. The headers go out first, as a server may answer 100 Continue to them alone.
      conn.os.flush();
      new Thread(new RequestBodySender(), "HttpTransaction.ReqBodySender").start();
    }
  }

  // ---- Sending ----

  private void sendOptHeader(@NotNull String name, @Nullable String value)
      throws IOException {
    // A null value means the header is omitted.
    if (value == null) {
      return;
    }
    rawSendString(name);
    conn.os.write(':');
    conn.os.write(' ');
    rawSendString(value);
    sendCRLF();
    if (t.debugHttpClient) {
      t.ln("  " + name + ": " + value);
    }
  }

  private void rawSendString(String s) throws IOException {
    OutputStream os = conn.os;
    int len = s.length();
    for (int i = 0; i < len; i++) {
      char ch = s.charAt(i);
      // ASCII chars go out as single bytes. From the first non-ASCII char on, the rest is written
      // as UTF-8, e.g. "aé" becomes 'a', 0xC3, 0xA9.
      if (ch > 127) {
        conn.os.write(s.substring(i).getBytes("UTF-8"));
        return;
      } else {
        os.write(ch);
      }
    }
  }

  private void sendCRLF() throws IOException {
    conn.os.write('\r');
    conn.os.write('\n');
  }

  // ---- Thread class & methods ----

  private class RequestBodySender implements Runnable {
    @Override
    public void run() {
      sendRequestBody();
    }
  }

  void sendRequestBody() {
    try {
      OutputStream os = chunked ? new ChunkedOutputStream(conn.os) : conn.os;

      // An RTSP POST body is always read until EOF, even when its size is known.
      if (t.requestData.body.hasUnknownSize || t.isQuicktimeRtspPost) {
        forwardUntilEof(os);
      } else {
        forwardFixedSize(os);
      }

      // Finish the chunked stream, or flush the plain one.
      if (chunked) {
        os.close();
      } else {
        os.flush();
      }
    } catch (Exception ex) {
      // After a failed body, the connection must not be reused. Completion is still marked below
      // so the transaction can finish.
      t.killKeepAlive("Failed sending request body: " + ExceptionUtils.getExMsg(ex));
      if (t.debugHttpClient && !t.isQuicktimeRtspPost) {
        t.ln(ExceptionUtils.getStackTraceAsString(ex));
      }
    }

    if (t.debugHttpClient) {
      t.ln("Done sending request body");
    }
    t.hasCompletedSendingRequest.set(true);
    t.checkTransactionDone();

    if (t.isQuicktimeRtspPost) {
      // Force-close the connection after the RTSP POST body.
      try {
        // Wait a second before closing.
        Thread.sleep(1000);

        if (t.debugHttpClient) {
          t.ln("RequestBodySender for RTSP POST force-closes connection.");
        }
        conn.os.close();
      } catch (Exception ex) {
        if (t.debugHttpClient) {
          t.ln("RequestBodySender got error closing output stream: "
              + ExceptionUtils.getExMsg(ex));
        }
      }
    }
  }

  /** Forwards req-body from input directly to output, until EOF. */
  private void forwardUntilEof(@NotNull OutputStream os) throws IOException {
    InputStream is = t.requestData.body.stream;
    // A non-empty body must come with a stream.
    if (is == null) {
      throw new NullPointerException();
    }
    long sumSize = 0;
    long startTime = System.currentTimeMillis();
    byte[] buffer = new byte[16384];

    for (;;) {
      int num = is.read(buffer, 0, buffer.length);
      if (num < 0) {
        break;
      }

      // The rest of the input is still read and discarded, so the loop only ends at EOF.
      if (t.hasReadResponseHeaders) {
        // Response headers already read: swallow the rest of the request body.
        continue;
      }

      if (t.debugHttpClient) {
        sumSize += num;
        long now = System.currentTimeMillis();
        t.ln("  Sends request body bytes: " + num + " bytes => sum = " + sumSize
            + " Duration: " + (now - startTime) + " secs.");

        if (t.isQuicktimeRtspPost && t.debugHttpClient) {
          ByteArrayInputStream bais = new ByteArrayInputStream(buffer, 0, num);
          Base64InputStream b64 = new Base64InputStream(bais);
          ByteBuffer bb = new ByteBuffer(64);
          bb.readFully(b64);
          String s = bb.toString("ISO-8859-1");
          t.ln("RTSP request:\n" + s);
        }
      }
      os.write(buffer, 0, num);
      // Always flush the request out immediately in QuickTime RTSP tunnelling.
      if (t.isQuicktimeRtspPost) {
        os.flush();
      }
    }
  }

  /**
   * Forwards req-body from input to output when ContentSize is known, in
   * pieces of at most 0x4000 (16K) bytes. Data read after the response headers
   * have been read is not sent.
   */
  private void forwardFixedSize(@NotNull OutputStream os) throws IOException {
    InputStream is = t.requestData.body.stream;
    if (is == null) {
      throw new NullPointerException();
    }
    long remaining = t.requestData.body.contentSize;
    long startTime = System.currentTimeMillis();
    // The buffer holds at most 16384 bytes. A contentSize of 0 gives an empty buffer and the loop
    // is skipped.
    byte[] buffer = new byte[(int) Math.min(16384L, remaining)];

    while (remaining > 0) {
      long max = Math.min(buffer.length, remaining);
      int num = is.read(buffer, 0, (int) max);
      // Input ending before contentSize bytes is an error, which ends keep-alive in
      // sendRequestBody.
      if (num < 0) {
        throw new EOFException(
            "Unexpected EOF from request body read, expected " + max + " bytes.");
      }

      if (t.hasReadResponseHeaders) {
        // Response headers already read: consume the rest of the request body
        // without sending it.
        if (t.debugHttpClient) {
          t.ln("QT workaround: Skipped sending " + numToString(num) + "/"
              + numToString(remaining) + " request body bytes as response headers have been read.");
        }
        // Skipped bytes still count, so exactly contentSize bytes are consumed from the input.
        remaining -= num;
        continue;
      }

      if (t.debugHttpClient) {
        long sz = t.requestData.body.contentSize;
        long secs = (System.currentTimeMillis() - startTime) / 1000;
        String s = String.format(
            "  Sends request body chunk: %d/%d. Total sent: %s / %s bytes. Duration: %02d:%02d",
            num, max, numToString(sz - remaining), numToString(sz), secs / 60, secs % 60);
        t.ln(s);
      }
      os.write(buffer, 0, num);
      remaining -= num;
    }
  }

  private static String numToString(long x) {
    StringBuilder sb = new StringBuilder();
    sb.append(x);
    // Insert thousands separators.
    for (int i = sb.length() - 3; i > 0; i -= 3) {
      sb.insert(i, ',');
    }
    return sb.toString();
  }
}
