package org.belrario.proxy.http.client;

import dk.brivinor.lib.foundation.exception.ExceptionUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketTimeoutException;

import org.belrario.proxy.globals.GlimmerGlobals;
import org.belrario.proxy.globals.log.Logger;
import org.belrario.proxy.http.client.connection.HttpResponseInfo;
import org.belrario.proxy.http.client.stream.TimeoutableInputStream;
import org.belrario.proxy.http.data.Headers;
import org.belrario.proxy.proxyRequest.ClientAbortedException;
import org.belrario.proxy.proxyRequest.ProxyRequestHandler;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Streams data between a HttpClient being connected to a URL, and the original
 * browser.
 *
 */
public class UrlStreamer implements Logger {

  @NotNull
  protected final GlimmerGlobals globals;
  @NotNull
  protected final ProxyRequestHandler prh;
  /** HTTP Response Headers. */
  @NotNull
  protected final HttpResponseInfo rhi;

  @Override
  public void ln(@Nullable String s) {
    prh.ln(s);
  }

  /**
   * Ctor.
   *
   * @param globals Globals
   * @param prh     The ProxyRequestHandler for client-side I/O & logging.
   * @param rhi     The server's HTTP headers and content length.
   */
  public UrlStreamer(@NotNull GlimmerGlobals globals, @NotNull ProxyRequestHandler prh, @NotNull HttpResponseInfo rhi) {
    this.globals = globals;
    this.prh = prh;
    this.rhi = rhi;
  }

  /**
   * Streams data between the two terminals.
   *
   * @param is InputStream from URL
   * @throws Exception
   */
  public void streamResponse(@Nullable final TimeoutableInputStream is) throws Exception {
    final boolean debugFlag = globals.debugFlag;
    final boolean debugVerbose = debugFlag && globals.debugVerbose;
    final boolean debugHttpServer = debugFlag && globals.debugHttpServer;

    // Headers go out before the null check, so a response without a body still gets its status and
    // headers.
    prh.request.sendResponseHeaders(getResponseHeaders(), rhi.contentLength);

    // Probably 204. If the content is empty, all the data has been received,
    // so now we're done.
    if (is == null) return;

    if (debugVerbose || debugHttpServer) {
      ln("UrlStreamer starting, contentLength = " + rhi.contentLength);
    }
    final long st0 = System.currentTimeMillis();
    // Starting the age clock at the start, not at 0, makes the first read use a short timeout, so
    // a flush also happens within 100 ms if the server stalls before sending anything.
    long oldestData = System.currentTimeMillis();
    final OutputStream os = prh.request.getOutputStream();
    long remaining = rhi.contentLength;
    // A negative length means unknown. MAX_VALUE in practice never counts down to 0, so only EOF
    // or an error ends the loop.
    if (remaining < 0) {
      // Unknown content length: keep reading until EOF.
      remaining = Long.MAX_VALUE;
    }

    byte[] buffer = new byte[4096];
    while (remaining > 0L) {
      final long st1;
      final int num;
      long timeout = 0L;
      try {
        // Always flush data that the server has sent to the client. This
        // ensures
        //  a) We never wait for the server if there's data that can be
        //     forwarded to the client, and
        //  b) We never get more than 1/10th of a second old data sitting in
        //     the buffer.
        // Be aware that flush-all here means we don't have to read data from
        // the server byte for byte (just wastes some CPU).
        if (oldestData != 0L) {
          final long now = System.currentTimeMillis();
          // The wait is what is left of the 100 ms budget. For example, data written at 1000 and
          // now = 1030 gives a 70 ms read.
          timeout = 100L - (now - oldestData);
          if (timeout <= 0L) {
            if (debugVerbose) {
              ln("!!! Flushes client data, age = " + (now - oldestData) + " msecs.");
            }
            os.flush();
            oldestData = 0L;
          }
        }
        if (timeout > 0L) {
          if (debugVerbose) {
            ln("Using timeout = " + timeout + " msecs.");
          }
          // The cast cannot overflow here, because timeout is at most 100.
          is.setReadTimeout((int) timeout);
        } else {
          if (debugVerbose) {
            ln("Using 'blocking' read.");
          }
          // Nothing is waiting to be flushed. A timeout on this 5-minute read is treated as a dead
          // server and ends streaming.
          is.setReadTimeout(5 * 60 * 1000);
        }

        st1 = debugFlag ? System.currentTimeMillis() : 0L;
        num = is.read(buffer);
        if (debugFlag) {
          long dur = System.currentTimeMillis() - st1;
          if (debugVerbose || dur > 500L) {
            String s = "Read time: " + dur + " msecs for " + num + " bytes";
            if (rhi.contentLength >= 0) {
              // Clamping EOF's -1 to 0 keeps the logged count from growing.
              s += ", " + (remaining - Math.max(0, num)) + " now remaining";
            }
            ln(s + ".");
          }
        }
        if (num > 0) {
          remaining -= num;
        }
      } catch (final SocketTimeoutException ex) {
        // timeout != 0 means we are expecting to timeout, i.e. it's part of our
        // flush-mechanism.
        if (timeout > 0) {
          // Just retry the read.
          continue;
        }

        if (debugFlag) {
          String s = "Got exception while using 'blocking' read from server: " + ExceptionUtils.getExMsg(ex);
          ln(s);
        }
        break;
      } catch (final IOException ex) {
        if (debugFlag) {
          ln("Got exception when reading from server: " + ExceptionUtils.getExMsg(ex));
        }
        break;
      }

      if (num < 0) {
        if (debugVerbose) {
          final long dur = System.currentTimeMillis() - st0;
          ln("EOF of response data from server, total time = " + dur + " msecs.");
        }
        break;
      } else if (num == 0) {
        continue;
      }

      if (debugVerbose) {
        ln("Forwards " + num + " bytes from server");
      }
      try {
        os.write(buffer, 0, num);
      } catch (final IOException ex) {
        // Write failures are reported as the client going away, unlike server read failures, which
        // just end the loop.
        throw new ClientAbortedException("IOException: " + ex.getMessage(), ex);
      }
      // Only the first write after a flush sets the clock, so the age is that of the oldest
      // unflushed byte.
      if (oldestData == 0L) {
        oldestData = System.currentTimeMillis();
      }
    }

    if (debugFlag && rhi.contentLength >= 0 && remaining > 0) {
      ln("Stopping with " + remaining + " bytes remaining to be read.");
    }
    if (debugHttpServer) {
      final long dur = System.currentTimeMillis() - st0;
      String s = "UrlStreamer done, duration = " + dur + " msecs";
      if (rhi.contentLength >= 0) {
        s += ", " + remaining + " bytes remaining.";
      }
      ln(s);
    }

    try {
      // If closing the client stream throws, the server stream is not closed here.
      os.close();
    } catch (final IOException ex) {
      throw new ClientAbortedException("IOException: " + ex.getMessage(), ex);
    }

    is.close();
    if (debugHttpServer && debugVerbose) {
      ln("UrlStreamer: Virtual streams closed.");
    }
  }

  protected Headers getResponseHeaders() {
    return rhi.headers;
  }

}
