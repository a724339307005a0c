/*
 * Writes a response body of a declared length straight to the connection's output and refuses
 * writes past that length. On close, it reports the body as fully sent only if exactly that many
 * bytes went out.
 */
package org.belrario.proxy.http.server;

import java.io.IOException;
import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;

/**
 * A response body of the length given in Content-Length. It is complete when that many bytes are
 * written; more is refused.
 */
class HttpServerContentLengthOutputStream extends OutputStream {
    @NotNull private final HttpServerRequest request;
    @NotNull private final OutputStream os;
    private long remaining;
    private boolean closed;

    HttpServerContentLengthOutputStream(@NotNull HttpServerRequest request, long contentLength) {
        this.request = request;
        this.os = request.conn.os;
        this.remaining = contentLength;
    }

    @Override public void write(int b) throws IOException {
        write(new byte[] { (byte) b }, 0, 1);
    }

    @Override public void write(@NotNull byte[] b, int off, int len) throws IOException {
        if (closed) {
            throw new IOException("Response body stream is closed");
        }
        // An overlong write is rejected whole, with none of it written, and keep-alive is turned
        // off. For example, writing 10 bytes with 4 remaining sends nothing.
        if (len > remaining) {
            request.disableKeepalive("Response body is longer than its Content-Length.");
            throw new IOException("Response body is longer than its Content-Length.");
        }
        os.write(b, off, len);
        remaining -= len;
    }

    @Override public void flush() throws IOException {
        os.flush();
    }

    @Override public void close() throws IOException {
        // A repeated close returns here without flushing or notifying again.
        if (closed) {
            return;
        }
        closed = true;
        os.flush();
        // A body shorter than declared closes without notifying the request.
        if (remaining == 0) {
            request.notifyHasSentFullResponseBody();
        }
    }
}
