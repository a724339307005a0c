package org.belrario.proxy.util;

import org.belrario.proxy.http.data.Headers;
import org.jetbrains.annotations.NotNull;

/**
 * An error whose headers, with their status, are what the browser gets.
 */
public class HttpException extends Exception {
    @NotNull public final Headers headers;

    public HttpException(@NotNull Headers headers) {
        super(headers.status + " " + headers.statusMessage);
        this.headers = headers;
    }
}
