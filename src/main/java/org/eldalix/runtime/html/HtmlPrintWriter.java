package org.eldalix.runtime.html;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A PrintWriter whose output stays within ISO-8859-1. Every character above 255 becomes a decimal
 * reference (a surrogate pair gives one); for example, € (8364) is written as "&#8364;".
 */
public class HtmlPrintWriter extends PrintWriter {
    
    public HtmlPrintWriter(Writer w) {
        super(w);
    }

    /**
     * Null writes nothing. Newlines become "<br>\n". Control chars and DEL become references, so
     * tab is written as "&#9;". Latin-1 chars such as é (233) pass through unchanged.
     */
    public void htmlEncode(String s) {
        if (s == null) return;
        
        int len = s.length();
        for (int i = 0; i < len; i++) {  
            char ch = s.charAt(i);  
            switch (ch) {
            case '\n': super.write("<br>\n");  break;
            case '<':  super.write("&lt;");  break;
            case '>':  super.write("&gt;");  break;
            case '&':  super.write("&amp;");  break;
            case '"':  super.write("&quot;");  break;
            case '\'': super.write("&#39;");  break;
            default:
                if (ch < 32 || ch > 255 || ch == 127) {
                    // A surrogate pair becomes one reference to its code point.
                    int cp = s.codePointAt(i);
                    i += Character.charCount(cp) - 1;
                    super.write('&');  super.write('#');  super.print(cp);  super.write(';');
                } else {
                    super.write(ch);
                }
            }
        }
    }

    public void htmlEncode(Object obj) {
        if (obj != null) {
            String s = obj.toString();
            htmlEncode(s);
        }
    }

    /**
     * Same as htmlEncode, but a newline stays a literal newline, as suits an attribute value.
     */
    public void attrEncode(String s) {
        if (s == null) return;
        
        int len = s.length();
        for (int i = 0; i < len; i++) {
            char ch = s.charAt(i);
            switch (ch) {
            case '\n': super.write('\n');  break;
            case '<':  super.write("&lt;");  break;
            case '>':  super.write("&gt;");  break;
            case '&':  super.write("&amp;");  break;
            case '"':  super.write("&quot;");  break;
            case '\'': super.write("&#39;");  break;
            default:
                if (ch < 32 || ch > 255 || ch == 127) {
                    // A surrogate pair becomes one reference to its code point.
                    int cp = s.codePointAt(i);
                    i += Character.charCount(cp) - 1;
                    super.write('&');  super.write('#');  super.print(cp);  super.write(';');
                } else {
                    super.write(ch);
                }
            }
        }        
    }
    
    
    /**
     * Null writes the bare JS literal null. The result is single-quoted, and < and > are escaped
     * so that "</script>" cannot end an enclosing script block.
     */
    public void jsQuotedString(@Nullable String s) {
        if (s == null) {
            print("null");
        } else if (s.isEmpty()) {
            print("''");
        } else {
            int len = s.length();
            print('\'');
            for (int i = 0; i < len; i++) {
                char c = s.charAt(i);
                switch (c) {
                    case '\'':  print("\\'");  break;
                    case '<':   print("\\x3c");  break;  // Avoid <script>
                    case '>':   print("\\x3e");  break;
                    case '\\':  print("\\\\");  break;
                    case '\t':  print("\\t");  break;
                    // A CR also becomes \n, so CRLF turns into two \n escapes.
                    case '\r':  // Fall through.
                    case '\n':  print("\\n");  break;
                    default: {
                        if (c > 255) {
                            print("\\u");  print(String.format("%04x", (int) c));
                        } else if (c < 32 || c >= 127) {
                            print("\\x");  print(String.format("%02x", (int) c));
                        } else {
                            print(c);
                        }
                        break;
                    }
                }
            }
            print('\'');
        }
    }

    
    
    /* non-JavaDoc
     * Covers the full range of Unicode characters by escaping all characters that
     * can't be represented in ISO-8859-1 as numeric character references.
     */
    
    @Override
    public void write(int ch) {
        // super.print(int) writes only ASCII digits, so the nested calls never come back into this
        // branch.
        if (ch > 255) {
            super.write('&');  super.write('#');  super.print(ch);  super.write(';');
        } else {
            super.write(ch);
        }
    }

    @Override
    public void write(@NotNull char[] buf, int off, int len) {
        // Runs of chars up to 0xff go to super in one call; each higher char, or surrogate pair
        // as one code point, goes through write(int). Example: "a€b" is written as "a", then
        // "&#8364;", then "b".
        while (len > 0) {
            int i = 0;
            while (i < len && buf[off + i] <= 0xff)
                i++;
            if (i > 0) {
                super.write(buf, off, i);
            }
            off += i;
            len -= i;
            if (len > 0) {
                int cp = Character.codePointAt(buf, off, off + len);
                write(cp);
                off += Character.charCount(cp);
                len -= Character.charCount(cp);
            }
        }
    }

    @Override
    public void write(@NotNull char[] buf) {
        write(buf, 0, buf.length);
    }
    
    @Override
    public void write(@NotNull String s, int off, int len) {
        while (len > 0) {
            int i = 0;
            while (i < len && s.charAt(off + i) <= 0xff)
                i++;
            if (i > 0) {
                super.write(s, off, i);
            }
            off += i;
            len -= i;
            if (len > 0) {
                int cp = (len > 1) ? s.codePointAt(off) : s.charAt(off);
                write(cp);
                off += Character.charCount(cp);
                len -= Character.charCount(cp);
            }
        }
    }

    @Override
    public void write(@NotNull String s) {
        write(s, 0, s.length());
    }

    /**
     * This writer keeps no buffer of its own, so it always returns false.
     */
    public boolean discardBufferedOutput() throws IOException {
        return false;
    }

}
