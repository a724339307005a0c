/*
 * Limits reads from the connection's shared input to the declared request body length, so the
 * bytes of the next request stay unread. It marks the request once every body byte has been read.
 */
package org.belrario.proxy.http.server;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;

/**
 * A request body of the length given in Content-Length.
 */
class HttpServerContentLengthInputStream extends InputStream {
    @NotNull private final HttpServerRequest request;
    @NotNull private final InputStream is;
    private long remaining;

    HttpServerContentLengthInputStream(@NotNull HttpServerRequest request, long contentLength) {
        this.request = request;
        this.is = request.conn.is;
        this.remaining = contentLength;
    }

    @Override public int read() throws IOException {
        byte[] b = new byte[1];
        int num = read(b, 0, 1);
        return num < 0 ? -1 : b[0] & 0xff;
    }

    @Override public int read(@NotNull byte[] b, int off, int len) throws IOException {
        if (remaining <= 0) {
            return -1;
        }
        // Caps each read at the bytes still owed: for example, len 8192 with 3 remaining asks for
        // only 3. If the stream ends early, EOFException is thrown instead of returning -1.
        int num = is.read(b, off, (int) Math.min(len, remaining));
        if (num < 0) {
            throw new EOFException("Browser closed connection with " + remaining + " request body bytes unsent.");
        }
        remaining -= num;
        if (remaining == 0) {
            request.hasReadFullRequestBody = true;
        }
        return num;
    }
}
