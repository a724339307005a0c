/*
 * Holds request headers in a map from lower-case name to values so a script can read and change
 * them as plain properties, and turns them back into Headers with extract. The constructor moves
 * Content-Type and Content-Encoding from their own Headers fields into the same map, and extract
 * splits them out again. Every lookup lower-cases the name first, so a script may write
 * "Content-Type" or "content-type". Names not in the map fall through to ordinary object
 * properties.
 */
package org.belrario.proxy.http.client.curl;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.belrario.proxy.http.data.Headers;
import org.belrario.proxy.http.data.HeadersBuilder;
import org.jetbrains.annotations.NotNull;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * The headers as a JavaScript object: one string property per header under its lower-case name,
 * content-type and content-encoding included. Several values of one header read as one text joined
 * by ", "; setting a header gives it one value, delete (or setting null or undefined) removes it.
 */
public class HeadersMapObject extends ScriptableObject {
    /**
     * Insertion order is kept, so getIds and extract list headers in the order they were first
     * added; replacing a value through put keeps the header in its old place.
     */
    @NotNull private final Map<String, String[]> map = new LinkedHashMap<>();

    HeadersMapObject(@NotNull Headers h, @NotNull Scriptable parent) {
        super(parent, getObjectPrototype(parent));
        if (h.contentType != null) map.put("content-type", new String[] {h.contentType});
        if (h.contentEncoding != null) map.put("content-encoding", new String[] {h.contentEncoding});
        // The value arrays of h go in as they are; put never writes into an array but replaces it,
        // so h itself is left unchanged.
        map.putAll(h.headerMap);
    }

    @Override
    public String getClassName() {
        return "Headers";
    }

    @Override
    public Object get(String name, Scriptable start) {
        // A header with values {"a", "b"} reads as "a, b"; a name with no header falls back to
        // ordinary properties, such as those on the prototype.
        String[] vv = map.get(name.toLowerCase(Locale.ROOT));
        return vv != null ? String.join(", ", vv) : super.get(name, start);
    }

    @Override
    public boolean has(String name, Scriptable start) {
        return map.containsKey(name.toLowerCase(Locale.ROOT)) || super.has(name, start);
    }

    @Override
    public void put(String name, Scriptable start, Object value) {
        // A put that reaches this object through a child whose prototype is this must land on that
        // child, so it is left to ScriptableObject.
        if (start != this) {
            super.put(name, start, value);
        } else if (value == null || value == Undefined.instance) {
            map.remove(name.toLowerCase(Locale.ROOT));
        } else {
            // Context.toString turns any script value into text (5 gives "5"), and the new single
            // value replaces all earlier ones.
            map.put(name.toLowerCase(Locale.ROOT), new String[] {Context.toString(value)});
        }
    }

    @Override
    public void delete(String name) {
        // Only when there is no such header is an ordinary property deleted.
        if (map.remove(name.toLowerCase(Locale.ROOT)) == null) {
            super.delete(name);
        }
    }

    @Override
    public Object[] getIds() {
        // Only header names are listed, so enumerating the object in a script gives just the
        // headers.
        return map.keySet().toArray();
    }

    /**
     * The headers as they are now, with the given status.
     */
    @NotNull
    public Headers extract(int status, @NotNull String statusMessage) {
        // Content-Type and Content-Encoding take the joined text because their fields hold one
        // string; every other header keeps each value separately, so two Set-Cookie values stay
        // two entries.
        HeadersBuilder hb = HeadersBuilder.makeEmpty();
        hb.status = status;
        hb.statusMessage = statusMessage;
        for (Map.Entry<String, String[]> e : map.entrySet()) {
            String v = String.join(", ", e.getValue());
            if (e.getKey().equals("content-type")) {
                hb.contentType = v;
            } else if (e.getKey().equals("content-encoding")) {
                hb.contentEncoding = v;
            } else {
                for (String one : e.getValue()) {
                    hb.add(e.getKey(), one);
                }
            }
        }
        return hb.toHeaders();
    }
}
