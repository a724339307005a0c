/*
 * Handles one request on a server connection: the constructor parses the request line and headers,
 * then main sends CONNECT to ConnectMethodHandler and every other method to ProxyRequestHandler. A
 * handler reads the body through getInputStream, sends one set of final headers through
 * sendResponseHeaders, and only then gets the body stream from getOutputStream. Flags for request
 * body read, headers sent and full response body sent are checked when main ends, and keep-alive
 * is turned off for the whole connection whenever the exchange was left unfinished.
 */
package org.belrario.proxy.http.server;

import dk.brivinor.lib.foundation.exception.ExceptionUtils;
import dk.brivinor.lib.foundation.misc.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.SocketException;

import org.belrario.proxy.globals.GlimmerGlobals;
import org.belrario.proxy.globals.log.Logger;
import org.belrario.proxy.http.client.cache.HttpClientCache;
import org.belrario.proxy.http.client.stream.DevNullInputStream;
import org.belrario.proxy.http.data.Headers;
import org.belrario.proxy.proxyRequest.ProxyRequestHandler;
import org.belrario.proxy.util.HttpException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implements Logger only to prefix each line with this request's number before passing it to the
 * connection's log, so request 3 logs "[3] ...".
 */
public class HttpServerRequest implements Logger {
    @NotNull public final GlimmerGlobals globals;
    @NotNull public final String method;
    @NotNull public final String path;
    @NotNull public final Headers headers;
    public final boolean http11;
    /**
     * Values that are not positive count as no body unless a transfer encoding is present.
     */
    public final long requestBodyContentLength;
    public final String requestTransferEncoding;

    final boolean hasNonEmptyRequestBody;
    /**
     * Volatile so that a write from another thread is seen by the checks in main,
     * sendResponseHeaders and getInputStream.
     */
    volatile boolean hasReadFullRequestBody;

    /**
     * Null until the final headers are sent, so it doubles as the headers-sent flag; a
     * 100-continue never sets it.
     */
    Headers responseHeaders;
    /**
     * -1 means unknown; it is set only for a status that has a body and a non-negative length, and
     * it makes getOutputStream choose content-length framing.
     */
    long responseBodyContentLength = -1;
    /**
     * Created at most once, by getOutputStream.
     */
    private OutputStream os;
    private boolean hasSentFullResponseBody;
    @NotNull final HttpServerConnection conn;
    private final int requestCount;

    private boolean hasSent100Continue;
    
    
    /**
     * Constructor for top-level request from browser.
     */
    HttpServerRequest(@NotNull HttpServerConnection conn, int requestCount) throws Exception {
        this.globals = conn.globals;
        this.conn = conn;
        this.requestCount = requestCount;
        // Every request field comes from this one reader, and its exceptions propagate out of the
        // constructor.
        HttpRequestHeaderReader r = new HttpRequestHeaderReader(this);
        this.method = r.method;
        this.path = r.uri;
        this.headers = r.requestHeaders;
        this.http11 = r.http11;
        this.requestBodyContentLength = r.contentLength;
        this.requestTransferEncoding = r.transferEncoding;
        // Example: Content-Length 0 with no Transfer-Encoding gives false, and so does a missing
        // length (-1 or below); any Transfer-Encoding gives true.
        this.hasNonEmptyRequestBody = requestBodyContentLength > 0 || requestTransferEncoding != null;
    }

    @Override public void ln(@Nullable String s) {
        conn.ln("[" + requestCount + "] " + (s != null ? s : ""));
    }

    void main() throws Exception {
        try {
            if ( ! hasNonEmptyRequestBody) {
                // With no body there is nothing left to read, and marking it now keeps the checks
                // below from closing the connection.
                hasReadFullRequestBody = true;
            }

            if (method.equals("CONNECT")) {
                ConnectMethodHandler h = new ConnectMethodHandler(this);
                h.main();
                // This return skips the stream closing below, but the flush and keep-alive checks
                // after the try still run.
                return;
            } else {
                ProxyRequestHandler h = new ProxyRequestHandler(this, globals);
                h.main();
            
                if (globals.debugHttpServer && globals.debugVerbose)
                    ln("RequestHandler done.");
                
                // Unread body bytes would otherwise be parsed as the start of the next request on
                // this connection.
                if ( ! hasReadFullRequestBody) {
                    disableKeepalive("Has not read all of request body when done serving request.");
                }

                // If the handler sent headers but never asked for a body stream, one is created so
                // the close below runs on the framing stream that getOutputStream selects.
                if (responseHeaders != null && os == null) {
                    getOutputStream();
                }

                if (os != null) {
                    os.close();
                }
            }
        } catch (Exception ex) {
            // Socket errors are logged only with debugFlag and other errors always; stack traces
            // print with debugVerbose, or with debugFlag for non-socket errors.
            boolean isSocketException = ex instanceof SocketException;
            if (globals.debugFlag || ! isSocketException)
                ln("Got exception handling request: " + ExceptionUtils.getExMsg(ex));
            if (globals.debugVerbose || (globals.debugFlag && ! isSocketException)) {
                ln(ExceptionUtils.getStackTraceAsString(ex));
            }
            // Keep-alive is disabled before the error headers go out, so those headers carry
            // "Connection: close".
            conn.disableKeepalive("Got exception handling request");
            // An error response is possible only while no headers have gone out. An HttpException
            // supplies its own headers; anything else gives 400 with unknown length.
            if (responseHeaders == null) {
                Headers h;
                if (ex instanceof HttpException) {
                    h = ((HttpException) ex).headers;
                } else {
                    h = new Headers(400, "Can't read request");
                }
                sendResponseHeaders(h, -1);
            }
        }
        // Headers written through NonFlushingOutputStream may still sit in the connection's stream
        // until this flush, which runs on success and on failure alike.
        conn.os.flush();

        if (this.responseHeaders == null) {
            conn.disableKeepalive("Has not sent response headers");
        } else if ( ! this.hasSentFullResponseBody) {
            conn.disableKeepalive("Has not sent full response body");
        }
        if ( ! hasReadFullRequestBody) {
            conn.disableKeepalive("Has not read full request body");
        }
        
        if (globals.debugHttpServer && globals.debugVerbose)
            ln("ServerRequest done.");
    }

    public boolean hasSentResponseHeaders() { 
        return responseHeaders != null; 
    }

    public void disableKeepalive(@NotNull String why) {
        conn.disableKeepalive(why);
    }

    public boolean keepaliveUsable() {
        return conn.useKeepAlive;
    }

    public InetAddress getClientAddress() {
        return conn.skt.getInetAddress();
    }

    void notifyHasSentFullResponseBody() {
        // Logs only on the first call, though every call sets the flag.
        if (globals.debugHttpServer && globals.debugVerbose && ! this.hasSentFullResponseBody) {
            ln("notifyHasSentFullResponseBody() called.");
        }
        hasSentFullResponseBody = true;
    }

    public void send100Continue(Headers h) throws IOException {
        // Checks run before anything is written, so a rejected call leaves the connection
        // untouched.
        if (h.status != 100) {
            throw new IOException("Invalid status = " + h.status + " for sending 100-continue");
        }
        if (hasSent100Continue) {
            throw new IOException("Has already sent 100-continue.");
        }
        if (this.responseHeaders != null) {
            throw new IOException("Wanted to send 100-continue after having sent response headers");
        }
        hasSent100Continue = true;
        // Interim response: not recorded as responseHeaders.
        sendResponseHeaders(h, -1, globals.debugHttpServer, http11, conn.useKeepAlive, conn.os, this);
        // The browser waits for it before sending the body, so it must not stay in the buffer.
        conn.os.flush();
    }
    
    public void sendResponseHeaders(Headers h, long contentLength) throws IOException {
        // A second send is an error, and the connection cannot be reused once its output state is
        // in doubt.
        if (this.responseHeaders != null) {
            conn.disableKeepalive("Wanted to send response headers twice.");
            throw new IOException("Has already sent response headers");
        }
        // Recorded before writing, so if the write throws, main still sees headers as sent and
        // does not attempt an error response on top.
        responseHeaders = h;
        if (h.icyProtocol) {
            conn.disableKeepalive("ICY response");
        }

        // Disable keep-alive for 'Content-Disposition: attachment' as a workaround for a semi-hang bug
        // when Cocoa's URLDownloader is downloading multiple files concurrently from the same server.
        String s = h.getLC("content-disposition");
        // Lower-casing makes the match case-insensitive, so "Attachment; filename=x" also matches.
        if (s != null && s.toLowerCase().contains("attachment")) {
            conn.disableKeepalive("has 'Content-Disposition: attachment':  disallowed as workaround for semi-hang bug in Cocoa's URLDownloader for multiple concurrent downloads from the same server.");
        }

        if ( ! hasReadFullRequestBody) {
            // The unread rest of the body would block reuse of the connection anyway, and doing
            // this now makes the headers announce the close.
            disableKeepalive("Sends response headers before full request body has been read.");
        }
        
        // conn.useKeepAlive is read after every disable above, so the Connection headers reflect
        // them.
        sendResponseHeaders(h, contentLength, globals.debugHttpServer, http11, conn.useKeepAlive, conn.os, this);

        // Examples: 200 with 1234 stores 1234 and leaves the body unsent; 204 with 1234 keeps -1
        // and marks the body sent; 200 with 0 stores 0 and marks it sent.
        if ( ! h.isBodylessStatusCode && contentLength >= 0) {
            responseBodyContentLength = contentLength;
        }
        if (contentLength == 0 || h.isBodylessStatusCode) {
            hasSentFullResponseBody = true;
        }
    }

    /**
     * Send response headers to remote client.
     * @param h  Response headers.
     * @param contentLength  Length of body.  A negative value means unknown and causes transfer encoding chunked when possible.
     * @throws IOException 
     */
    private static void sendResponseHeaders(Headers h, long contentLength, boolean debugHttpServer, boolean http11, boolean useKeepAlive, OutputStream os, Logger logger) throws IOException {
        StringWriter sw;  PrintWriter pw;
        // In debug mode the headers are built in memory so the same text can be both written and
        // logged; otherwise they are encoded straight onto the connection's stream as ISO-8859-1.
        if (debugHttpServer) {
            sw = new StringWriter(400);
            pw = new PrintWriter(sw);
        } else {
            sw = null;
            // The wrapper lets pw.flush push the encoded bytes into os without flushing os itself.
            pw = new PrintWriter(new OutputStreamWriter(new NonFlushingOutputStream(os), "ISO-8859-1"));
        }

        // Example status line: HTTP/1.1, status 200, message "OK" gives "HTTP/1.1 200 OK\r\n".
        if (h.icyProtocol)
            pw.print("ICY ");
        else if (http11)
            pw.print("HTTP/1.1 ");
        else
            pw.print("HTTP/1.0 ");

        pw.print(h.status);
        pw.print(' ');
        pw.print(h.statusMessage);
        pw.print("\r\n");

        if (h.contentType != null) {
            pw.print("Content-Type: ");
            pw.print(h.contentType);
            pw.print("\r\n");
        }
        if (h.contentEncoding != null) {
            pw.print("Content-Encoding: ");
            pw.print(h.contentEncoding);
            pw.print("\r\n");
        }
        if ( ! h.isBodylessStatusCode) {
            if (contentLength >= 0L) {
                pw.print("Content-Length: ");  pw.print(contentLength);  pw.print("\r\n");
            } else {
                // Unknown length gets chunked encoding only for HTTP/1.1, non-ICY, keep-alive
                // responses; otherwise no framing header is sent and the body ends when the
                // connection closes.
                if (http11 && ! h.icyProtocol && useKeepAlive) {
                    pw.print("Transfer-Encoding: chunked\r\n");
                }
            }
        }

        // Keys are stored lower-case and mapped back to mixed case for output; a header with
        // several values gets one line per value.
        for (String nameLC : h.headerMap.keySet()) {
            String name = Headers.getMixedCaseHeaderName(nameLC);
            String[] vv = h.headerMap.get(nameLC);
            for (String v : vv) {
                pw.print(name);
                pw.print(": ");
                pw.print(v);
                pw.print("\r\n");
            }
        }

        if (useKeepAlive) {
            pw.print("Keep-Alive: timeout=5\r\n");
            pw.print("Connection: Keep-Alive\r\n");
            pw.print("Proxy-Connection: Keep-Alive\r\n");
        } else {
            pw.print("Connection: close\r\n");
            pw.print("Proxy-Connection: close\r\n");
        }

        // The empty line ends the header block.
        pw.print("\r\n");
        pw.flush();
        // In debug mode the whole block is written to os in one call, then logged line by line
        // with a two-space indent.
        if (sw != null) {
            String hdr = sw.toString();
            os.write(hdr.getBytes("ISO-8859-1"));
            logger.ln("sendResponseHeaders:");
            for (String s : StringUtils.splitByChar(hdr.trim(), '\n')) {
                logger.ln("  " + s.trim());
            }
        }
    }

    
    public OutputStream getOutputStream() throws IOException {
        // Headers must come first, because the choice of stream below depends on the status and
        // length they recorded.
        if (responseHeaders == null) 
            throw new IOException("Can't get body OutputStream when response headers aren't sent yet.");
        if (os != null) 
            throw new IOException("Has already created response body OutputStream");

        // A HEAD response announces the framing of the body it leaves out.
        if (responseHeaders.isBodylessStatusCode || method.equals("HEAD")) {
            // A length of 0 means the stream carries no body bytes.
            os = new HttpServerContentLengthOutputStream(this, 0);
        } else if (responseBodyContentLength >= 0) {
            os = new HttpServerContentLengthOutputStream(this, responseBodyContentLength);
        } else if (http11 && ! responseHeaders.icyProtocol && conn.useKeepAlive) {
            os = new HttpServerChunkedOutputStream(this);
        } else {
            os = new HttpServerInfiniteOutputStream(this);
        }
        
        return os;
    }

    /**
     * Get request body stream.
     */
    public InputStream getInputStream() throws IOException {
        // A request with no body may call this any number of times and get an empty stream each
        // time.
        if ( ! hasNonEmptyRequestBody)
            return new DevNullInputStream();
        
        // Once the body is marked fully read, asking for another stream fails.
        if (hasReadFullRequestBody) {
            throw new IOException("Has already created request body InputStream.");
        }

        // Only "chunked" is accepted, compared case-insensitively; any other encoding throws, and
        // main turns that into a 400 response if no headers have gone out yet.
        if (requestTransferEncoding != null) {
            if (requestTransferEncoding.equalsIgnoreCase("chunked")) {
                return new HttpServerChunkedInputStream(this);
            } else {
                throw new IOException("Can't handle requests with Transfer-Encoding: " + requestTransferEncoding);
            }
        } else if (requestBodyContentLength > 0L){
            return new HttpServerContentLengthInputStream(this, requestBodyContentLength);
        } else {
            return new DevNullInputStream();
        }
    }

    /**
     * Forwards writes and drops flush; close is not overridden, and OutputStream's default close
     * does nothing, so the connection's stream stays open.
     */
    private static class NonFlushingOutputStream extends OutputStream {
        @NotNull final OutputStream os;
        private NonFlushingOutputStream(@NotNull OutputStream os) { 
            this.os = os; 
        }
        @Override public void write(int b) throws IOException {
            os.write(b);
        }
        @Override public void write(@NotNull byte[] b, int off, int len) throws IOException {
            os.write(b, off, len);
        }
        @Override public void flush() throws IOException {
            // No flush
        }
    }


    /**
     * Delegates to the connection, so every request on the same connection gets the cache the
     * connection returns.
     */
    public HttpClientCache getHttpClientCache() {
        return conn.getHttpClientCache();
    }

}
