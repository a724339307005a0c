package org.belrario.proxy.proxyRequest.transform;

import org.jetbrains.annotations.Nullable;

/**
 * Tells whether a response is of a kind of content.
 */
public enum MimeTypeMatcher {
    Html("text/html", "application/xhtml+xml");

    private final String[] baseTypesLC;

    MimeTypeMatcher(String... baseTypesLC) {
        this.baseTypesLC = baseTypesLC;
    }

    /**
     * Only a 200 response carries the content itself.
     */
    public boolean matches(int status, @Nullable String contentTypeBaseLC) {
        if (status != 200 || contentTypeBaseLC == null) {
            return false;
        }
        for (String t : baseTypesLC) {
            if (t.equals(contentTypeBaseLC)) {
                return true;
            }
        }
        return false;
    }
}
