package org.belrario.proxy.globals.log;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Puts a prefix before each line and hands it to the parent logger.
 */
public class PrefixedLogger implements Logger {
    @NotNull private final Logger parent;
    @NotNull private final String prefix;

    public PrefixedLogger(@NotNull Logger parent, @NotNull String prefix) {
        this.parent = parent;
        this.prefix = prefix;
    }

    @Override public void ln(@Nullable String s) {
        parent.ln(prefix + ": " + (s != null ? s : ""));
    }
}
