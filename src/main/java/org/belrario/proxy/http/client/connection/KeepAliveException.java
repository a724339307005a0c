package org.belrario.proxy.http.client.connection;

import java.io.IOException;

/**
 * The connection failed before any response came back on it, as a kept-alive connection that the
 * server has closed does.
 */
public class KeepAliveException extends IOException {
    public KeepAliveException(String message) {
        super(message);
    }

    public KeepAliveException(String message, Throwable cause) {
        super(message, cause);
    }
}
