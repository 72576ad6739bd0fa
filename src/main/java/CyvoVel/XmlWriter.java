package CyvoVel;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes XML output to a file, a stream or an internal buffer.
 * Utility class for generating XML content.
 */
public class XmlWriter extends ComponentBase {

	private XmlErrorListener errorHandler;
	private String filePath = "";
	private String indent = "\t";
	private String newLine = "\r\n";
	private OutputStream outputStream = null;
	/**
	 * activeStream is the stream actually written to. It is opened lazily on the first write from
	 * filePath or outputStream. When it is null, output goes to the internal buffer.
	 */
	private OutputStream activeStream = null;
	private boolean closeOnEnd = true;
	/**
	 * Whether closeStream may close activeStream: always for a file it opened itself, and only
	 * when CloseStream is set for a stream the caller supplied.
	 */
	private boolean ownsStream = true;
	private ByteBuffer buffer = new ByteBuffer();
	private ElementStack elementStack = new ElementStack();
	/**
	 * state holds the last WRITE_* operation and 0 before any write; prepareWrite uses it to check
	 * order and to close start tags that are still open.
	 */
	private int state = 0, indentLevel = 0;
	private char quoteChar = '"';
	/**
	 * When false, no newline or indent is written before the first node, so the output does not
	 * begin with a blank line.
	 */
	private boolean hasWritten = false;

	private static final int WRITE_START_ELEMENT = 1;
	private static final int WRITE_END_ELEMENT = 2;
	private static final int WRITE_ATTRIBUTE = 3;
	private static final int WRITE_TEXT = 4;
	private static final int WRITE_COMMENT = 5;
	private static final int WRITE_CDATA = 6;
	private static final int WRITE_XMLDECL = 7;
	private static final int WRITE_ENT_REF = 8;

	public XmlWriter(Object listener, Object context) {
		super(context);

		if (listener instanceof XmlErrorListener) {
			errorHandler = (XmlErrorListener) listener;
		}
		setEncoding("utf-8");
	}

	/**
	 * Gets or sets the XML file output path.
	 * Setting a non-empty path clears the output stream.
	 * @return
	 */
	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String value) {

		filePath = (value != null) ? value : "";
		if (filePath.length() > 0) {
			outputStream = null;
		}
	}

	/**
	 * Gets or sets the indent char string.
	 * @return
	 */
	public String getIndent() {
		return indent;
	}

	public void setIndent(String indentChars) {
		indent = (indentChars != null) ? indentChars : "";
	}

	/**
	 * Gets or sets the new line char string.
	 * @return
	 */
	public String getNewLine() {
		return newLine;
	}

	public void setNewLine(String newLineChars) {
		newLine = (newLineChars != null) ? newLineChars : "";
	}

	/**
	 * @return Whether to close the user supplied output stream when the writer closes its stream.
	 */
	public boolean isCloseOnEnd() {
		return closeOnEnd;
	}

	public void setCloseOnEnd(boolean value) {
		closeOnEnd = value;
	}

	/**
	 * @return Gets or sets the character to use for quoting attribute values.
	 */
	public char getQuoteChar() {
		return quoteChar;
	}

	public void setQuoteChar(char value) {
		quoteChar = value;
	}

	public byte[] getResult() {
		return buffer.toByteArray();
	}

	@Override
	protected String handleConfig(ConfigProperty config) throws ComponentException {
		if (config.hasName("CloseStream")) {
			if (config.isGet()) {
				return isCloseOnEnd() + "";
			}
			else {
				setCloseOnEnd(config.getBoolean());
				return "";
			}
		}
		else if (config.hasName("QuoteChar")) {
			if (config.isGet()) {
				return getQuoteChar() + "";
			}
			else {
				// Only the first character of the given value is used; an empty value throws.
				setQuoteChar(config.getValue().charAt(0));
				return "";
			}
		}
		return super.handleConfig(config);
	}

	/**
	 * Resets the writer, freeing all resources.
	 */
	public void reset() {

		try {
			// Errors on close are ignored so that a reset always clears the state.
			closeStream();
		}
		catch (ComponentException ign) {
		}
		buffer.clear();
		elementStack.clear();
		state = 0;
		indentLevel = 0;
		hasWritten = false;
	}

	/**
	 * Finishes writing the XML output.
	 * This closes any open elements, and closes the output stream.
	 * @throws ComponentException
	 */
	public void endDocument() {
		// The error from closing elements is held until the stream has been closed and the state
		// reset, so a failure does not leave the stream open.
		ComponentException de = null;

		try {
			// Close any open elements
			while (elementStack.size() > 0) {
				endElement();
			}
		}
		catch (ComponentException e) {
			de = e;
		}
		// Close the stream
		try {
			closeStream();
		}
		catch (ComponentException e) {
			if (de == null)
				de = e;
		}
		// Reset state
		elementStack.clear();
		state = 0;
		indentLevel = 0;
		// Rethrow exception, if any
		if (de != null) {
			throw de;
		}
	}

	/**
	 * Sets the output stream to write the XML to.
	 *
	 * A non-null stream clears the file path.
	 * The specified stream is closed when the writer closes its stream, unless you set the CloseStream property to false.
	 */
	public void setOutputStream(OutputStream value) {
		outputStream = value;

		if (outputStream != null) {
			filePath = "";
		}
	}

	/**
	 * Flushes the user supplied output stream, if one is set.
	 * @throws ComponentException.
	 */
	public void flushOutput() {
		if (outputStream != null) {
			try {
				outputStream.flush();
			}
			catch (IOException ex) {
				throw new ComponentException(ex);
			}
		}
	}

	/**
	 * Writes a start element tag.
	 * @param prefixedName	XML element name to write (including prefix) .
	 * @param namespaceName Namespace of the element.
	 * @throws ComponentException
	 */
	public void startElement(String prefixedName, String namespaceName) {
		String[] prefix = new String[1];
		String[] name = new String[1];

		// Parse element name
		parseQualifiedName(prefixedName, prefix, name);

		// Prepare for write
		prepareWrite(WRITE_START_ELEMENT);

		// Create element
		OpenElement element = new OpenElement(prefix[0], name[0], namespaceName);

		// On the root element, register the empty default namespace as already declared
		if (elementStack.isEmpty())
			element.addNamespace("", "").setDeclared(true);

		// Push element on the stack
		elementStack.push(element);

		// The element is already on the stack, so its own declarations take part in the search.
		if (findPrefixMapping(prefix[0], namespaceName, true) == null) {
			// Prefix and namespace not already in scope, so declare it now
			element.addNamespace(prefix[0], namespaceName);
		}
		// Write start tag
		writeRaw("<" + prefixedName);
	}

	/**
	 * Writes an end tag.
	 * @throws ComponentException
	 */
	public void endElement() {
		prepareWrite(WRITE_END_ELEMENT);

		// Pop element off the stack
		elementStack.pop();

	}

	/**
	 * Writes a start element tag, text content, and end element tag.
	 * @param prefixedName	XML element name to write (including prefix) .
	 * @param namespaceName Namespace of the element.
	 * @param content		Text content of the element. If null or empty string, only start and end tags are written in minimized form.
	 * @throws ComponentException
	 */
	public void writeElement(String prefixedName, String namespaceName, String content) {

		startElement(prefixedName, namespaceName);
		writeText(content);
		endElement();
	}

	/**
	 * Writes an attribute.
	 * @param prefixedName	XML attribute name to write (including prefix) .
	 * @param namespaceName Namespace of the element.
	 * @throws ComponentException
	 */
	public void writeAttribute(String prefixedName, String namespaceName, String value) {
		String[] prefix = new String[1];
		String[] name = new String[1];
		// Parse attribute name
		parseQualifiedName(prefixedName, prefix, name);
		// Prepare for write
		prepareWrite(WRITE_ATTRIBUTE);

		if (isXmlPrefix(prefix[0], name[0])) {
			// writeAttribute is attempting to add an attribute in the predefined "xml" namespace, so
			// just write the attribute as is, without trying to add the namespace and without trying
			// to add the namespace prefix
			writeRaw(" " + prefixedName + "=");
			// xml:* attributes never add a namespace declaration, because the "xml" prefix is
			// predefined.
			writeQuoted(value);
		}
		else if (isNamespaceDeclaration(prefix, name)) {

			// writeAttribute is attempting to add a namespace declaration, so handle it specially
			if (findPrefixMapping(name[0], value, true) == null)
				elementStack.peek().addNamespace(name[0], value);
		}
		else {
			// Write the attribute itself
			writeRaw(" " + prefixedName + "=");
			writeQuoted(value);

			// Check if prefix or namespace has already been declared in current scope
			if (!isNullOrEmpty(prefix[0]) || !isNullOrEmpty(namespaceName)) {
				// An attribute with a namespace but no prefix borrows the prefix of its element.
				if (isNullOrEmpty(prefix[0]))
					prefix[0] = elementStack.peek().prefix;

				if (findPrefixMapping(prefix[0], namespaceName, false) == null)
					elementStack.peek().addNamespace(prefix[0], namespaceName);
			}
		}
	}

	/**
	 * Writes a content text, escaping XML special characters.
	 * @param text
	 * @throws ComponentException
	 */
	public void writeText(String text) {
		if (text != null && text.length() > 0) {
			prepareWrite(WRITE_TEXT);
			writeString(text, true);
		}
	}

	/**
	 * Writes an external text entity reference. The prefixedName will not be validated.
	 * @param prefixedName e.g. &copy;
	 * @throws ComponentException
	 */
	public void writeEntityReference(String prefixedName) {
		if (prefixedName != null && prefixedName.length() > 0) {
			prepareWrite(WRITE_ENT_REF);
			writeString(prefixedName, false);
		}
	}

	/**
	 * Writes a comment tag.
	 * @param commentText
	 * @throws ComponentException
	 */
	public void writeComment(String commentText) {
		if (commentText != null && commentText.length() > 0) {
			prepareWrite(WRITE_COMMENT);
			writeRaw("<!-- ");
			writeString(commentText, true);
			writeRaw(" -->");
		}
	}

	/**
	 * Writes a CDATA section.
	 * @param text
	 * @throws ComponentException
	 */
	public void writeCdata(String text) {
		if (text != null && text.length() > 0) {
			prepareWrite(WRITE_CDATA);
			writeString("<![CDATA[" + text + "]]>", false);
		}
	}

	public void writeXmlDeclaration(String version, boolean encodingDecl, boolean standaloneYesNo) {

		// Prepare for write
		prepareWrite(WRITE_XMLDECL);

		// Write xml declaration
		writeRaw("<?xml version=");
		writeQuoted(version);

		// Encoding="enc-name"
		if (encodingDecl) {
			// Encoding declaration
			writeRaw(" encoding=");
			writeQuoted(getEncoding());
		}

		// Standalone="yes"
		if (standaloneYesNo) {
			// Standalone declaration
			writeRaw(" standalone=");
			writeQuoted("yes");
		}

		// ?>
		writeRaw("?>");
	}

	private boolean isNullOrEmpty(String value) {
		return value == null || value.length() == 0;
	}

	private void parseQualifiedName(String prefixedName, String[] prefix, String[] localName) {
		int colonPos;
		boolean match = false;

		// Initialize parse variables
		prefix[0] = "";
		localName[0] = prefixedName;

		// Search for colon
		colonPos = prefixedName.indexOf(':');
		// A colon at position 0 gives colonPos 0, so match stays false and the name is rejected.
		if (colonPos > 0) {
			// Name is qualified, so split it into prefix and local name
			prefix[0] = prefixedName.substring(0, colonPos);
			localName[0] = prefixedName.substring(colonPos + 1);

			// Check that prefix and localName are valid
			match = isValidNcName(prefix[0]) && isValidNcName(localName[0]);
		}
		else if (colonPos < 0)
			// Check that localName is valid
			match = isValidNcName(localName[0]);

		// Ensure that element name matches grammar
		if (!match)
			throw new ComponentException(402, "Invalid XML name: \"" + prefixedName + "\".");
	}

	private boolean isValidNcName(String name) {
		if (name.length() == 0)
			return false;
		if (!XmlDocument.isNameStartChar(name.charAt(0)))
			return false;
		for (int i = 1; i < name.length(); i++) {
			if (!XmlDocument.isNameChar(name.charAt(i)))
				return false;
		}
		return true;
	}

	private boolean isNamespaceDeclaration(String[] prefix, String[] localName) {
		// Xmlns:prefix=...
		if (prefix[0].equals("xmlns")) {
			return true;
		}
		// Xmlns=...
		if ((prefix[0].length() == 0) && (localName[0].equals("xmlns"))) {
			// Default namespace declaration: use an empty prefix
			localName[0] = "";
			return true;
		}
		return false;
	}

	private boolean isXmlPrefix(String prefix, String localName) {
		return prefix.equals("xml");
	}

	private void prepareWrite(int newState) {

		// Create new output stream if necessary
		if (activeStream == null) {
			if (filePath.length() > 0) {
				// Create a stream over the specified file
				try {
					// A file stream is owned by the writer and is always closed in closeStream.
					activeStream = new BufferedOutputStream(new FileOutputStream(filePath));					
					ownsStream = true;
					hasWritten = false;
				}
				catch (IOException ex) {
					String strErr = "Cannot open file \"" + filePath + "\".";

					throw new ComponentException(306, strErr);
				}
			}
			else if (outputStream != null) {
				// Use the user supplied stream
				activeStream = outputStream;
				ownsStream = closeOnEnd;
				hasWritten = false;
			}
		}

		// Close open start tag and update element category
		OpenElement element = (elementStack.isEmpty()) ? null : elementStack.peek();

		switch (newState) {
			case WRITE_START_ELEMENT:
				if (state == WRITE_START_ELEMENT || state == WRITE_ATTRIBUTE) {
					// Close previous element
					closeStartTag(false);
				}
				writeNewlineAndIndent();
				indentLevel++;
				break;

			case WRITE_ATTRIBUTE:
				// No change in state if WriteState is attribute
				if (state != WRITE_START_ELEMENT && state != WRITE_ATTRIBUTE) {
					// Error
					throw new ComponentException(401, "Attributes cannot be written at this time.");
				}
				break;

			// A declaration is allowed only before any output or after an element end.
			case WRITE_XMLDECL:
				if (state != 0 && state != WRITE_END_ELEMENT) {
					// Error
					throw new ComponentException(401, "Cannot write an XML declaration at this time.");
				}
				break;

			case WRITE_CDATA:
				// Close open element start tag or element attribute
				if (state == WRITE_START_ELEMENT || state == WRITE_ATTRIBUTE) {
					closeStartTag(false);
				}
				// Unlike WRITE_TEXT there is no check for an empty stack, so CDATA outside an
				// element throws NullPointerException.
				element.hasContent = true;
				break;

			case WRITE_TEXT:
				if (elementStack.isEmpty()) {
					// Error
					throw new ComponentException(401, "Can't write content text here.");
				}
				// Close open element start tag or element attribute
				if (state == WRITE_START_ELEMENT || state == WRITE_ATTRIBUTE) {
					closeStartTag(false);
				}
				// Once an element has content, writeNewlineAndIndent writes nothing inside it, so
				// mixed content is not reformatted.
				element.hasContent = true;
				break;

			case WRITE_ENT_REF:
				// Close open element start tag or element attribute
				if (state == WRITE_START_ELEMENT || state == WRITE_ATTRIBUTE) {
					closeStartTag(false);
				}
				if (element != null)
					element.hasContent = true;
				break;

			case WRITE_COMMENT:
				if (state == WRITE_START_ELEMENT || state == WRITE_ATTRIBUTE) {
					closeStartTag(false);
				}
				writeNewlineAndIndent();
				break;

			case WRITE_END_ELEMENT:
				if (elementStack.isEmpty()) {
					throw new ComponentException(401, "No elements are currently open.");
				}

				// An element with no content is closed as " />" and no end tag is written.
				if (state == WRITE_START_ELEMENT || state == WRITE_ATTRIBUTE) {
					closeStartTag(true);
					indentLevel--;
					break;
				}
				indentLevel--;

				// Write out </fulltag>
				writeNewlineAndIndent();
				writeRaw("</" + element.getQualifiedName() + ">");
				break;
		}
		// Update the state
		state = newState;
	}

	private void closeStartTag(boolean endTag) {
		OpenElement element = elementStack.peek();

		// Write namespace declarations
		for (int i = 0; i < element.namespaces.size(); i++) {
			XmlNamespace ns = element.namespaces.get(i);
			if (!ns.isDeclared()) {
				ns.setDeclared(true);
				writeRaw(" xmlns");
				if (ns.getPrefix().length() > 0)
					writeRaw(":" + ns.getPrefix());
				writeRaw("=");
				writeQuoted(ns.getUri());
			}
		}
		// Finish start tag
		writeRaw(endTag ? " />" : ">");
	}

	private XmlNamespace findPrefixMapping(String prefix, String namespace, boolean allowRemap) {
		// Search the open elements for the prefix
		for (int i = 0; i < elementStack.size(); i++) {
			XmlNamespace ns = elementStack.get(i).findNamespace(prefix);
			if (ns != null) {

				// xmlns exists, so determine whether the namespace provided is a match
				if (ns.hasUri(namespace)) {
					return ns;
				}
				if (i == 0 && !allowRemap) {
					String strErr = "The prefix \"" + prefix + "\" cannot be mapped to namespace \"" + namespace + "\" because it has already been mapped to \""
						+ ns.getUri() + "\".";
					throw new ComponentException(401, strErr);
				}
				return null;
			}
		}
		return null;
	}

	private void writeNewlineAndIndent() {
		if (!hasWritten)
			return;
		if (!elementStack.isEmpty() && elementStack.peek().hasContent)
			return;
		if (this.newLine.length() > 0)
			writeRaw(this.newLine);
		if (this.indent.length() > 0) {
			for (int i = 0; i < indentLevel; i++) {
				writeRaw(this.indent);
			}
		}
	}

	private void writeQuoted(String text) {
		writeRaw(quoteChar + escapeXml(text) + quoteChar);
	}

	private void writeRaw(String text) {
		writeString(text, false);
	}

	private void writeString(String text, boolean escape) {

		// Encode the text and write it out
		if (text != null && text.length() > 0) {
			byte[] data = StringUtil.toBytes(escape ? escapeXml(text) : text);
			writeBytes(data);
		}
	}

	private void writeBytes(byte[] data) {
		hasWritten = true;
		if (activeStream != null) {
			try {
				activeStream.write(data, 0, data.length);
			}
			catch (IOException e) {
				throw new ComponentException(e);
			}
		}
		else
			buffer.append(data);
	}

	private void closeStream() {
		IOException err = null;
		if (ownsStream && activeStream != null) {
			try {
				activeStream.close();
			}
			catch (IOException ex) {
				err = ex;
			}
		}
		activeStream = null;
		// The user stream is cleared as well, so a following document writes to the buffer unless
		// a new stream or path is set.
		outputStream = null;
		hasWritten = false;
		if (err != null)
			throw new ComponentException(err);
	}

	private String escapeXml(String text) {
		// "&" must be replaced first, or the "&" of the entities added below would be escaped
		// again.
		text = text.replaceAll("&", "&amp;");
		text = text.replaceAll("<", "&lt;");
		text = text.replaceAll(">", "&gt;");
		text = text.replaceAll("\"", "&quot;");
		text = text.replaceAll("'", "&apos;");

		return text;
	}

	@Override
	public void fireError(int code, String message) {
		if (errorHandler != null)
			errorHandler.onError(code, message);
	}
}
