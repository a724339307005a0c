/*
 * Parses a whole request head in the constructor: blank lines are skipped, the request line is
 * matched, then header lines are read until an empty one. Content-Length and Transfer-Encoding are
 * kept in fields of their own, Content-Type and Content-Encoding go to their own builder fields,
 * and every other header is added by lower-case name. Keep-alive is decided last, from the
 * finished headers. Format errors throw HttpException with a 400 status; EOF and an oversized head
 * throw IOException.
 */
package org.belrario.proxy.http.server;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.belrario.proxy.http.data.Headers;
import org.belrario.proxy.http.data.HeadersBuilder;
import org.belrario.proxy.util.HttpException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads a request line and its headers from the browser, and decides on keep-alive: HTTP/1.1 keeps
 * the connection unless Connection or Proxy-Connection says close; HTTP/1.0 only when one of them
 * says keep-alive.
 */
class HttpRequestHeaderReader {
    private static final Pattern requestLineRE = Pattern.compile("^(\\S+)\\s+(\\S+)\\s+HTTP/1\\.(\\d+)$");
    /**
     * Counts bytes over the whole head, including the request line, its CR LF and any blank lines
     * before it.
     */
    private static final int MAX_HEADER_SIZE = 65536;

    @NotNull final String method;
    @NotNull final String uri;
    @NotNull final Headers requestHeaders;
    final boolean http11;
    /** -1 when not given. */
    final long contentLength;
    @Nullable final String transferEncoding;

    @NotNull private final InputStream is;
    private int headerSize;

    HttpRequestHeaderReader(@NotNull HttpServerRequest request) throws Exception {
        this.is = request.conn.is;
        String line = readLine();
        // Blank lines before the request line are skipped, but they still count toward the size
        // limit.
        while (line.isEmpty()) {
            line = readLine();
        }
        Matcher m = requestLineRE.matcher(line);
        if (!m.matches()) {
            throw new HttpException(new Headers(400, "Bad request line"));
        }
        method = m.group(1);
        uri = m.group(2);
        // Any minor version of 1 or more counts as HTTP/1.1, so HTTP/1.2 keeps the 1.1 keep-alive
        // rule.
        http11 = Integer.parseInt(m.group(3)) >= 1;
        if (request.globals.debugHttpServer) {
            request.ln(line);
        }

        HeadersBuilder hb = HeadersBuilder.makeEmpty();
        long length = -1;
        String te = null;
        // The last header name, so a wrapped line knows which value to extend.
        String name = null;
        for (line = readLine(); !line.isEmpty(); line = readLine()) {
            if (request.globals.debugHttpServer && request.globals.debugVerbose) {
                request.ln("  " + line);
            }
            // A wrapped line right after Content-Length, Transfer-Encoding, Content-Type or
            // Content-Encoding finds no list in the builder and is dropped.
            if ((line.charAt(0) == ' ' || line.charAt(0) == '\t') && name != null) {
                // A wrapped line continues the last value.
                List<String> values = hb.headerMap.get(name);
                if (values != null) {
                    // "X-A: one" followed by "   two" gives the single value "one two".
                    values.set(values.size() - 1, values.get(values.size() - 1) + " " + line.trim());
                }
                continue;
            }
            int i = line.indexOf(':');
            // A line with no colon, or with nothing before it, is rejected.
            if (i <= 0) {
                throw new HttpException(new Headers(400, "Bad header line"));
            }
            name = line.substring(0, i).trim().toLowerCase();
            String value = line.substring(i + 1).trim();
            switch (name) {
                case "content-length":
                    try {
                        // A repeated Content-Length keeps the last value; a negative number parses
                        // without error.
                        length = Long.parseLong(value);
                    } catch (NumberFormatException ex) {
                        throw new HttpException(new Headers(400, "Bad Content-Length"));
                    }
                    break;
                case "transfer-encoding":
                    // Kept out of requestHeaders; a repeated header keeps its last value.
                    te = value;
                    break;
                case "content-type":
                    hb.contentType = value;
                    break;
                case "content-encoding":
                    hb.contentEncoding = value;
                    break;
                default:
                    hb.add(name, value);
                    break;
            }
        }
        contentLength = length;
        transferEncoding = te;
        requestHeaders = hb.toHeaders();

        // Only the first value of each header is checked, so a second Connection header is
        // ignored.
        String connection = requestHeaders.getLC("connection");
        String proxyConnection = requestHeaders.getLC("proxy-connection");
        // For example, an HTTP/1.0 request with "Proxy-Connection: Keep-Alive" keeps the
        // connection, since tokens are compared ignoring case.
        if (http11) {
            if (says(connection, "close") || says(proxyConnection, "close")) {
                request.disableKeepalive("Request asks for close.");
            }
        } else if (!says(connection, "keep-alive") && !says(proxyConnection, "keep-alive")) {
            request.disableKeepalive("HTTP/1.0 request without keep-alive.");
        }
    }

    private static boolean says(@Nullable String headerValue, @NotNull String token) {
        if (headerValue == null) {
            return false;
        }
        // "keep-alive, Upgrade" splits into the tokens "keep-alive" and "Upgrade", each trimmed
        // before comparing.
        for (String s : headerValue.split(",")) {
            if (s.trim().equalsIgnoreCase(token)) {
                return true;
            }
        }
        return false;
    }

    /**
     * One line in ISO-8859-1, without its CR LF.
     */
    private String readLine() throws IOException {
        StringBuilder sb = new StringBuilder(80);
        for (;;) {
            int ch = is.read();
            if (ch < 0) {
                throw new EOFException("Browser closed connection while sending the request header.");
            }
            // Counted before the newline test, so CR and LF count too: the 65536th byte is
            // allowed, the 65537th throws.
            if (++headerSize > MAX_HEADER_SIZE) {
                throw new IOException("Too huge HTTP request header (64k)");
            }
            if (ch == '\n') {
                int len = sb.length();
                // A bare LF also ends a line; only one trailing CR is removed.
                if (len > 0 && sb.charAt(len - 1) == '\r') {
                    sb.setLength(len - 1);
                }
                return sb.toString();
            }
            // Each byte becomes the char with the same value, which is ISO-8859-1 decoding.
            sb.append((char) ch);
        }
    }
}
