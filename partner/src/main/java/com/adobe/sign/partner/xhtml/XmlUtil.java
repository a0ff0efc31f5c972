package com.adobe.sign.partner.xhtml;

import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tools for XML PCDATA escaping.
 */
public abstract class XmlUtil {
	public static final Pattern ESCAPE_CHARS_REGEXP = Pattern.compile("[&<>\"\']");
	/**
	 * Java's \w is ASCII only here, so letters outside A-Z and a-z are replaced too. For example,
	 * "a b" becomes "a_b".
	 */
	public static final Pattern NONNAME_CHARS_REGEXP = Pattern.compile("[^\\w:.-]");
	/**
	 * 64 spaces. XmlAppender caps its indentation at this length.
	 */
	private static final char[] INDENT_CHARS = new char[64];
	static {
		Arrays.fill(INDENT_CHARS, ' ');
	}
	/**
	 * Indent string filled with spaces
	 */
	final static String INDENT_STR = String.valueOf(INDENT_CHARS);

	public static final String DOCTYPE_START = "<!DOCTYPE ";
	public static final String DOCTYPE_END = " >";

	private XmlUtil() {
	}
	
	/**
	 * Appends chars to Appendable out encoding those that found by regexp.
	 * @param out an Appendable to write to
	 * @param text a text to read chars to append
	 * @param regexp a regexp that matches chars to encode
	 * @throws IOException if not able to write to the Appendable
	 */
	protected static void encodeText(Appendable out, CharSequence text, Pattern regexp) throws IOException {
		if (text == null || text.length() == 0) {
			return;
		}
		int len = text.length();
		Matcher match = regexp.matcher(text);
		boolean found = false;
		int pos = 0;
		// Both patterns match exactly one character, which is why pos++ below skips the whole
		// match.
		while (match.find()) {
			if (!found) {
				found = true;
			}
			out.append(text, pos, match.start());
			pos = match.start();
			// Identity check: any pattern other than ESCAPE_CHARS_REGEXP substitutes '_', which
			// falls to the default case.
			char c = (regexp == ESCAPE_CHARS_REGEXP) ? text.charAt(pos) : '_';  // non-name chars are replaced by '_'
			switch (c) {
				case '&':
					out.append("&amp;");
					break;
				case '<':
					out.append("&lt;");
					break;
				case '>':
					out.append("&gt;");
					break;
				case '\'':
					out.append("&apos;");
					break;
				case '\"':
					out.append("&quot;");
					break;
				default:
					out.append(c);
			}
			pos++;
		}
		// With no match the text is written whole. Otherwise only the tail after the last match is
		// written, e.g. "b" in "a<b", giving "a&lt;b".
		if (!found) {
			out.append(text);
		} else {
			out.append(text, pos, len);
		}
	}
	
	/**
	 * Encodes the given name to Appendable out
	 * @param out is an Appendable object to write to.
	 * @param name a name to encode
	 * @throws IOException if not able to write to the Appendable
	 */
	public static void encodeName(Appendable out, CharSequence name) throws IOException {
		// Objects.toString turns null into the text "null", whereas encodeValue writes nothing for
		// null.
		encodeText(out, Objects.toString(name), NONNAME_CHARS_REGEXP);
	}
	
	/**
	 * Returns encoded name string.
	 * Assumes that passed CharSequence not an Appendable and entities won't be to much to make it in memory.
	 * @param name a name to encode
	 * @return encoded name string.
	 * @throws AssertionError if something happen to StringBuilder.
	 */
	public static String encodeName(CharSequence name) {
		try {
			StringBuilder result = new StringBuilder();
			encodeName(result, name);
			return result.toString();
		} catch (IOException ex) {
			throw new AssertionError("StringBuilder cannot throw IOException.");
		}
	}
	
	/**
	 * Appends a string representation of a value to the output appendable.
	 * @param out an appendable th write to
	 * @param value a value to write; Converted to string value using Object.toString()
	 * @throws IOException if not able to write to the Appendable
	 */
	public static void encodeValue(Appendable out, Object value) throws IOException {
		encodeText(out, Objects.toString(value, ""), ESCAPE_CHARS_REGEXP);
	}
	
	/**
	 * Returns a string representation of a value of an Object.
	 * @param value a value to write; Converted to string value using Object.toString()
	 * @return a value of the Object in a text representation
	 * @throws AssertionError if something unpredicted happen to StringBuilder.
	 */
	public static String encodeValue(Object value) {
		try {
			StringBuilder result = new StringBuilder();
			encodeValue(result, value);
			return result.toString();
		} catch (IOException ex) {
			throw new AssertionError("StringBuilder cannot throw IOException.");
		}
	}
}
