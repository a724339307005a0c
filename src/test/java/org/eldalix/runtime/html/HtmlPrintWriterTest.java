/*
 * Tests HtmlPrintWriter's escaping. Characters above 255 become decimal numeric references, with a
 * surrogate pair written as one code point. The test also covers the HTML, attribute and
 * JavaScript string encoders.
 */
package org.eldalix.runtime.html;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringWriter;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

class HtmlPrintWriterTest {

    static String out(Consumer<HtmlPrintWriter> c) {
        StringWriter sw = new StringWriter();
        HtmlPrintWriter w = new HtmlPrintWriter(sw);
        c.accept(w);
        // Flushes so that everything written reaches the StringWriter before it is read.
        w.flush();
        return sw.toString();
    }

    @Test
    void writesCharsAbove255AsReferences() {
        // The euro sign U+20AC is 8364 in decimal.
        assertEquals("a&#8364;b", out(w -> w.print("a\u20acb")));
        // The surrogate pair is code point 128512, written as one reference by print and again by
        // write(char[]).
        assertEquals("&#128512;&#128512;", out(w -> { w.print("\ud83d\ude00"); w.write("\ud83d\ude00".toCharArray()); }));
    }

    @Test
    void htmlEncodeAndAttrEncode() {
        // é (233) stays literal, the tab becomes &#9; and the newline becomes <br> followed by a
        // newline.
        assertEquals("&lt;&amp;&quot;&#39;&#9;\u00e9&#8364;<br>\n", out(w -> w.htmlEncode("<&\"'\t\u00e9\u20ac\n")));
        // attrEncode escapes > but leaves the newline as it is.
        assertEquals("&gt;a\nb", out(w -> w.attrEncode(">a\nb")));
        assertEquals("&#128512;&#128512;", out(w -> { w.htmlEncode("\ud83d\ude00"); w.attrEncode("\ud83d\ude00"); }));
        assertEquals("", out(w -> w.htmlEncode((String) null)));
    }

    @Test
    void jsQuotedString() {
        assertEquals("'\\x3c/script\\x3e\\'\\\\\\n\\n\\u20ac'", out(w -> w.jsQuotedString("</script>'\\\r\n\u20ac")));
        // null prints as the word null without quotes, while the empty string prints as ''.
        assertEquals("null''", out(w -> { w.jsQuotedString(null); w.jsQuotedString(""); }));
    }
}
