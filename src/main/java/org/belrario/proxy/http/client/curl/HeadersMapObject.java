package org.belrario.proxy.http.client.curl;

import org.belrario.proxy.http.data.Headers;
import org.jetbrains.annotations.NotNull;
import org.mozilla.javascript.ScriptableObject;

public class HeadersMapObject extends ScriptableObject {
    @Override public String getClassName() {
        return "Headers";
    }

    @NotNull
    public Headers extract(int status, @NotNull String statusMessage) {
        throw new UnsupportedOperationException("Request rules come with the request rules issue.");
    }
}
