package dk.brivinor.lib.foundation.io;

import java.io.FilterInputStream;
import java.io.InputStream;
import java.util.Base64;

import org.jetbrains.annotations.NotNull;

/**
 * Reads the bytes that the Base64 text of the wrapped stream stands for. Line breaks and other
 * characters outside the Base64 alphabet are skipped.
 */
public class Base64InputStream extends FilterInputStream {

    public Base64InputStream(@NotNull InputStream in) {
        super(Base64.getMimeDecoder().wrap(in));
    }
}
