package org.belrario.proxy.http.server;

import java.io.FilterOutputStream;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * A response body that the closing of the connection ends, so keep-alive is turned off. It is
 * complete when closed.
 */
class HttpServerInfiniteOutputStream extends FilterOutputStream {
    @NotNull private final HttpServerRequest request;

    HttpServerInfiniteOutputStream(@NotNull HttpServerRequest request) {
        super(request.conn.os);
        this.request = request;
        request.disableKeepalive("Response body is ended by closing the connection.");
    }

    @Override public void write(@NotNull byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    @Override public void close() throws IOException {
        out.flush();
        request.notifyHasSentFullResponseBody();
    }
}
