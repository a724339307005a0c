/*
 * Collects headers in mutable form: from copies an immutable Headers, add appends values under a
 * name, and toHeaders freezes the result back into a new Headers.
 */
package org.belrario.proxy.http.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Mutable form of {@link Headers}; a header may be added several times.
 */
public class HeadersBuilder {
    public int status;
    @NotNull public String statusMessage = "";
    @Nullable public String contentType;
    @Nullable public String contentEncoding;
    public boolean icyProtocol;
    /**
     * Names are stored as given, so callers pass them in lower case; each list keeps its values in
     * the order added.
     */
    @NotNull public final Map<String, List<String>> headerMap = new LinkedHashMap<>();

    @NotNull
    public static HeadersBuilder makeEmpty() {
        return new HeadersBuilder();
    }

    /**
     * A builder that holds everything of h.
     */
    @NotNull
    public static HeadersBuilder from(@NotNull Headers h) {
        HeadersBuilder hb = new HeadersBuilder();
        hb.status = h.status;
        hb.statusMessage = h.statusMessage;
        hb.contentType = h.contentType;
        hb.contentEncoding = h.contentEncoding;
        hb.icyProtocol = h.icyProtocol;
        for (Map.Entry<String, String[]> e : h.headerMap.entrySet()) {
            for (String v : e.getValue()) {
                hb.add(e.getKey(), v);
            }
        }
        return hb;
    }

    public void add(@NotNull String nameLC, @NotNull String value) {
        // Adding "x" with "a" and then "b" gives the list [a, b]: two values, not one joined text.
        headerMap.computeIfAbsent(nameLC, k -> new ArrayList<>()).add(value);
    }

    @NotNull
    public Headers toHeaders() {
        Map<String, String[]> map = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> e : headerMap.entrySet()) {
            // Each call builds fresh arrays, so a Headers already made does not change with later
            // adds.
            map.put(e.getKey(), e.getValue().toArray(new String[0]));
        }
        return new Headers(status, statusMessage, contentType, contentEncoding, icyProtocol, map);
    }
}
