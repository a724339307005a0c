/*
 * Drives one HTTP exchange on an HttpClientConnection. execute sends the request, skips interim
 * 100 responses, reads the final header block and picks the body framing, so the body stream ends
 * exactly at the body's end. checkTransactionDone hands the connection its reuse deadline only
 * once the request is fully sent and the response body is read or abandoned. Every cause that
 * forbids reuse goes through killKeepAlive, which makes that deadline zero.
 */
package org.belrario.proxy.http.client.connection;

import dk.brivinor.lib.foundation.exception.ExceptionUtils;
import dk.brivinor.lib.foundation.ref.FatRef;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;

import org.belrario.proxy.globals.log.Logger;
import org.belrario.proxy.http.client.stream.RequestData;
import org.belrario.proxy.http.client.stream.TimeoutableInputStream;
import org.belrario.proxy.http.data.Headers;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One request and its response on an HttpClientConnection. When both the request and the response
 * body are complete, the connection is told whether, and for how long, it may be reused.
 */
public class HttpTransaction implements Logger {

    /** How long a connection is reused when the server gives no Keep-Alive timeout. */
    private static final long DEFAULT_KEEP_ALIVE_SECONDS = 15;

    /**
     * Gets each interim 100 Continue response.
     */
    public interface ContinueHandler {
        void send100Continue(@NotNull Headers h) throws IOException;
    }

    @NotNull final HttpClientConnection conn;
    @NotNull final RequestData requestData;
    @NotNull private final Logger logger;
    final boolean debugHttpClient;
    final boolean isQuicktimeRtspPost;
    final long transactionStartTime = System.currentTimeMillis();
    /**
     * Passed to HttpResponseHeaderReader along with hasCompletedSendingRequest, as a FatRef so
     * both sides see one value.
     */
    final FatRef<String> transactionStateDescRef = new FatRef<>("Not started.");
    /**
     * Not set in this class; checkTransactionDone waits for it to be true, as it does for the
     * body.
     */
    final FatRef<Boolean> hasCompletedSendingRequest = new FatRef<>(false);
    volatile boolean hasStartedSendingRequest;
    volatile boolean hasReadResponseHeaders;
    volatile boolean isDone;
    private volatile String keepAliveDisabledReason;
    private boolean hasReadResponseBody;
    private HttpResponseInfo responseInfo;
    @Nullable private TimeoutableInputStream responseBody;

    HttpTransaction(@NotNull HttpClientConnection conn, @NotNull RequestData requestData, @NotNull Logger logger, boolean debugHttpClient) {
        this.conn = conn;
        this.requestData = requestData;
        this.logger = logger;
        this.debugHttpClient = debugHttpClient;
        // Such a POST is marked before anything is sent, so its transaction ends with a zero reuse
        // deadline.
        this.isQuicktimeRtspPost = requestData.method.equals("POST")
                && "application/x-rtsp-tunnelled".equalsIgnoreCase(requestData.headers.contentType);
        if (isQuicktimeRtspPost) {
            killKeepAlive("QuickTime RTSP tunnel POST");
        }
    }

    /**
     * Sends the request and reads the response headers. Each 100 Continue response before them
     * goes to continueHandler. A failure before any response byte came is a KeepAliveException.
     */
    @NotNull
    public HttpResponseInfo execute(@Nullable ContinueHandler continueHandler) throws Exception {
        hasStartedSendingRequest = true;
        transactionStateDescRef.set("Sends request.");
        try {
            // The sender's constructor does the sending; a KeepAliveException it throws passes
            // through as is, and any other IOException is wrapped in one.
            new HttpTransactionSender(this);
        } catch (KeepAliveException ex) {
            throw ex;
        } catch (IOException ex) {
            throw new KeepAliveException("Failed sending request: " + ExceptionUtils.getExMsg(ex), ex);
        }
        HttpResponseInfo ri;
        for (;;) {
            // A fresh reader for each header block, since each 100 Continue block is followed by
            // another block on the same stream.
            HttpResponseHeaderReader r = new HttpResponseHeaderReader(requestData.method, conn.skt,
                    isQuicktimeRtspPost, conn.is, debugHttpClient, this, "",
                    hasCompletedSendingRequest, transactionStateDescRef);
            if (r.getKeepAliveDisableReason() != null) {
                killKeepAlive(r.getKeepAliveDisableReason());
            }
            ri = r.getResponseInfo();
            if (ri.headers.status != 100) {
                break;
            }
            if (continueHandler != null) {
                continueHandler.send100Continue(ri.headers);
            }
        }
        hasReadResponseHeaders = true;
        responseInfo = ri;

        String te = ri.transferEncoding;
        // Framing, in order: no body for HEAD, bodyless status codes or length 0; then chunked as
        // the last transfer coding; then Content-Length with no Transfer-Encoding; otherwise the
        // body runs until the server closes, which rules out reuse. No Transfer-Encoding with
        // length -1, for example, takes the last branch.
        if (requestData.method.equals("HEAD") || ri.headers.isBodylessStatusCode || ri.contentLength == 0) {
            // The body counts as read at once, so the transaction can end as soon as the request
            // is fully sent.
            responseBodyDone();
        } else if (te != null && te.toLowerCase().trim().endsWith("chunked")) {
            responseBody = new ResponseBodyStream(new ChunkedInputStream(conn.is), -1);
        } else if (te == null && ri.contentLength > 0) {
            responseBody = new ResponseBodyStream(conn.is, ri.contentLength);
        } else {
            killKeepAlive("Response body is ended by closing the connection.");
            responseBody = new ResponseBodyStream(conn.is, -1);
        }
        return ri;
    }

    /**
     * The response body, or null when the response has none (HEAD, 1xx, 204, 304, length 0).
     */
    @Nullable
    public TimeoutableInputStream getResponseBodyStream() {
        return responseBody;
    }

    boolean allowKeepAlive() {
        return keepAliveDisabledReason == null;
    }

    /**
     * Only the first reason is kept, but the connection is told every time.
     */
    void killKeepAlive(@NotNull String why) {
        if (keepAliveDisabledReason == null) {
            keepAliveDisabledReason = why;
        }
        conn.disableReuse(why);
    }

    private synchronized void responseBodyDone() {
        hasReadResponseBody = true;
        checkTransactionDone();
    }

    /**
     * Ends the transaction once the request is sent and the response body read.
     */
    synchronized void checkTransactionDone() {
        // Runs once: both halves must be finished, and isDone stops a second caller from reporting
        // again.
        if (isDone || !hasReadResponseBody || !hasCompletedSendingRequest.get()) {
            return;
        }
        isDone = true;
        long maxAllowedReuseTime = 0;
        if (allowKeepAlive()) {
            // Keep-Alive timeout=5 gives now + 5000 ms, no timeout gives 15 s, and a killed
            // keep-alive leaves 0.
            long secs = responseInfo.keepAliveTimeoutSeconds >= 0 ? responseInfo.keepAliveTimeoutSeconds : DEFAULT_KEEP_ALIVE_SECONDS;
            maxAllowedReuseTime = System.currentTimeMillis() + secs * 1000;
        }
        conn.transactionDone(maxAllowedReuseTime);
    }

    @Override
    public void ln(@Nullable String s) {
        logger.ln(s);
    }

    /**
     * The response body as framed by its headers. A body given up before its end takes the
     * connection out of reuse.
     */
    private class ResponseBodyStream extends TimeoutableInputStream {
        @NotNull private final InputStream in;
        /** Bytes left by Content-Length; -1 when the framing or the connection's close ends the body. */
        private long remaining;
        private boolean ended;

        ResponseBodyStream(@NotNull InputStream in, long contentLength) {
            this.in = in;
            this.remaining = contentLength;
        }

        @Override public int read() throws IOException {
            byte[] b = new byte[1];
            int num = read(b, 0, 1);
            return num < 0 ? -1 : b[0] & 0xff;
        }

        @Override public int read(@NotNull byte[] b, int off, int len) throws IOException {
            if (ended) {
                return -1;
            }
            int num;
            try {
                // With a known length, never asks for more than is left, so bytes past the body
                // stay on the stream.
                num = in.read(b, off, remaining > 0 ? (int) Math.min(len, remaining) : len);
                if (num < 0 && remaining > 0) {
                    throw new EOFException("Server closed connection with " + remaining + " body bytes unsent.");
                }
            } catch (SocketTimeoutException ex) {
                throw ex;
            } catch (IOException ex) {
                killKeepAlive("Failed reading response body: " + ExceptionUtils.getExMsg(ex));
                throw ex;
            }
            // The body ends at EOF, or when the Content-Length countdown reaches 0: length 10 read
            // as 4 and then 6 ends on the second read. The decrement runs only while remaining >
            // 0.
            if (num < 0 || (remaining > 0 && (remaining -= num) == 0)) {
                ended = true;
                responseBodyDone();
            }
            return num;
        }

        @Override public void setReadTimeout(int millis) throws IOException {
            // Sets the socket's SO_TIMEOUT, so it affects all later reads on this connection, not
            // just this body.
            conn.skt.setSoTimeout(millis);
        }

        @Override public void close() {
            // Giving up early kills keep-alive, because the unread body bytes would be taken as
            // the next response; the body still counts as read, so the transaction can end.
            if (!ended) {
                ended = true;
                killKeepAlive("Response body was not read to its end.");
                responseBodyDone();
            }
        }
    }
}
