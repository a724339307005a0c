/*
 * Pairs a finished Headers with the whole body as bytes, as respond builds it.
 */
package org.belrario.proxy.http.data;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A response held whole: its headers and its body.
 */
public class ResultData {
    @NotNull public final Headers headers;
    /**
     * getContent hands out this very array, not a copy.
     */
    @Nullable private final byte[] content;

    public ResultData(@NotNull Headers headers, @Nullable byte[] content) {
        this.headers = headers;
        this.content = content;
    }

    @Nullable
    public byte[] getContent() {
        return content;
    }
}
