/*
 * Checks URL decoding of plus signs, %XX and %uXXXX escapes, the optional re-reading of decoded
 * high bytes as UTF-8, and that malformed escapes are left untouched. It also checks that encoding
 * turns non-ASCII text into percent-escaped UTF-8 bytes.
 */
package dk.brivinor.lib.foundation.html;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class URLUtilsTest {

    @Test
    void decodesPlusAndEscapes() {
        assertEquals("a bA\u20ac", URLUtils.decodeURL("a+b%41%u20AC", false));
    }

    @Test
    void rereadsHighBytesAsUtf8WhenAsked() {
        assertEquals("\u00e9", URLUtils.decodeURL("%C3%A9", true));
        assertEquals("\u00c3\u00a9", URLUtils.decodeURL("%C3%A9", false));
        // When a %u escape is present, the UTF-8 re-read is not applied, so C3 A9 stay two
        // characters.
        assertEquals("\u00c3\u00a9\u20ac", URLUtils.decodeURL("%C3%A9%u20ac", true));
    }

    @Test
    void leavesMalformedEscapes() {
        assertEquals("%zz%u12zz%4", URLUtils.decodeURL("%zz%u12zz%4", true));
    }

    @Test
    void encodes() {
        assertEquals("aZ0_-.", URLUtils.encodeURL("aZ0_-."));
        assertEquals("%C3%A9%20%E2%82%AC", URLUtils.encodeURL("\u00e9 \u20ac"));
        assertEquals("%F0%9F%98%80x", URLUtils.encodeURL("\ud83d\ude00x"));
    }
}
