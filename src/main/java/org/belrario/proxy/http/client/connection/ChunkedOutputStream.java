package org.belrario.proxy.http.client.connection;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;

/**
 * Writes a body with Transfer-Encoding: chunked. close() writes the last chunk and flushes, but
 * leaves the underlying stream open for the next message.
 */
public class ChunkedOutputStream extends FilterOutputStream {
    private boolean closed;

    public ChunkedOutputStream(@NotNull OutputStream os) {
        super(os);
    }

    @Override public void write(int b) throws IOException {
        write(new byte[] { (byte) b }, 0, 1);
    }

    @Override public void write(@NotNull byte[] b, int off, int len) throws IOException {
        if (closed) {
            throw new IOException("Chunked stream is closed");
        }
        if (len == 0) {
            return;  // an empty chunk would end the body
        }
        out.write((Integer.toHexString(len) + "\r\n").getBytes("ISO-8859-1"));
        out.write(b, off, len);
        out.write('\r');
        out.write('\n');
    }

    @Override public void close() throws IOException {
        if (closed) {
            return;
        }
        closed = true;
        out.write("0\r\n\r\n".getBytes("ISO-8859-1"));
        out.flush();
    }
}
