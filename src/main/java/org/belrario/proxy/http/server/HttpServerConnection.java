/*
 * Serves one accepted socket. The loop waits for the first byte of each request under a short idle
 * timeout, then builds and handles the request under a long timeout, and repeats while the
 * keep-alive flag stays set. Requests and their body streams share this connection's buffered
 * streams and flag, and any of them may clear the flag so that the current request is the last.
 * The socket is closed however the loop ends, whether the browser closes, a timeout fires or an
 * error is thrown.
 */
package org.belrario.proxy.http.server;

import dk.brivinor.lib.foundation.exception.ExceptionUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.belrario.proxy.globals.GlimmerGlobals;
import org.belrario.proxy.globals.log.Logger;
import org.belrario.proxy.globals.log.PrefixedLogger;
import org.belrario.proxy.http.client.cache.HttpClientCache;
import org.belrario.proxy.util.HttpException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One browser connection. Requests are read and served one after another while keep-alive holds.
 */
public class HttpServerConnection implements Logger, Runnable {
    /** The idle time allowed before the next request, as "Keep-Alive: timeout=5" announces it. */
    private static final int KEEP_ALIVE_TIMEOUT_MILLIS = 5000;
    /** How long a read may wait once a request has started. */
    private static final int REQUEST_TIMEOUT_MILLIS = 10 * 60 * 1000;

    @NotNull public final GlimmerGlobals globals;
    @NotNull public final Socket skt;
    @NotNull final BufferedInputStream is;
    @NotNull public final OutputStream os;
    /**
     * Read by the loop condition after each request, so clearing it lets the current request
     * finish and stops the next one. Volatile so that a write from another thread is seen by the
     * loop.
     */
    volatile boolean useKeepAlive = true;
    @NotNull private final Logger logger;

    public HttpServerConnection(@NotNull GlimmerGlobals globals, @NotNull Socket skt) throws IOException {
        this.globals = globals;
        this.skt = skt;
        this.is = new BufferedInputStream(skt.getInputStream());
        this.os = new BufferedOutputStream(skt.getOutputStream());
        this.logger = new PrefixedLogger(globals.logger, skt.getInetAddress().getHostAddress() + ":" + skt.getPort());
    }

    @Override
    public void run() {
        try {
            for (int requestCount = 1; useKeepAlive; requestCount++) {
                // The short timeout covers only the idle wait before a request's first byte.
                skt.setSoTimeout(KEEP_ALIVE_TIMEOUT_MILLIS);
                // Peeks one byte, and reset puts it back so the request parser sees the whole
                // request line. A clean end of stream here means the browser closed between
                // requests, which ends the loop without an error.
                is.mark(1);
                if (is.read() < 0) {
                    break;
                }
                is.reset();
                // Raised once a request has begun, so slow bodies and slow origins don't hit the
                // idle limit.
                skt.setSoTimeout(REQUEST_TIMEOUT_MILLIS);
                HttpServerRequest request;
                try {
                    request = new HttpServerRequest(this, requestCount);
                } catch (HttpException ex) {
                    ln("Invalid request: " + ex.getMessage());
                    os.write(("HTTP/1.0 " + ex.headers.status + " " + ex.headers.statusMessage
                            + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
                    os.flush();
                    break;
                }
                request.main();
            }
        } catch (SocketTimeoutException ex) {
            if (globals.debugHttpServer) {
                ln("Idle connection timed out.");
            }
        } catch (Exception ex) {
            if (globals.debugFlag) {
                ln("Connection ends: " + ExceptionUtils.getExMsg(ex));
            }
        } finally {
            try {
                skt.close();
            } catch (IOException ex) {
                // already gone
            }
        }
    }

    public void disableKeepalive(@NotNull String why) {
        if (useKeepAlive && globals.debugHttpServer) {
            ln("Disables keep-alive: " + why);
        }
        useKeepAlive = false;
    }

    @NotNull
    public HttpClientCache getHttpClientCache() {
        return globals.httpClientCache;
    }

    @Override
    public void ln(@Nullable String s) {
        logger.ln(s);
    }
}
