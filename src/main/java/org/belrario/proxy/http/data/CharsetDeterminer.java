package org.belrario.proxy.http.data;

import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.belrario.proxy.globals.log.Logger;
import org.belrario.proxy.globals.log.PrefixedLogger;
import org.belrario.proxy.proxyRequest.transform.MimeTypeMatcher;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CharsetDeterminer implements Logger {
   
    @NotNull public final ResultData rd;
    @NotNull public final String httpCharset;
    @NotNull public final String javaCharset;
    @NotNull private final Logger parentLogger;
    private final boolean debugFlag;
    private int bomSize;
    private boolean hasCharsetInHttpHeader;


    public CharsetDeterminer(@NotNull ResultData rd,  @NotNull Logger parentLogger, boolean debugFlag) throws Exception {
	this.rd = rd;
	this.parentLogger = debugFlag ? new PrefixedLogger(parentLogger, "CharsetDecoder") : parentLogger;
	this.debugFlag = debugFlag;
	httpCharset = findCharset();
	javaCharset = httpCharset.equalsIgnoreCase("gb2312") ? "ISO-8859-1" : httpCharset;
	}


    @NotNull
    public String getContentAsText() throws Exception {
	if (debugFlag)
	    ln("Decodes using charset '" + httpCharset + "'");
	byte[] b = rd.getContent();
	if (b == null)
	    return "";

	return new String(b, bomSize, b.length - bomSize, javaCharset);
	}


    public boolean hasCharsetInHttpHeader() {
	return hasCharsetInHttpHeader;
	}


    private String findCharset() throws Exception {
	String cs = checkHttpHeader();
	hasCharsetInHttpHeader = cs != null;
	if (cs == null)
	    cs = checkBOM();
	else
	    checkBOM();
	if (cs == null && MimeTypeMatcher.Html.matches(200, rd.headers.contentTypeBaseLC))
	    cs = sniffHtml();
	if (cs == null) {
	    cs = "ISO-8859-1";
	    if (debugFlag)
		ln("No charset found at all, using default.");
	    }

	if (cs.equals("utf-8lias"))
	    cs = "UTF-8";
	else if (cs.equals("latin-1"))
	    cs = "ISO-8859-1";

	return cs;
	}


    @Nullable private String checkHttpHeader() {
	String ct = rd.headers.contentType;
	if (ct == null)
	    return null;
	Matcher m = quotedCharsetRE.matcher(ct);
	if (m.find()) {
	    String s = m.group(2);
	    if (debugFlag)
		ln("Found quoted charset in content-type http-header.");
	    return s;
	    }
	m = unquotedCharsetRE.matcher(ct);
	if (m.find()) {
	    String s = m.group(1);
	    if (debugFlag)
		ln("Found unquoted charset in content-type http-header.");
	    return s;
	    }
	return null;
	}


    @Nullable private String checkBOM() throws UnsupportedEncodingException {
	byte[] b = rd.getContent();
	if (b == null)
	    return null;
	if (b.length < 2)
	    return null;
	int b0 = 0xff & b[0];
	int b1 = 0xff & b[1];
	if (b.length >= 2 && b0 == 0xfe && b1 == 0xff) {
	    bomSize = 2;
	    if (debugFlag)
		ln("Found UTF-16BE BOM");
	    return "UTF-16BE";
	    }
	else if (b.length >= 2 && b0 == 0xff && b1 == 0xfe) {
	    bomSize = 2;
	    if (debugFlag)
		ln("Found UTF-16LE BOM");
	    return "UTF-16LE";
	    }
	if (b.length < 3)
	    return null;
	int b2 = 0xff & b[2];
	if (b.length >= 3 && b0 == 0xef && b1 == 0xbb && b2 == 0xbf) {
	    bomSize = 3;
	    if (debugFlag)
		ln("Found UTF-8 BOM");
	    return "UTF-8";
	    }
	return null;
	}


    private String sniffHtml() throws Exception {
	Parser p = new Parser(this);
	return p.charset;
	}





    private static class Parser implements Logger {
	private final byte[] b;
	private final int maxIdx;
	private final boolean debugFlag;
	private final CharsetDeterminer determiner;
	private int idx;
	String charset;
	private String attrName;
	private String attrValue;
	private StringBuilder sb = new StringBuilder(50);
    
	Parser(CharsetDeterminer determiner) throws Exception {
	    b = determiner.rd.getContent();
	    debugFlag = determiner.debugFlag;
	    this.determiner = determiner;

	    if (b == null) {
		maxIdx = -1; // No content to parse.
		return;
		}
	    maxIdx = b.length - 16;

	    while (idx < maxIdx) {
		byte ch = b[idx++];
		if (ch == '<') { // A tag
		    if (has("!--")) { // A comment?
			int x = idx - 1;
			// idx points at the character after '<'.
			idx += 3; // Step away those '-' characters.
			// Skip past until we get "-->"
			while (idx < maxIdx && !has("-->"))
			    ++idx;
			idx += 3; // Step past "-->"
			if (debugFlag)
			    ln("Skipped comment: {{{" + new String(b, x, idx - x, "ISO-8859-1") + "}}}");
			}
		    else if (has("meta") && isWhitespace(b[idx + 4])) { // A meta tag?
			int x = idx - 1;
			idx += 4; // Step past the meta
			String content = null;
			boolean isContentType = false;
			while (parseAttribute()) {
			    if (attrName.equals("charset")) {  // HTML5 charset stuff
				charset = attrValue;
				if (debugFlag)
				    ln("Found <meta charset='" + attrValue + "'>");
				return;
				}
			    else if (attrName.equals("content"))
				content = attrValue;
			    else if (attrName.equals("http-equiv"))
				if (attrValue.equals("content-type"))
				    isContentType = true;
			    }
			if (isContentType && content != null) {
			    if (debugFlag)
				ln("<mete http-equiv=ct:  value='" + content + "'");
			    Matcher m = unquotedCharsetRE.matcher(content);
			    if (m.find()) {
				charset = m.group(1);
				if (debugFlag)
				    ln("Found <meta content='...charset=" + attrValue + "'...>");
				return;
				}
			    else
				if (debugFlag)
				    ln("Could not match charset in <meta>:  {{{" + new String(b, x, idx - x, "ISO-8859-1") + "}}}");
			    }
			}
		    else if (has("body") && !isAsciiLetter(b[idx + 4]))
			// The search stops at <body>.
			return;
		    else {
			ch = b[idx++]; // Get the character after '<'.
			if (isAsciiLetter(ch)) // Pattern: "<atag"
			    skipTag();
			else if (ch == '/') {
			    // The search stops at </head>.
			    if (has("head") && !isAsciiLetter(b[idx + 4])) {
				// The head is finished now.
				return;
				}
			    else {
				ch = b[idx++];
				if (isAsciiLetter(ch))
				    skipTag();
				else
				    skipPastGt();
				}
			    }
    			else if (ch == '!' || ch == '?')
			    skipPastGt();
			}
		    }
		}
	    }
	

	private boolean has(@NotNull String s) {
	    int len = s.length();
	    if (idx + len > maxIdx)
		return false;
	    for (int i = 0; i < len; ++i)
		if (Character.toLowerCase(b[idx + i]) != s.charAt(i))
		    return false;
	    return true;
	    }


	private void skipPastGt() {
	    while (idx < maxIdx && b[idx] != '>')
		++idx;
	    ++idx;
	    }


	private boolean isWhitespace(byte ch) {
	    // HTML5 whitespace: tab, lf, ff, cr and space
	    return 
		ch == '\t' || ch == '\n' || ch == '\u000C' || ch == '\r' || ch == ' ';
	    }


	private boolean isAsciiLetter(byte ch) {
	    return (ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z');
	    }


	private void skipWhitespace() {
	    while (idx <= maxIdx && isWhitespace(b[idx]))
		++idx;
	    }


	// Skip tag and if it has no attributes, skip past '>'
	private void skipTag() throws Exception {
	    int x = idx - 1;
	    
	    while (idx < maxIdx) {
		byte ch = b[idx++];
		if (ch == '>') {
		    if (debugFlag)
			ln("Skipped no-attr tag:  {{{" + new String(b, x, idx - x, "ISO-8859-1") + "}}}");
		    return;
		    }
		else if (isWhitespace(ch))
		    break;
		}

	    while (parseAttribute()) {
		if (debugFlag)
		    ln("Got attr: {{{" + attrName + "}}} = {{{" + attrValue + "}}}");
		}

	    if (debugFlag)
		ln("Skipped attr tag:  {{{" + new String(b, x, idx - x, "ISO-8859-1") + "}}}");
	    }


	// Parses one attribute into attrName and attrValue (both lowercased).
	// Returns false when no further attribute is found.
	private boolean parseAttribute() {
	    attrName = "";
	    attrValue = "";
	    skipWhitespace();
	    sb.setLength(0);
	    while (true) {
		if (idx > maxIdx)
		    return false;
		byte ch = b[idx++];
		if (ch == '>')
		    return false;
		if (ch == '=' && sb.length() > 0)
		    break;
		if (isWhitespace(ch)) {
		    skipWhitespace();
		    if (b[idx] != '=')
			return false;
		    ++idx; // Step past '='
		    break;
		    }
		sb.append(Character.toLowerCase((char) ch));
		}
	    attrName = sb.toString();
	    sb.setLength(0);
	    skipWhitespace();
	    byte ch = b[idx++];
	    if (ch == '>')
		return false;

	    if (ch == '"' || ch == '\'') {
		byte q = ch;
		while (idx <= maxIdx) {
		    ch = b[idx++];
		    if (ch == q)
			break;
		    sb.append(Character.toLowerCase((char) ch));
		    }
		attrValue = sb.toString();
		return true;
		}
	    else {
		sb.append(Character.toLowerCase((char) ch));
		while (idx <= maxIdx) {
		    ch = b[idx];
		    if (ch == '>')
			break;
		    ++idx;
		    if (isWhitespace(ch))
			break;
		    sb.append(Character.toLowerCase((char) ch));
		    }
		attrValue = sb.toString();
		return true;
		}
	    }
	
	@Override
	public void ln(@Nullable String str) {
	    determiner.ln(str);
	    }
	}


    private static final Pattern quotedCharsetRE =
	Pattern.compile("\\bcharset\\s*=\\s*([\'\"])([^<>]+)\\1", Pattern.CASE_INSENSITIVE);

    private static final Pattern unquotedCharsetRE =
	Pattern.compile("\\bcharset\\s*=\\s*([-_A-Za-z0-9]+)", Pattern.CASE_INSENSITIVE);


    @Override
    public void ln(@Nullable String str) {
	parentLogger.ln(str);
	}
    }
