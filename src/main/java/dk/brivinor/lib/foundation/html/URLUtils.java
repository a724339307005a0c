/*
 * Converts strings to and from percent-encoded URL form. decodeURL reads the input once, turning
 * '+' into a space and %XX and %uXXXX escapes into chars. It then decides from the escapes it saw
 * whether to reread the result as UTF-8 bytes. encodeURL returns the input as is when
 * needUrlEncode finds only letters, digits, '_', '-' and '.'. Otherwise it writes each other
 * char's UTF-8 bytes as %XX with tohex digits.
 */
package dk.brivinor.lib.foundation.html;

import dk.brivinor.lib.foundation.exception.ExceptionUtils;

import java.net.URLEncoder;

public class URLUtils {

	public static String decodeURL(String s, boolean decodeUtf8) {
		if (s == null) {
			return null;
		}

		StringBuilder sb = new StringBuilder();

		// hasDouble8 is set when a %XX byte of 0x80 or more directly follows another, as in a
		// multi-byte UTF-8 sequence. has16 records any %uXXXX escape, which rules out the byte
		// rereading.
		boolean hasSimple8 = false;
		boolean prevWas8 = false;
		boolean has16 = false;
		boolean hasDouble8 = false;

		for (int i = 0, len = s.length(); i < len; i++) {

			char ch = s.charAt(i);

			if (ch == '+') {
				sb.append(' ');
				prevWas8 = false;
			} else if (ch == '%'
					&& i + 5 < len
					&& s.charAt(i + 1) == 'u') {

				// dehex gives -1 for a non-hex digit and the shift keeps it negative, so one sign
				// test per digit catches any bad digit.
				int d1 = dehex(s.charAt(i + 2)) << 12;
				int d2 = dehex(s.charAt(i + 3)) << 8;
				int d3 = dehex(s.charAt(i + 4)) << 4;
				int d4 = dehex(s.charAt(i + 5));

				if ((d1 < 0) || (d2 < 0) || (d3 < 0) || (d4 < 0)) {
					// Only the '%' is emitted; the chars after it are copied as plain text on
					// later passes.
					sb.append(ch);
				} else {
					sb.append((char)(d1 | d2 | d3 | d4));
					i += 5;
					has16 = true;
				}
				prevWas8 = false;
			} else if (ch == '%' && i + 2 < len) {

				int hi = dehex(s.charAt(i + 1)) << 4;
				int lo = dehex(s.charAt(i + 2));

				if ((hi < 0) || (lo < 0)) {
					sb.append(ch);
					prevWas8 = false;
				} else {

					ch = (char)(hi | lo);

					// Collapse an encoded CR LF pair into a single LF
					if ((ch == '\n') && (sb.length() > 0)
							&& (sb.charAt(sb.length() - 1) == '\r')) {
						sb.setLength(sb.length() - 1);
					}

					sb.append(ch);

					hasSimple8 |= ch >= 0x80;

					i += 2;

					if (ch >= 0x80) {
						hasDouble8 |= prevWas8;
						prevWas8 = true;
					} else {
						prevWas8 = false;
					}
				}

			} else {
				sb.append(ch);
				prevWas8 = false;
			}
		}

		// Consecutive high bytes suggest UTF-8 encoded %XX sequences
		if (decodeUtf8 && hasDouble8 && !has16) {

			try {
				// Each char holds one byte value here: "%C3%A9" left the chars 0xC3 0xA9, which
				// decode as UTF-8 to 'é'.
				int byteCount = sb.length();

				byte[] bytes = new byte[byteCount];

				for (int k = 0; k < byteCount; k++) {
					bytes[k] = (byte) sb.charAt(k);
				}

				return new String(bytes, "UTF-8");
			} catch (Exception ex) {
				// fall back to the undecoded text
			}

		}
		return sb.toString();
	}


	public static String encodeURL(String s) {
		if (s == null) {
			return "";
		}

		if (!needUrlEncode(s)) {
			return s;
		}

		int len = s.length();

		StringBuilder sb = new StringBuilder(len + 25);

		for (int i = 0; i < len; i++) {

			char ch = s.charAt(i);

			if (((ch >= 'A') && (ch <= 'Z')) || ((ch >= 'a') && (ch <= 'z'))
					|| ((ch >= '0') && (ch <= '9')) || (ch == '_') || (ch == '-') || (ch == '.')) {
				sb.append(ch);
			} else if (ch <= 127) {
				sb.append('%');
				sb.append(tohex(ch >> 4));
				sb.append(tohex(ch));
			} else if (ch <= 2047) {
				sb.append('%');
				// For 'é' (0xE9) the nibbles are 0xC plus bit 10 (0), bits 6-9 (3), 0x8 plus bits
				// 4-5 (2), and bits 0-3 (9), giving %C3%A9.
				sb.append(tohex(0xC | ch >> 10 & 0x1));
				sb.append(tohex(ch >> 6));
				sb.append('%');
				sb.append(tohex(0x8 | ch >> 4 & 0x3));
				sb.append(tohex(ch));
			} else if (i + 1 == len || !Character.isSurrogatePair(ch, s.charAt(i + 1))) {
				sb.append('%');
				sb.append(tohex(0xE));
				sb.append(tohex(ch >> 12));
				sb.append('%');
				sb.append(tohex(0x8 | ch >> 10 & 0x3));
				sb.append(tohex(ch >> 6));
				sb.append('%');
				sb.append(tohex(0x8 | ch >> 4 & 0x3));
				sb.append(tohex(ch));
			} else {
				// A surrogate pair is one character outside the basic plane: four UTF-8 bytes.
				try {
					sb.append(URLEncoder.encode(s.substring(i, i + 2), "UTF-8"));
				} catch (Exception ex) {
					System.err.println("URLEncoder charset: " + ExceptionUtils.getExMsg(ex));
				}
				i++;
			}
		}
		return sb.toString();
	}

	private static boolean needUrlEncode(String s) {
		int len = s.length();

		for (int i = 0; i < len; i++) {

			char ch = s.charAt(i);

			if ((((ch >= 'A') && (ch <= 'Z')) || ((ch >= 'a') && (ch <= 'z'))
					|| ((ch >= '0') && (ch <= '9')) || (ch == '_') || (ch == '-') || (ch == '.')))
				continue;
			return true;
		}
		return false;
	}

	private static char tohex(int value) {
		// Only the low four bits count, so callers pass unshifted values such as ch to get its
		// lowest hex digit.
		value &= 15;
		return (char) ((value < 10) ? '0' + value : 'A' + value - 10);
	}

	private static int dehex(char c) {
		if ((c >= '0') && (c <= '9')) {
			return c - '0';
		}
		if ((c >= 'a') && (c <= 'f')) {
			return c - 'a' + 10;
		}
		if ((c >= 'A') && (c <= 'F')) {
			return c - 'A' + 10;
		}
		return -1;
	}

}
