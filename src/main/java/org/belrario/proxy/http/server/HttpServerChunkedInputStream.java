/*
 * Reads a chunked request body from the connection's shared input using the inherited chunk
 * decoding, and marks the request as fully read once the body's end is reached.
 */
package org.belrario.proxy.http.server;

import org.belrario.proxy.http.client.connection.ChunkedInputStream;
import org.jetbrains.annotations.NotNull;

/**
 * A request body sent with Transfer-Encoding: chunked.
 */
class HttpServerChunkedInputStream extends ChunkedInputStream {
    @NotNull private final HttpServerRequest request;

    HttpServerChunkedInputStream(@NotNull HttpServerRequest request) {
        super(request.conn.is);
        this.request = request;
    }

    @Override protected void endOfBody() {
        request.hasReadFullRequestBody = true;
    }
}
