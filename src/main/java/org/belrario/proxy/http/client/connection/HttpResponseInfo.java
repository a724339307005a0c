package org.belrario.proxy.http.client.connection;

import org.belrario.proxy.http.data.Headers;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What the response header block says: the headers, and how the body is framed.
 */
public class HttpResponseInfo {
    public final long startTime;
    @NotNull public final String method;
    @NotNull public final Headers headers;
    @Nullable public final String transferEncoding;
    /** The Keep-Alive header's timeout, or -1 when not given. */
    public final long keepAliveTimeoutSeconds;
    /** -1 when unknown. */
    public final long contentLength;

    public HttpResponseInfo(long startTime, @NotNull String method, @NotNull Headers headers,
                            @Nullable String transferEncoding, long keepAliveTimeoutSeconds, long contentLength) {
        this.startTime = startTime;
        this.method = method;
        this.headers = headers;
        this.transferEncoding = transferEncoding;
        this.keepAliveTimeoutSeconds = keepAliveTimeoutSeconds;
        this.contentLength = contentLength;
    }
}
