/*
 * Tests how CharsetDeterminer picks a charset for a response body and decodes the body with it.
 * The charset comes from the Content-Type header, then from a byte-order mark, then from an HTML
 * meta tag placed before the body, and otherwise falls back to ISO-8859-1.
 */
package org.belrario.proxy.http.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CharsetDeterminerTest {

    static CharsetDeterminer cd(String ct, byte[] b) throws Exception {
        // Builds a 200 response with the given content type (which may be null) and body bytes.
        return new CharsetDeterminer(new ResultData(new Headers(200, "OK", ct, null, false, Map.of()), b), s -> {}, true);
    }

    static CharsetDeterminer html(String s) throws Exception {
        // Appends the end of the head and a body, so any meta tag in s comes before <body>.
        return cd("text/html", (s + "</head><body>x</body></html>").getBytes(StandardCharsets.US_ASCII));
    }

    @Test
    void decodesWithTheCharsetOfTheHeader() throws Exception {
        CharsetDeterminer c = cd("text/plain; charset=\"UTF-8\"", "\u00e9".getBytes(StandardCharsets.UTF_8));
        // The quotes around the charset value are dropped.
        assertEquals("UTF-8", c.httpCharset);
        assertEquals("\u00e9", c.getContentAsText());
        // The name is kept as the header spells it, lower case included.
        assertEquals("utf-16le", cd("text/plain; charset=utf-16le", new byte[0]).httpCharset);
    }

    @Test
    void bomGivesCharsetAndIsLeftOut() throws Exception {
        // The bytes are the UTF-8, UTF-16BE and UTF-16LE byte-order marks, each followed by 'a' in
        // that encoding.
        byte[][] bb = {{(byte) 0xef, (byte) 0xbb, (byte) 0xbf, 'a'}, {(byte) 0xfe, (byte) 0xff, 0, 'a'}, {(byte) 0xff, (byte) 0xfe, 'a', 0}};
        String[] cs = {"UTF-8", "UTF-16BE", "UTF-16LE"};
        for (int i = 0; i < 3; i++) {
            CharsetDeterminer c = cd(null, bb[i]);
            assertEquals(cs[i], c.httpCharset);
            assertEquals("a", c.getContentAsText());
        }
    }

    @Test
    void htmlMetaBeforeBody() throws Exception {
        // Meta charsets come back in lower case, as in UTF-8 becoming utf-8. The comment before
        // the second meta is skipped over.
        assertEquals("utf-8", html("<html><head><meta charset=\"UTF-8\">").httpCharset);
        assertEquals("koi8-r", html("<html><head><!-- x --><meta http-equiv=\"Content-Type\" content=\"text/html; charset=KOI8-R\">").httpCharset);
    }

    @Test
    void iso88591WhenNoneFound() throws Exception {
        // A meta tag inside the body does not count, so the fallback applies.
        CharsetDeterminer c = cd("text/html", "<html><body><meta charset=utf-8></body></html>".getBytes(StandardCharsets.ISO_8859_1));
        assertEquals("ISO-8859-1", c.httpCharset);
        assertEquals("<html>", c.getContentAsText().substring(0, 6));
    }
}
