package org.belrario.proxy.http.client.stream;

import java.io.InputStream;

/**
 * An empty stream: every read gives EOF.
 */
public class DevNullInputStream extends InputStream {
    @Override public int read() {
        return -1;
    }
}
