package org.belrario.proxy.http.client.stream;

import java.io.InputStream;
import java.net.URL;

import org.belrario.proxy.http.data.HeadersBuilder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One request as it is to be sent to a server.
 */
public class RequestData {
    @NotNull public final URL url;
    @NotNull public final String method;
    /** Content-Length and Transfer-Encoding are not among these; they follow from body. */
    @NotNull public final HeadersBuilder headers;
    @NotNull public final Body body;

    public RequestData(@NotNull URL url, @NotNull String method, @NotNull HeadersBuilder headers, @NotNull Body body) {
        this.url = url;
        this.method = method;
        this.headers = headers;
        this.body = body;
    }

    public static class Body {
        /** -1 when no length is known: with hasUnknownSize, or when there is no body. */
        public final long contentSize;
        /** The body is read until EOF, and sent chunked. */
        public final boolean hasUnknownSize;
        public final boolean isEmpty;
        @Nullable public final InputStream stream;

        /**
         * @param contentSize  the body's length, or -1 when unknown or absent.
         */
        public Body(@Nullable InputStream stream, long contentSize, boolean hasUnknownSize) {
            this.stream = stream;
            this.contentSize = hasUnknownSize ? -1 : contentSize;
            this.hasUnknownSize = hasUnknownSize;
            this.isEmpty = !hasUnknownSize && contentSize <= 0;
        }
    }
}
