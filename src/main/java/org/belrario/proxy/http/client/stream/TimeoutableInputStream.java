package org.belrario.proxy.http.client.stream;

import java.io.IOException;
import java.io.InputStream;

/**
 * A stream whose reads can time out. A read that times out throws SocketTimeoutException and
 * leaves the stream able to go on with the next read.
 */
public abstract class TimeoutableInputStream extends InputStream {

    /**
     * @param millis  how long a read may wait; 0 waits for ever.
     */
    public abstract void setReadTimeout(int millis) throws IOException;
}
