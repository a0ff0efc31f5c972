package com.adobe.sign.partner.xhtml;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;

/**
 * A tool for XHTML appending.
 */
public class XmlAppender {
	private final Appendable out;
	private final boolean lineWrapping;
	/**
	 * Stack of open element names. Its size is the nesting depth used for indentation, and close
	 * pops the last name to write its end tag.
	 */
	private final ArrayList<String> indent = new ArrayList<>();
	/**
	 * Lets the very first tag or text start without a leading line feed.
	 */
	private boolean firstLine = true;

	/**
	 * Constructs an appender for the given Appendable.
	 * @param out an Appendable for XML output. Must not be null.
	 * @param lineWrapping the boolean value indicating if the produced XML should be line wrapped.
	 */
	public XmlAppender(Appendable out, boolean lineWrapping) {
		this.out = Objects.requireNonNull(out, "Appendable must not be null");
		this.lineWrapping = lineWrapping;
	}

	/**
	 * Constructs an appender for the given Appendable. No line wrapping.
	 * @param out an Appendable for XML output. Must not be null.
	 */
	public XmlAppender(Appendable out) {
		this(out, false);
	}
	
	/**
	 * Returns current output appendable associated with this XmlAppender
	 * @return Appendable object associated with this XmlAppender object.
	 */
	public Appendable getAppendable() {
		return out;
	}
	
	/**
	 * Returns the current status of line wrapping feature
	 * @return boolean value indicating if this instance of XmlAppender does line wrapping.
	 */
	public boolean isLineWrapping() {
		return lineWrapping;
	}
	
	/**
	 * Returns how much indent this XmlAppender has at the moment.
	 * @return current indent.
	 */
	public int getIndent() {
		return indent.size();
	}

	/**
	 * Emits line feed for line wrapping mode.
	 * It must be before each tag or text node.
 	 * @throws IOException if not able to write to the Appendable
 	 */
	protected void lineWrappingIfNeeded() throws IOException {
		if (firstLine) {
			firstLine = false;
			return;
		}
		if (!lineWrapping) {
			return;
		}

		out.append('\n');
		// One space per open element, capped at the 64 spaces of INDENT_STR, so deeper nesting
		// stays at 64.
		int len = Math.min(Math.max(indent.size(), 0), XmlUtil.INDENT_STR.length());
		out.append(XmlUtil.INDENT_STR, 0, len);
	}
	
	/**
	 * Checks of expected indent is equal to current indent of this XmlAppender.
	 * @param expected the expected indent value.
	 * @throws IllegalStateException if the expected indent is not same as current, actual, indent.
	 * @return the same XmlAppender instance to allow chaining/
	 */
	public XmlAppender requireIndent(int expected) {
		if (expected != this.indent.size()) {
			throw new IllegalStateException("Expected indent " + expected + " but was " + indent);
		}
		return this;
	}


	/**
	 * Appends XML DocType
 	 * @param docType DocType
 	 * @return same XmlAppender instance
 	 * @throws IOException if not able to write to the Appendable
 	 */
	public XmlAppender appendDocType(String docType) throws IOException {
		out.append("<!DOCTYPE ");
		XmlUtil.encodeName(out, docType);
		out.append(" >");
		// Wrapping runs after the doctype, not before it. As the first output it only clears
		// firstLine, so a following open("html") starts on a new line.
		lineWrappingIfNeeded();
		return this;
	}

	/**
	 * Produces an XML tag content inside angle brackets; i.e. &lt;table border='1'&gt;
	 *
	 * @param name is the tag name, e.g. "table"
	 * @param attrs is the tag attributes such as border='1'
	 * @throws IOException if not able to write to the Appendable
	 */
	protected void openTag(String name, Map<?, ?> attrs) throws IOException {
		lineWrappingIfNeeded();

		// Pushed before the attributes are written, so the depth already counts this element.
		// Callers finish the tag with '>' or '/>'.
		indent.add(name);

		out.append('<');

		XmlUtil.encodeName(out, name);

		if (attrs != null) {
			for (Map.Entry<?, ?> item : attrs.entrySet()) {
				out.append(' ');
				// Key characters outside names become '_', and a null value writes an empty
				// attribute. Attribute order follows the map's iteration order.
				XmlUtil.encodeName(out, Objects.toString(item.getKey()));
				out.append("=\"");
				XmlUtil.encodeValue(out, Objects.toString(item.getValue(), ""));
				out.append('"');
			}
		}
	}

	/**
	 * Opens an XML tag with the given attributes.
	 * @param name is the tag name (and also the indent of opened tag at the instance of XmlAppender)
	 * @param attrs is the set of the attribute names and values.
	 * @throws IOException if not able to write to the Appendable
	 * @return the same XmlAppender instance to allow chaining
	 */
	public XmlAppender open(String name, Map<?, ?> attrs) throws IOException {
		openTag(name, attrs);
		out.append('>');
		return this;
	}

	/**
	 * Opens an XML tag.
	 * @param name is the tag name (and also the indent of opened tag at the instance of XmlAppender)
	 * @throws IOException if not able to write to the Appendable
	 * @return the same XmlAppender instance to allow chaining
	 */
	public XmlAppender open(String name) throws IOException {
		open(name, null);
		return this;
	}

	/**
	 * Closes last opened element.
	 * @throws IOException if not able to write to the Appendable
	 * @return this XmlAppending object to allow a chaining
	 */
	public XmlAppender close() throws IOException {
		// Popped before wrapping so the end tag lines up with its start tag. With nothing open,
		// remove(-1) throws IndexOutOfBoundsException.
		String name = indent.remove(indent.size() - 1);
		lineWrappingIfNeeded();
		out.append("</");
		XmlUtil.encodeName(out, name);
		out.append('>');
		return this;
	}

	/**
	 * Closes all opened XML elements.
	 * @throws IOException if not able to write to the Appendable
	 * @return the same XmlAppender instance to allow chaining 
	 */
	public XmlAppender closeAll() throws IOException {
		// Closes the innermost element first, so end tags come out in reverse order of opening.
		while (indent.size() != 0) {
			close();
		}
		return this;
	}
	
	/**
	 * Appends self closing elements to the XmlAppender object associated appendable.
	 * That is open and immediately close an element. It element represents a value object.
	 * If no value passed, appends element as open/close element without any text node nested.
	 * @param name an element name.
	 * @param attrs an elements attributes.
	 * @param value an element's value. Converted to string before appending.
	 * @throws IOException if not able to write to the Appendable
	 * @return the same XmlAppender instance to allow chaining
	 */
	public XmlAppender append(String name, Map<?, ?> attrs, Object value) throws IOException {
		openTag(name, attrs);
		indent.remove(indent.size() - 1); // close, see openTag
		// Depth is left unchanged. A null value gives "<br/>" and an empty string gives
		// "<br></br>". The text stays on the tag's line.
		if (value == null) {
			out.append("/>");
		} else {
			out.append('>');
			XmlUtil.encodeValue(out, value);
			out.append("</");
			XmlUtil.encodeName(out, name);
			out.append('>');
		}
		return this;
	}

	/**
	 * Appends a element with a value.
	 * @param name element's name
	 * @param value method invocation 'toString' value
	 * @throws IOException if not able to write to the Appendable
	 * @return the same XmlAppender instance to allow chaining
	 */
	public XmlAppender append(String name, Object value) throws IOException {
		return append(name, null, value);
	}

	/**
	 * Appends self closing XML element.
	 * @param name an element name.
	 * @throws IOException if not able to write to the Appendable
	 * @return the same XmlAppender instance to allow chaining 
	 */
	public XmlAppender append(String name) throws IOException {
		return append(name, null, null);
	}
}
