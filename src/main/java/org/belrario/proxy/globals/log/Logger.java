package org.belrario.proxy.globals.log;

import org.jetbrains.annotations.Nullable;

/**
 * Writes one log line.
 */
public interface Logger {
    void ln(@Nullable String s);
}
