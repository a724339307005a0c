package org.belrario.proxy.proxyRequest;

import java.io.IOException;

/**
 * The browser went away while its response was being sent.
 */
public class ClientAbortedException extends IOException {
    public ClientAbortedException(String message, Throwable cause) {
        super(message, cause);
    }
}
