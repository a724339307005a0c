/*
 * Collects bytes in an array that doubles when it runs short. Bytes come in singly, from Latin-1
 * strings or from a whole stream, and the filled part can be decoded to a String.
 */
package dk.brivinor.lib.foundation.misc;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

/**
 * A growable byte array.
 */
public class ByteBuffer {

    /**
     * Only buf[0, len) holds data; the bytes past len are spare room.
     */
    private byte[] buf;
    private int len;

    public ByteBuffer(int initialCapacity) {
        // A zero or negative capacity becomes 1, so creating the array cannot fail.
        buf = new byte[Math.max(1, initialCapacity)];
    }

    /**
     * Appends the low 8 bits of b.
     */
    public void append(int b) {
        ensureRoom(1);
        buf[len++] = (byte) b;
    }

    /**
     * Appends one byte per char, keeping the low 8 bits of each.
     */
    public void appendLatin1(@NotNull String s) {
        ensureRoom(s.length());
        for (int i = 0; i < s.length(); i++) {
            buf[len++] = (byte) s.charAt(i);
        }
    }

    /**
     * Appends everything up to EOF.
     */
    public void readFully(@NotNull InputStream is) throws IOException {
        for (;;) {
            // At least 4096 bytes are free on each pass, so read is never asked for zero bytes and
            // returns -1 only at EOF.
            ensureRoom(4096);
            int num = is.read(buf, len, buf.length - len);
            if (num < 0) {
                return;
            }
            len += num;
        }
    }

    public int length() {
        return len;
    }

    public void clear() {
        len = 0;
    }

    @NotNull
    public String toString(@NotNull String charset) throws UnsupportedEncodingException {
        return new String(buf, 0, len, charset);
    }

    private void ensureRoom(int n) {
        if (len + n > buf.length) {
            // Grows to the larger of double the size or just enough: len 10, capacity 16 and n
            // 4096 give 4106.
            buf = Arrays.copyOf(buf, Math.max(buf.length * 2, len + n));
        }
    }
}
