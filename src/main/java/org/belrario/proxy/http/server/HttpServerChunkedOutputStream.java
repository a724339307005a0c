/*
 * Writes a chunked response body to the connection's shared output using the inherited chunk
 * encoding. Closing first finishes the chunked stream and only then tells the request that the
 * whole body went out.
 */
package org.belrario.proxy.http.server;

import java.io.IOException;

import org.belrario.proxy.http.client.connection.ChunkedOutputStream;
import org.jetbrains.annotations.NotNull;

/**
 * A response body sent with Transfer-Encoding: chunked; it is complete when closed.
 */
class HttpServerChunkedOutputStream extends ChunkedOutputStream {
    @NotNull private final HttpServerRequest request;

    HttpServerChunkedOutputStream(@NotNull HttpServerRequest request) {
        super(request.conn.os);
        this.request = request;
    }

    @Override public void close() throws IOException {
        super.close();
        request.notifyHasSentFullResponseBody();
    }
}
