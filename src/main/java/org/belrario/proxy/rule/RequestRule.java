/*
 * Holds one named rule script. Its runtime id is always the filter name, so rules with the same
 * filter name share a runtime id.
 */
package org.belrario.proxy.rule;

import org.jetbrains.annotations.NotNull;

/**
 * One request rule: a JavaScript run for each proxied request.
 */
public class RequestRule {
    @NotNull public final String filterName;
    @NotNull public final String runtimeId;
    @NotNull public final String js;

    public RequestRule(@NotNull String filterName, @NotNull String js) {
        this.filterName = filterName;
        this.runtimeId = filterName;
        this.js = js;
    }

    @Override
    public String toString() {
        return "RequestRule " + filterName;
    }
}
