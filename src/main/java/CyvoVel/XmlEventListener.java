package CyvoVel;

/**
 * Receives the events of an XmlDocument parse, in document order. Element names come as the
 * namespace URI, the qualified name as written and the local name.
 */
public interface XmlEventListener {

	/** isEmpty is true for an element written as one empty-element tag. */
	void startElement(String namespace, String qName, String localName, boolean isEmpty);

	/**
	 * isEmpty has the same meaning as in startElement.
	 */
	void endElement(String namespace, String qName, String localName, boolean isEmpty);

	/** The qualified names of the attributes of the element just started, when it has any. */
	void attributes(String qName, String[] attributeNames);

	/** A namespace declaration of the element about to start. */
	void startPrefixMapping(String prefix, String uri);

	/**
	 * Text that is not white space only; white-space-only text goes to ignorableWhitespace.
	 */
	void characters(String text);

	/** Text of white space only; the element tree does not keep it. */
	void ignorableWhitespace(String text);

	void cdata(String text);

	/** An entity reference left unexpanded (see setExpandEntities), with its replacement text. */
	void entityReference(String name, String text);

	void comment(String text);

	/** A processing instruction as "target data". */
	void processingInstruction(String text);

	/** The document type declaration as written. */
	void doctype(String text);

	/** A problem that did not stop the parse. */
	void warning(int code, String message);
}
