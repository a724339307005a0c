/*
 * Reads and parses an HTTP response head from a buffered socket stream, all within the
 * constructor: the status line first, then the header lines unless the response was classed as
 * HTTP/0.9. Parsed values go into a HeadersBuilder and into fields for transfer encoding, content
 * length and keep-alive timeout, which are then packed into the HttpResponseInfo returned by
 * getResponseInfo. The stream mark is moved throughout to peek ahead, and for HTTP/0.9 to rewind
 * so the bytes already read stay available as body. Progress text is written to the shared
 * stateDescRef, and the shared hasCompletedSendingRequest flag decides whether a read error on the
 * status line is retried.
 */
package org.belrario.proxy.http.client.connection;

import dk.brivinor.lib.foundation.exception.ExceptionUtils;
import dk.brivinor.lib.foundation.misc.ByteBuffer;
import dk.brivinor.lib.foundation.ref.FatRef;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.belrario.proxy.globals.log.Logger;
import org.belrario.proxy.http.data.HeadersBuilder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Single-use parser: every result is computed in the constructor, and the scratch state (bb, name,
 * value, headerSize, crlfCount) is never reset for a second response.
 */
class HttpResponseHeaderReader implements Logger {  // todo, maybe switch to Reader and use CharBuffer?
    @NotNull private final String stateDescPrefix;
    /**
     * Read only when a status-line read fails: once true, any IO error there is fatal instead of
     * retried.
     */
    @NotNull private final FatRef<Boolean> hasCompletedSendingRequest;
    /**
     * Overwritten with stateDescPrefix plus a phase description as reading moves from status line
     * to headers to done.
     */
    @NotNull private final FatRef<String> stateDescRef;
    @NotNull private final BufferedInputStream is;

    private final boolean debugFlag;
    private final Logger parentLogger;

    /** Tempvar */
    private String name;
    /** Tempvar */
    private String value;

    /**
     * One scratch buffer reused for the status line, each header name and each header value; it is
     * cleared before each use.
     */
    private ByteBuffer bb;
    /**
     * Counts every byte taken through read() across status line and headers together, so the 64k
     * cap covers the whole response head.
     */
    private int headerSize;
    private HttpResponseInfo responseInfo;
    /**
     * Set when the first line is not recognised as an HTTP or ICY status line; header parsing is
     * then skipped entirely.
     */
    private boolean http09;
    /**
     * Holds only the first reason given to killKeepAlive; null means nothing here ruled out
     * keep-alive.
     */
    private String keepAliveDisabledReason;
    private final HeadersBuilder hb;
    private String transferEncoding;
    /**
     * -1 means no timeout was found in a Keep-Alive header.
     */
    private long keepAliveTimeoutSeconds;
    /**
     * -1 means no usable Content-Length; also forced back to -1 when a transfer encoding is
     * present.
     */
    private long contentLength;

    HttpResponseHeaderReader(
        @NotNull String method, @NotNull Socket skt, boolean isQuicktimeRtspPost,
        @NotNull BufferedInputStream is, boolean debugFlag, Logger parentLogger,
        @NotNull String stateDescPrefix,
        @NotNull FatRef<Boolean> hasCompletedSendingRequest,
        @NotNull FatRef<String> stateDescRef
    )
        throws Exception
    {
        bb = new ByteBuffer(50);
        headerSize = 0;
        transferEncoding = null;
        keepAliveTimeoutSeconds = -1;
        contentLength = -1;

        this.is = is;
        this.debugFlag = debugFlag;
        this.parentLogger = parentLogger;
        this.stateDescPrefix = stateDescPrefix;
        this.hasCompletedSendingRequest = hasCompletedSendingRequest;
        this.stateDescRef = stateDescRef;

        // The read timeout must be set before the first read: 24 hours for a QuickTime RTSP POST
        // tunnel, 30 minutes otherwise. A failure is rethrown as KeepAliveException.
        try {
            if (isQuicktimeRtspPost) {  // quicktime tunnel
                skt.setSoTimeout(24 * 60 * 60 * 1000);  // 24H
            } else {
                skt.setSoTimeout(30 * 60 * 1000);       // 1/2H
            }
        } catch (Exception ex) {
            throw new KeepAliveException(ex.getMessage(), ex);
        }

        this.hb = HeadersBuilder.makeEmpty();

        readStatusLine();

        // Taken after the status line has arrived, so it excludes the wait for the server's first
        // byte.
        long startTime = System.currentTimeMillis();

        if (!http09)
            readHeaderLines(); // ==> headers

        // Transfer encoding wins so the body is framed by it; an "identity" value was already
        // mapped to null and does not trigger this.
        if (transferEncoding != null && contentLength >= 0) {
            if (debugFlag) {
                ln("Response has specified both Content-Length and Transfer-Encoding which is illegal. Ignores Content-Length.");
            }
            contentLength = -1;
        }

        if (debugFlag) {
            ln("Done reading response header.");
        }

        responseInfo = new HttpResponseInfo(startTime, method, hb.toHeaders(), transferEncoding,
            keepAliveTimeoutSeconds, contentLength);

        stateDescRef.set(stateDescPrefix + "Done reading HTTP response headers.");
    }

    // == Implements

    @Override
    public void ln(@Nullable String s) {
        // All log output is forwarded to the parent logger.
        parentLogger.ln(s);
    }

	// == Public

    @NotNull
    HttpResponseInfo getResponseInfo() {
        return responseInfo;
    }

    /**
     * Null unless something during header reading disabled keep-alive.
     */
    @Nullable
    String getKeepAliveDisableReason() {
        return keepAliveDisabledReason;
    }

    // == Internal

    private static final Pattern responseLineRE = Pattern.compile(
        "^HTTP/1\\.(\\d+)\\s+(\\d+)(?:\\s+(.+))?\\s*$"
    );
    /**
     * Matches a reversed form with the code first and the protocol last, e.g. "200 OK HTTP/1.1".
     */
    private static final Pattern akamaiResponseLineRE = Pattern.compile(
        "^(\\d{3}) (.*?) HTTP/1\\.(\\d+)\\s*$"
    );
    private static final Pattern icyResponseLineRE = Pattern.compile(
        "^ICY\\s+(\\d+)(?:\\s+(.+))?\\s*$"
    );

    /**
     * Tries three patterns in turn: standard, reversed and ICY. For "HTTP/1.0 404 Not Found" the
     * minor version is 0, so keep-alive is disabled, status becomes 404 and the message "Not
     * Found". Returns false when nothing matches, which the caller treats as HTTP/0.9.
     */
    private boolean parseStatusLine(String statusLine)
		throws Exception
    {
        Matcher m = responseLineRE.matcher(statusLine);
        if (m.matches()) {
            boolean http11 = Integer.parseInt(m.group(1)) >= 1;
            if (!http11) {
                killKeepAlive("Response is HTTP/1.0"); // bad boy!
            }

            hb.status = Integer.parseInt(m.group(2));
            String statusMessage = m.group(3);
            hb.statusMessage = (statusMessage != null) ? statusMessage : "No statusmessage";
            return true;
        }

        m = akamaiResponseLineRE.matcher(statusLine);
        if (m.matches()) {
            boolean http11 = Integer.parseInt(m.group(3)) >= 1;
            if (!http11) {
                killKeepAlive("Response is HTTP/1.0"); // bad boy!
            }

            hb.status = Integer.parseInt(m.group(1));
            String statusMessage = m.group(2);
            hb.statusMessage = (statusMessage != null) ? statusMessage : "No statusmessage";
            return true;
        }

        // ICY responses always disable keep-alive and are flagged on the builder.
        m = icyResponseLineRE.matcher(statusLine);
        if (m.matches()) {
            killKeepAlive("Response is ICY"); // bad boy!
            hb.icyProtocol = true;

            hb.status = Integer.parseInt(m.group(1));
            String statusMessage = m.group(2);
            hb.statusMessage = (statusMessage != null) ? statusMessage : "No statusmessage";
            return true;
        }

        return false;
    }

    private static final Pattern keepAliveTimeoutRE = Pattern.compile(
        "\\btimeout=(\\d+)"
    );

    /**
    When it's called, stream offset points to the beginning of the first line.
    */
    private void readStatusLine()
        throws Exception
    {
        bb.clear();

        // Marks the line start so an HTTP/0.9 response can be rewound; the mark holds for up to
        // 500 bytes read past it.
        is.mark(500);
        // Up to four blank lines before the status line are tolerated; the fifth throws.
        int emptyLineCount = 0;
        boolean endsWithCR = false;
        boolean hasSetState = false;
        long lastExceptionTime = 0;
        long startReadTime = System.currentTimeMillis();

        String statusLine;

        for(;;) {
            int ch;
            try {
                ch = read();
            } catch (IOException ex) {
                long now = System.currentTimeMillis();

                if (debugFlag) {
                    ln("Got IO exception while reading headers: '" + ex.getMessage() + "', " + ex.getClass().getName());
                    ln("Has sent all of request: " + hasCompletedSendingRequest.get());
                    ln("Total time since start: " + (now - startReadTime) / 1000
                        + " secs." + " Time since last exception: " + (now - lastExceptionTime) / 1000 + " secs.");
                }

                // An error is fatal once the request is fully sent, or when the previous error was
                // within 15 seconds. The first error always compares against 0 and is retried; a
                // second one 10 s later throws.
                if (hasCompletedSendingRequest.get() || (now - lastExceptionTime <= 15000)) {
                    throw new KeepAliveException(ex.getMessage(), ex);
                }

                // While the request is still being sent, retry the read, at most once per 15 seconds.

                lastExceptionTime = now;

                if (debugFlag) {
                    ln("Retries read.");
                }

                continue;
            }

            if (ch < 0) {
                if (bb.length() == 0) {
                    throw new KeepAliveException("EOF before status line.");
                }
                throw new KeepAliveException("EOF while sending status line.");
            }
            // A leading '<' is taken as an HTML body sent with no status line.
            if (ch == '<' && bb.length() == 0) {
                if (debugFlag) {
                    ln("  Got '<' as 1st char in status line => HTTP/0.9");
                }
                http09 = true;
                statusLine = "HTTP/0.9 200 OK";
                break;
            }
            if (ch == '\r') {
                // After a non-empty line the LF is skipped only once the line is known to be a
                // status line (below), since skipLF moves the mark that the HTTP/0.9 rewind uses.
                if (bb.length() == 0) {
                    skipLF();
                } else {
                    endsWithCR = true;
                }
                // CR is folded into the LF branch so both line endings share one path.
                ch = '\n';
            }
            if (ch == '\n') {
                if (bb.length() > 0) {
                    statusLine = decode();
                } else {
                    emptyLineCount++;
                    if (emptyLineCount >= 5) {
                        throw new IOException("Invalid empty-lines response from server when reading http header.");
                    }
                    // Re-marking after each blank line makes an HTTP/0.9 rewind start at the
                    // current line rather than at skipped blank lines.
                    is.mark(500);
                    continue;
                }
                break;
            }
            if (!hasSetState) {
                stateDescRef.set(stateDescPrefix + "Reads HTTP response status line.");
                hasSetState = true;
            }
            // Control characters such as tab become spaces before the regexes see the line.
            if (ch < 32) {
                ch = ' ';
            }
            bb.append(ch);
            // The prefix check runs once, when exactly 5 bytes are buffered. "Hello" switches to
            // HTTP/0.9 at that point, while lines shorter than 5 bytes are left to
            // parseStatusLine.
            if (bb.length() == 5) {
                String s = bb.toString("ISO-8859-1");
                if (!s.startsWith("HTTP/") && !s.startsWith("ICY")) {  // 5 === length "HTTP/"
                    if (debugFlag) {
                        ln("  Got status doesn't start with HTTP/ nor ICY => HTTP/0.9: '" + ((s.length() < 250) ? s : s.substring(0, 200) + "...") + "'");
                    }
                    http09 = true;
                    statusLine = "HTTP/0.9 200 OK";
                    break;
                }
            }
        }

        if (!http09) {
            if (!parseStatusLine(statusLine)) {  // garbage before status-line
                if (debugFlag) {
                    ln("  Got leading garbage in status line => HTTP/0.9");
                }
                http09 = true;
                statusLine = "HTTP/0.9 200 OK";
            }
        }

        // The LF deferred after a CR on a real status line is consumed here.
        if (!http09 && endsWithCR) {
            skipLF();
        }

        // HTTP/0.9 gets fixed defaults: status 200, "OK" and text/html.
        if (http09) {
            killKeepAlive("HTTP/0.9");
            hb.status = 200;
            hb.statusMessage = "OK";
            hb.contentType = "text/html";
            // Rewinds to the most recent mark, the start of the current line, so the bytes
            // already examined are passed on as body.
            is.reset();
        }

        // A zero-limit mark means the status-line bytes no longer have to be held for a rewind.
        is.mark(0);

        if (debugFlag) {
            ln("Response status: '" + statusLine + "'");
        }
    }

    private void readHeaderLines()
        throws Exception // todo, mend
    {
        stateDescRef.set(stateDescPrefix + "Reads HTTP response headers.");
        // readSingleHeader fills name and value and returns false at the blank line that ends the
        // header.
        while (readSingleHeader()) {
            if (debugFlag) {
                ln("  " + name + ": " + value);
            }

            // A status line among the headers parses as the name "HTTP/1.1", because names stop at
            // the first space.
            if (name.length() == 8 && name.startsWith("HTTP/1.")) {
                // A status line showing up among the header lines is invalid. Ignore it.
                if (debugFlag) {
                    ln("Invalid http status line within http header ignored.");
                }
                continue;
            }

            String nameLC = name.toLowerCase();
            switch(nameLC) {
                case "transfer-encoding":
                    // "identity" is stored as null so it counts as no transfer encoding.
                    if (value.equalsIgnoreCase("identity")) {
                        transferEncoding = null;
                    } else {
                        transferEncoding = value;
                    }
                    break;
                case "content-length":
                    String s = zapOptions(value);
                    try {
                        long len = Long.parseLong(s);

                        // With duplicate lengths the larger is kept: 10 then 20 gives 20, and the
                        // mismatch is logged.
                        if (contentLength >= 0) {
                            if (len != contentLength) {
                                ln("Server tried HTTP Request Smuggling: Got multiple Content-Length headers, " + len + " and " + contentLength);
                            }
                            contentLength = Math.max(contentLength, len);
                        } else {
                            contentLength = len;
                        }
                    } catch (Exception ex) {
                        // An unparsable length is only logged, and contentLength keeps its
                        // previous value.
                        ln("Invalid content-length: '" + s + "': " + ExceptionUtils.getExMsg(ex));
                    }
                    break;
                case "content-type":
                    hb.contentType = value;
                    break;
                case "content-encoding":
                    hb.contentEncoding = value;
                    break;
                case "keep-alive":
                    // Only the timeout is taken: "timeout=5, max=100" gives 5.
                    Matcher m = keepAliveTimeoutRE.matcher(value);
                    if (m.find()) {
                        keepAliveTimeoutSeconds = Long.parseLong(m.group(1));
                    }
                    break;
                case "connection":
                    // Anything other than exactly keep-alive (options after ';' removed) disables
                    // it, e.g. "close" or "keep-alive, Upgrade".
                    if (!zapOptions(value).equalsIgnoreCase("keep-alive")) {
                        killKeepAlive("Got Connection: " + value);
                    }
                    break;
                default:
                    // Only headers not handled above are added under their lower-cased name.
                    hb.add(nameLC, value);
                    break;
            }
        }
    }

    private boolean readSingleHeader()
        throws Exception  // todo, mend
    {
        /** Tempvar */
        int ch;

        ch = read();
        while (ch == ' ' || ch == '\t') {       // skip leading whitespace
            ch = read();
        }
        if (ch < 0) {                           // EOF
            return false;
        }

        bb.clear();
        while (ch >= 0
            && ch != ' ' && ch != '\t'
        ) {
            // A bare CR is skipped once more than two CRLFs have been seen in the whole response
            // head; earlier, it ends the line.
            if (ch == '\r') {
                if (!skipLF()) {
                    if (crlfCount > 2) {
                        // Ignore illegal(?) CR without LF
                        if (debugFlag) {
                            ln("Ignores invalid 'CR without LF' header-end. Has got " + crlfCount + " CRLFs at this point.");
                        }
                        ch = read();
                        continue;
                    }
                    if (debugFlag) {
                        ln("Got CR without LF, taken as end-of-header.");
                    }
                }
                ch = '\n';
            }
            if (ch == '\n') {
                // A line end inside a name is folded only if the next line starts with whitespace;
                // the resulting space is then stored as '-'. An empty buffer here means a blank
                // line, so the header ends.
                if (bb.length() > 0 && isContinuation()) {
                    ch = ' ';
                } else {
                    break;
                }
            }
            if (ch == ':') {
                // A line such as ": foo" gets the name "x-empty-header-name".
                if (bb.length() == 0) {             // if header-name is zero-length, set it to something special
                    bb.appendLatin1("x-empty-header-name");
                }
                break;
            }

            // Space and tab end the loop earlier, so only control characters reach this
            // substitution.
            bb.append(ch <= ' ' ? '-' : ch);        // any illegal char is turned into '-'
            ch = read();
        }
        if (bb.length() == 0) {                     // end of headers
            return false;
        }
        name = decode();

        // Allows "Foo : bar", where spaces sit before the colon.
        while (ch == ' ') {
            ch = read();
        }

        // Without a colon, the current character starts the value: "Foo bar" gives name Foo and
        // value "bar".
        if (ch == ':') {
            ch = read();
            while (ch == ' ' || ch == '\t') {       // skip leading whitespace
                ch = read();
            }
        } else {
            // Sometimes illegal writ is found
            if (debugFlag) {
                ln("Invalid http header: name '" + name + "' not terminated by ':'");
            }
        }

        // A bare LF after the colon yields an empty value here; a CRLF gives an empty value via
        // the loop below.
        if (ch < 0 || ch == '\n') {                 // zero-length/no value
            value = "";
            return true;
        }

        bb.clear();
        while (ch >= 0) {
            // Unlike the name loop, a CR here always ends the line, whether or not an LF follows.
            if (ch == '\r') {
                skipLF();
                ch = '\n';
            }
            if (ch == '\n') {
                // isContinuation consumes the next line's leading whitespace, so "a\r\n  b"
                // becomes "a b".
                if (isContinuation()) {             // multi-line/wrapped field
                    ch = ' ';
                } else {
                    break;
                }
            }

            // Control characters below space are stored as spaces.
            bb.append(Math.max(' ', ch)); // any illegal char is turned into space
            ch = read();
        }
        value = decode();
        return true;
    }

    /**
     * Peeks one byte: if it is not space or tab, rewinds and returns false. Otherwise it consumes
     * all following whitespace and rewinds only the first non-whitespace byte so read() returns it
     * next. These bytes bypass read() and are not counted in headerSize.
     */
    private boolean isContinuation()                // multi-line/wrapped field
        throws Exception // todo, mend
    {
        is.mark(1);

        int ch2 = is.read();

        if (ch2 != ' ' && ch2 != '\t') {
            is.reset();
            return false;
        }

        do {
            is.mark(1);
            ch2 = is.read();
        } while (ch2 == ' ' || ch2 == '\t');

        is.reset();
        is.mark(0);
        return true;
    }

    /**
     * Counts line ends consumed by skipLF across the whole response head; readSingleHeader uses it
     * to decide how to treat a bare CR.
     */
    private int crlfCount;

    /**
     * Consumes an LF, or a CR followed by LF (a doubled CR), and counts it. Any other bytes are
     * rewound so the caller sees them again.
     */
    private boolean skipLF()
        throws Exception  // todo, mend
    {
        is.mark(2);
        int ch = is.read();
        if (ch == '\n') {
            is.mark(0);
            crlfCount++;
            return true;
        }
        if (ch == '\r') {
            if (is.read() == '\n') {
                is.mark(0);
                crlfCount++;
                return true;
            }
        }
        is.reset();
        return false;
    }

    /**
     * Drops ';' parameters and trims, e.g. "close; foo" gives "close".
     */
    private String zapOptions(String s) {
        int idx = s.indexOf(';');
        return (idx < 0) ? s.trim() : s.substring(0, idx).trim();
    }

    /**
     * Turns end of stream into EOFException, so callers never see -1 from here.
     */
    private int read()
        throws IOException
    {
        int ch = is.read();

        if (ch < 0) {
            throw new EOFException("Server closed connection while sending the HTTP header.");
        }

        // The check uses the value before incrementing: 65536 bytes pass and the 65537th throws.
        if (headerSize++ >= 65536) {
            throw new IOException("Too huge HTTP response header (64k)");
        }

        return ch;
    }

    private String decode()
        throws Exception
    {
        // ISO-8859-1 maps each byte to exactly one char, so no input can fail to decode.
        return bb.toString("ISO-8859-1");
    }

    /**
     * Keeps the first reason only; later calls neither overwrite it nor log.
     */
    void killKeepAlive(String why) {
        if (keepAliveDisabledReason != null) {
            return;
        }

        if (debugFlag) {
            ln("  -  disallows keep-alive: " + why);
        }
        keepAliveDisabledReason = why;
    }
}
