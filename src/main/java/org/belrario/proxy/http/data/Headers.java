package org.belrario.proxy.http.data;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The status and headers of a response, or the headers of a request. Content-Type and
 * Content-Encoding are kept in fields of their own; all other headers are in headerMap under
 * lower-case names.
 */
public class Headers {
    public final int status;
    @NotNull public final String statusMessage;
    @Nullable public final String contentType;
    @Nullable public final String contentEncoding;
    /** The content type before any ';', trimmed and in lower case, or null. */
    @Nullable public final String contentTypeBaseLC;
    public final boolean icyProtocol;
    /** 1xx, 204 and 304 responses never have a body. */
    public final boolean isBodylessStatusCode;
    @NotNull public final Map<String, String[]> headerMap;

    public Headers(int status, @NotNull String statusMessage) {
        this(status, statusMessage, null, null, false, Collections.emptyMap());
    }

    public Headers(int status, @NotNull String statusMessage, @Nullable String contentType,
                   @Nullable String contentEncoding, boolean icyProtocol, @NotNull Map<String, String[]> headerMap) {
        this.status = status;
        this.statusMessage = statusMessage;
        this.contentType = contentType;
        this.contentEncoding = contentEncoding;
        this.icyProtocol = icyProtocol;
        this.headerMap = Collections.unmodifiableMap(new LinkedHashMap<>(headerMap));
        this.isBodylessStatusCode = (status >= 100 && status < 200) || status == 204 || status == 304;
        if (contentType == null) {
            contentTypeBaseLC = null;
        } else {
            int i = contentType.indexOf(';');
            contentTypeBaseLC = (i < 0 ? contentType : contentType.substring(0, i)).trim().toLowerCase();
        }
    }

    /**
     * The first value of the header, or null.
     */
    @Nullable
    public String getLC(@NotNull String nameLC) {
        String[] vv = headerMap.get(nameLC);
        return vv != null && vv.length > 0 ? vv[0] : null;
    }

    /**
     * "content-md5" gives "Content-Md5": each letter after the start or a '-' in upper case.
     */
    @NotNull
    public static String getMixedCaseHeaderName(@NotNull String nameLC) {
        char[] cc = nameLC.toCharArray();
        for (int i = 0; i < cc.length; i++) {
            if (i == 0 || cc[i - 1] == '-') {
                cc[i] = Character.toUpperCase(cc[i]);
            }
        }
        return new String(cc);
    }
}
