package org.belrario.proxy.http.client.connection;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;

/**
 * Reads a body sent with Transfer-Encoding: chunked, and returns EOF after the last chunk and its
 * trailers. A read that throws, as on a read timeout, loses nothing: the next read goes on where
 * it stopped. The underlying stream is left open.
 */
public class ChunkedInputStream extends InputStream {
    @NotNull private final InputStream in;
    /** Bytes left of the current chunk; -1 while a size line is due. */
    private long remaining = -1;
    private boolean inTrailers;
    private boolean atEnd;
    private final StringBuilder line = new StringBuilder();

    public ChunkedInputStream(@NotNull InputStream in) {
        this.in = in;
    }

    /**
     * Called once, when the last chunk and the trailers have been read.
     */
    protected void endOfBody() {
    }

    @Override public int read() throws IOException {
        byte[] b = new byte[1];
        int num = read(b, 0, 1);
        return num < 0 ? -1 : b[0] & 0xff;
    }

    @Override public int read(@NotNull byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        while (!atEnd && remaining <= 0) {
            String s = readLine();
            if (inTrailers) {
                if (s.isEmpty()) {
                    atEnd = true;
                    endOfBody();
                }
            } else if (remaining == 0) {
                remaining = -1;  // the line ending the chunk's data
            } else if (!s.isEmpty()) {
                int i = s.indexOf(';');
                try {
                    remaining = Long.parseLong((i < 0 ? s : s.substring(0, i)).trim(), 16);
                } catch (NumberFormatException ex) {
                    throw new IOException("Invalid chunk size line: '" + s + "'");
                }
                inTrailers = remaining == 0;
            }
        }
        if (atEnd) {
            return -1;
        }
        int num = in.read(b, off, (int) Math.min(len, remaining));
        if (num < 0) {
            throw new EOFException("EOF inside chunk");
        }
        remaining -= num;
        return num;
    }

    private String readLine() throws IOException {
        for (;;) {
            int ch = in.read();
            if (ch < 0) {
                throw new EOFException("EOF in chunked body");
            }
            if (ch == '\n') {
                String s = line.toString().trim();
                line.setLength(0);
                return s;
            }
            if (line.length() > 4096) {
                throw new IOException("Too long line in chunked body");
            }
            line.append((char) ch);
        }
    }
}
