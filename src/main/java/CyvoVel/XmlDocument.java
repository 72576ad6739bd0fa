package CyvoVel;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;

import org.codehaus.stax2.LocationInfo;
import org.codehaus.stax2.XMLInputFactory2;
import org.codehaus.stax2.XMLStreamReader2;

import com.ctc.wstx.api.WstxInputProperties;
import com.ctc.wstx.exc.WstxLazyException;
import com.ctc.wstx.stax.WstxInputFactory;
import com.fasterxml.aalto.AsyncByteArrayFeeder;
import com.fasterxml.aalto.AsyncXMLInputFactory;
import com.fasterxml.aalto.AsyncXMLStreamReader;
import com.fasterxml.aalto.stax.InputFactoryImpl;

/**
 * An XML document read from text. parse builds the element tree under root and, when a listener
 * is given, fires its events as it goes. The parse runs on the StAX reader of Woodstox, which
 * gives each element its exact offsets in the text. feed takes a document in pieces instead, on
 * the asynchronous reader of Aalto.
 *
 * Settings (config): CacheContent keeps the element tree after a parse (true by default; false
 * leaves root null, for callers that only listen); CheckPendingException (true by default) lets
 * an exception thrown by the listener stop the parse; when false it is reported to the listener's
 * warning event and the parse goes on.
 */
public class XmlDocument extends ComponentBase {

	/** The document element of the last parse. */
	public XmlElement root;

	private XmlEventListener listener;
	private boolean buildDom = true;
	private boolean checkPendingException = true;
	private boolean expandEntities = true;
	private boolean validating = false;
	private String defaultNamespace = "";

	/**
	 * @param listener an XmlEventListener to receive the parse events; any other object, or null,
	 * receives none.
	 */
	public XmlDocument(Object listener, Object context) {
		super(context);
		// A listener of any other type is dropped, and fire then sends nothing.
		if (listener instanceof XmlEventListener) {
			this.listener = (XmlEventListener) listener;
		}
	}

	/** Whether references to internal entities are replaced by their text (the default). */
	public void setExpandEntities(boolean expandEntities) {
		this.expandEntities = expandEntities;
	}

	/** Whether the document is validated against its DTD. */
	public void setValidating(boolean validating) {
		this.validating = validating;
	}

	/** The namespace given to elements that have neither a prefix nor a default namespace. */
	public void setDefaultNamespace(String namespace) {
		defaultNamespace = namespace == null ? "" : namespace;
	}

	@Override
	protected String handleConfig(ConfigProperty config) throws ComponentException {
		if (config.hasName("CacheContent")) {
			if (config.isGet()) {
				return buildDom + "";
			}
			buildDom = config.getBoolean();
			return "";
		} else if (config.hasName("CheckPendingException")) {
			if (config.isGet()) {
				return checkPendingException + "";
			}
			checkPendingException = config.getBoolean();
			return "";
		}
		// Settings this class does not know go to the base class.
		return super.handleConfig(config);
	}

	/**
	 * Parses the text.
	 * @throws ComponentException (101) when the text is not well-formed XML.
	 */
	public void parse(String xml) {
		root = null;
		// The text is kept before parsing, so getErrorText can parse it again after a failure.
		source = xml;
		selected = null;
		XMLInputFactory2 factory = new WstxInputFactory();
		factory.setProperty(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, expandEntities);
		factory.setProperty(XMLInputFactory.IS_VALIDATING, validating);
		// External entities are never read.
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		// Each text run between markup comes as one event.
		factory.setProperty(WstxInputProperties.P_MIN_TEXT_SEGMENT, Integer.MAX_VALUE);
		factory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, namespaceAware);
		try {
			XMLStreamReader2 reader = (XMLStreamReader2) factory.createXMLStreamReader(new StringReader(xml));
			// Left over from a parse that failed midway; without this reset the new root would be
			// attached to a stale element.
			current = null;
			while (reader.hasNext()) {
				handleEvent(reader, reader.next());
			}
			reader.close();
		} catch (XMLStreamException e) {
			// Both exception types become 101. WstxLazyException is unchecked and carries errors
			// Woodstox finds only while reading content.
			throw new ComponentException(101, "Invalid XML: " + e.getMessage());
		} catch (WstxLazyException e) {
			throw new ComponentException(101, "Invalid XML: " + e.getMessage());
		}
	}

	/** Builds the tree and fires the listener for one event of the reader. */
	private void handleEvent(XMLStreamReader2 reader, int event) throws XMLStreamException {
				LocationInfo location = reader.getLocationInfo();
				switch (event) {
				case XMLStreamConstants.START_ELEMENT:
					// These are char offsets into the parsed text, which getSourceText and
					// declareInScope cut by.
					current = startElement(reader, current, (int) location.getStartingCharOffset(),
							(int) location.getEndingCharOffset());
					// The content begins right after the start tag.
					current.contentStart = (int) location.getEndingCharOffset();
					break;
				case XMLStreamConstants.END_ELEMENT:
					XmlElement ended = current;
					// Taken before the event, whose listener may discard the element (discardCurrent).
					XmlElement parent = ended.getParent();
					// An empty-element tag gives its end event the offsets of its start.
					boolean isEmpty = location.getStartingCharOffset() == ended.startOffset;
					ended.endOffset = (int) location.getEndingCharOffset();
					ended.contentEnd = isEmpty ? ended.contentStart : (int) location.getStartingCharOffset();
					currentElement = ended;
					String localName = reader.getLocalName();
					fire(() -> listener.endElement(ended.getNamespace(), ended.getName(), localName, isEmpty));
					// When the root ends, current becomes null, and feed takes that as the end of
					// the document.
					current = parent;
					break;
				case XMLStreamConstants.CHARACTERS:
				case XMLStreamConstants.SPACE:
					String text = reader.getText();
					// Text outside the root, and white-space-only text unless preserveWhitespace
					// is set, is only reported, never stored.
					if (current == null || (!preserveWhitespace && text.trim().length() == 0)) {
						fire(() -> listener.ignorableWhitespace(text));
					} else {
						// An element's text is its direct text runs joined, without the text of
						// its children.
						current.setText(current.getText() + text);
						fire(() -> listener.characters(text));
					}
					break;
				case XMLStreamConstants.CDATA:
					String data = reader.getText();
					current.setText(current.getText() + data);
					fire(() -> listener.cdata(data));
					break;
				case XMLStreamConstants.ENTITY_REFERENCE:
					String entity = reader.getLocalName();
					// Events of this kind come only when expandEntities is false.
					String replacement = reader.getText();
					current.setText(current.getText() + replacement);
					fire(() -> listener.entityReference(entity, replacement));
					break;
				case XMLStreamConstants.COMMENT:
					String comment = reader.getText();
					fire(() -> listener.comment(comment));
					break;
				case XMLStreamConstants.PROCESSING_INSTRUCTION:
					String piData = reader.getPIData();
					// The target alone when there is no data, otherwise "target data".
					String instruction = piData == null || piData.length() == 0 ? reader.getPITarget() : reader.getPITarget() + " " + piData;
					fire(() -> listener.processingInstruction(instruction));
					break;
				case XMLStreamConstants.DTD:
					String doctype = reader.getText();
					fire(() -> listener.doctype(doctype));
					break;
				}
	}

	private XmlElement startElement(XMLStreamReader2 reader, XmlElement parent, int start, int end)
			throws XMLStreamException {
		String prefix = reader.getPrefix() == null ? "" : reader.getPrefix();
		String localName = reader.getLocalName();
		String namespace = reader.getNamespaceURI() == null ? "" : reader.getNamespaceURI();
		// The default namespace reaches only unprefixed names that the document left in no
		// namespace.
		if (namespace.length() == 0 && prefix.length() == 0) {
			namespace = defaultNamespace;
		}
		String qName = prefix.length() > 0 ? prefix + ":" + localName : localName;

		Vector<XmlNamespace> namespaces = new Vector<XmlNamespace>();
		for (int i = 0; i < reader.getNamespaceCount(); i++) {
			// Only the declarations written on this start tag; inherited ones stay on the
			// ancestors.
			XmlNamespace ns = new XmlNamespace(reader.getNamespacePrefix(i), reader.getNamespaceURI(i));
			ns.setDeclared(true);
			namespaces.add(ns);
		}
		Vector<XmlAttribute> attributes = new Vector<XmlAttribute>();
		String[] attributeNames = new String[reader.getAttributeCount()];
		for (int i = 0; i < attributeNames.length; i++) {
			XmlAttribute attr = new XmlAttribute(reader.getAttributeLocalName(i), reader.getAttributePrefix(i),
					reader.getAttributeNamespace(i), reader.getAttributeValue(i));
			attributes.add(attr);
			// The listener gets names as written, prefix included.
			attributeNames[i] = attr.getPrefix().length() > 0 ? attr.getPrefix() + ":" + attr.getName() : attr.getName();
		}

		// endOffset stays -1 until the end event sets it.
		XmlElement element = new XmlElement(parent, prefix, localName, namespace, qName, attributes, namespaces, start, -1);
		// Without buildDom the element never joins its parent's children and root stays null.
		if (buildDom) {
			if (parent == null) {
				root = element;
			} else {
				parent.addChild(element);
			}
		}

		boolean isEmpty = reader.isEmptyElement();
		// Set before the events, so the listener's getAttribute reads this element.
		currentElement = element;
		String ns = namespace;
		for (XmlNamespace decl : namespaces) {
			// Order: prefix mappings, then startElement, then attributes.
			fire(() -> listener.startPrefixMapping(decl.getPrefix(), decl.getUri()));
		}
		fire(() -> listener.startElement(ns, qName, localName, isEmpty));
		if (attributeNames.length > 0) {
			fire(() -> listener.attributes(qName, attributeNames));
		}
		return element;
	}

	private void fire(Runnable event) {
		// skipEvents silences the listener but the tree is still built.
		if (listener == null || skipEvents) {
			return;
		}
		try {
			event.run();
		} catch (RuntimeException e) {
			if (checkPendingException) {
				throw e;
			}
			// The code is -1 when the exception is not a ComponentException.
			listener.warning(e instanceof ComponentException ? ((ComponentException) e).getCode() : -1, ComponentException.describe(e));
		}
	}

	/** Whether the character may begin a name without a colon (an NCName), as in XML 1.0. */
	public static boolean isNameStartChar(char c) {
		return (c >= 'A' && c <= 'Z') || c == '_' || (c >= 'a' && c <= 'z')
				|| (c >= 0xC0 && c <= 0xD6) || (c >= 0xD8 && c <= 0xF6) || (c >= 0xF8 && c <= 0x2FF)
				|| (c >= 0x370 && c <= 0x37D) || (c >= 0x37F && c <= 0x1FFF) || (c >= 0x200C && c <= 0x200D)
				|| (c >= 0x2070 && c <= 0x218F) || (c >= 0x2C00 && c <= 0x2FEF) || (c >= 0x3001 && c <= 0xD7FF)
				// Surrogates: the halves of the characters from #x10000 to #xEFFFF.
				|| (c >= 0xD800 && c <= 0xDFFF)
				|| (c >= 0xF900 && c <= 0xFDCF) || (c >= 0xFDF0 && c <= 0xFFFD);
	}

	/** Whether the character may stand in a name without a colon after its first character. */
	public static boolean isNameChar(char c) {
		return isNameStartChar(c) || c == '-' || c == '.' || (c >= '0' && c <= '9') || c == 0xB7
				|| (c >= 0x300 && c <= 0x36F) || (c >= 0x203F && c <= 0x2040);
	}

	/** The element selected by the last select or exists. */
	public XmlElement selected;

	/** The innermost open element while parsing. */
	private XmlElement current;
	/** The element of the event being fired: the one just started or just ended. */
	private XmlElement currentElement;
	private boolean preserveWhitespace = false;
	private boolean skipEvents = false;
	private boolean namespaceAware = true;
	/** The reader of the document that feed takes in pieces, while it is not finished. */
	private AsyncXMLStreamReader<AsyncByteArrayFeeder> feedReader;

	/** Whether text of white space only is kept as element text (not by default). */
	public void setPreserveWhitespace(boolean preserveWhitespace) {
		this.preserveWhitespace = preserveWhitespace;
	}

	/** Whether the listener is left without events. */
	public void setSkipEvents(boolean skipEvents) {
		this.skipEvents = skipEvents;
	}

	/** Whether prefixes bind namespaces (the default); when not, names are taken as written. */
	public void setNamespaceAware(boolean namespaceAware) {
		this.namespaceAware = namespaceAware;
	}

	/** Parses the document at a URI, or at a file path when the text is no absolute URI. */
	public void load(String uri) {
		try {
			URI location = null;
			try {
				location = new URI(uri);
			} catch (URISyntaxException e) {
				// Not a URI: taken as a file path.
			}
			// A one-letter scheme is a drive letter of a file path.
			boolean isUrl = location != null && location.isAbsolute() && location.getScheme().length() > 1;
			// A stream from the URL, or a file opened from the text as a path.
			load(isUrl ? location.toURL().openStream() : new FileInputStream(uri));
		} catch (IOException e) {
			throw new ComponentException(e);
		}
	}

	/** Parses the document the stream holds (UTF-8 unless it declares its encoding); closes it. */
	public void load(InputStream input) {
		try (InputStream in = input) {
			byte[] data = in.readAllBytes();
			String encoding = "UTF-8";
			// Only the first 100 bytes are searched. A declaration giving its encoding further in
			// leaves UTF-8.
			String head = new String(data, 0, Math.min(data.length, 100), StandardCharsets.ISO_8859_1);
			int at = head.indexOf("encoding=");
			if (head.startsWith("<?xml") && at > 0) {
				// at+9 is the opening quote, of either kind, and the value runs to the same quote.
				// For encoding="UTF-16" this gives "UTF-16".
				encoding = head.substring(at + 10, head.indexOf(head.charAt(at + 9), at + 10));
			}
			// An encoding name Java does not know throws an IOException, which becomes a
			// ComponentException.
			parse(new String(data, encoding));
		} catch (IOException e) {
			throw new ComponentException(e);
		}
	}

	/**
	 * Parses a piece of a document: each call goes on from where the one before stopped, with the
	 * tree and the open elements kept, and fires the events the piece completes. A piece may end
	 * anywhere. Once the root element has ended, the next call begins a new document.
	 * @throws ComponentException (101) when the text is not well-formed XML.
	 */
	public void feed(String piece) {
		try {
			// No open reader means a new document, so the tree and the open element are reset.
			if (feedReader == null) {
				root = null;
				current = null;
				AsyncXMLInputFactory factory = new InputFactoryImpl();
				factory.setProperty(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, expandEntities);
				factory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, namespaceAware);
				feedReader = factory.createAsyncForByteArray();
			}
			byte[] data = piece.getBytes(StandardCharsets.UTF_8);
			feedReader.getInputFeeder().feedInput(data, 0, data.length);
			int event;
			// EVENT_INCOMPLETE means the rest needs more input, so the loop stops until the next
			// piece.
			while ((event = feedReader.next()) != AsyncXMLStreamReader.EVENT_INCOMPLETE) {
				handleEvent(feedReader, event);
				// After the root's end tag the reader is dropped, so anything later in this piece
				// is not read.
				if (event == XMLStreamConstants.END_ELEMENT && current == null) {
					feedReader = null;
					break;
				}
			}
		} catch (XMLStreamException e) {
			// After an error the next feed starts a new document.
			feedReader = null;
			throw new ComponentException(101, "Invalid XML: " + e.getMessage());
		}
	}

	/** The element of the event being fired: the one just started, or the one just ended. */
	public XmlElement getCurrentElement() {
		return currentElement;
	}

	/** The value of an attribute of the element of the event being fired, or "" when it has none. */
	public String getAttribute(String name) {
		return currentElement == null ? "" : currentElement.getAttribute(name);
	}

	/**
	 * Drops the element of the event being fired from the tree, so that a document fed in pieces
	 * does not grow. With detach false only its children go and the element stays.
	 */
	public void discardCurrent(boolean detach) {
		if (currentElement == null) {
			return;
		}
		if (!detach) {
			// Children are removed from the front until none are left.
			while (currentElement.getChildCount() > 0) {
				currentElement.removeChild(currentElement.getChild(0));
			}
		} else if (currentElement == root) {
			root = null;
		} else if (currentElement.getParent() != null) {
			currentElement.getParent().removeChild(currentElement);
		}
	}

	/**
	 * The element an absolute path ("/root/child[...]") leads to, or null; "/" alone leads to the
	 * root. The first step is matched against the root element, the others as in XmlElement.findChild.
	 */
	public XmlElement selectElement(String path) {
		// StringTokenizer skips empty steps, so "//a" acts like "/a", and "/" has no step and
		// returns root.
		StringTokenizer steps = new StringTokenizer(path, "/");
		if (root == null || !steps.hasMoreTokens()) {
			return root;
		}
		// The root is the only child of the document: the first step is tried on a stand-in
		// document holding a copy of the root's name and attributes.
		XmlElement document = new XmlElement();
		document.addChild(new XmlElement(null, "", root.getTagName(), "", root.getTagName(), root.attributes,
				new Vector<XmlNamespace>(), -1, -1));
		// The first step must match the root element itself, predicate included.
		if (document.findChild(steps.nextToken()) == null) {
			return null;
		}
		return root.findPath(steps, false);
	}

	/**
	 * Selects the element a path leads to (see selectElement) into selected.
	 * @throws ComponentException (102) when the path leads to no element.
	 */
	public void select(String path) {
		selected = selectElement(path);
		if (selected == null) {
			throw new ComponentException(102, "No element at path: " + path);
		}
	}

	/** Whether a path leads to an element; selects it as select does. */
	public boolean exists(String path) {
		selected = selectElement(path);
		return selected != null;
	}

	/** The value of an attribute of the selected element, or null when it has none. */
	public String getMetaValue(String name) {
		if (selected == null) {
			return null;
		}
		for (XmlAttribute attr : selected.attributes) {
			// Only local names are compared. A name given with a prefix, such as "ds:Id", never
			// matches.
			if (attr.getName().equals(name)) {
				return attr.getValue();
			}
		}
		return null;
	}

	// ---- XML security: source text and the selected element ----

	/** The text of the last parse. */
	private String source = "";

	/** Whether parse keeps the element tree (the CacheContent setting). */
	public void setBuildDom(boolean buildDom) {
		this.buildDom = buildDom;
	}

	/** The text of the last parse from index start up to index end. */
	public String getSourceText(int start, int end) {
		return source.substring(start, end);
	}

	/**
	 * The source text of the selected element, tags included, with the namespace declarations in
	 * scope from further out written into its start tag, so that the text stands alone.
	 */
	public String getXml() {
		// Needs a selection; with selected null this throws NullPointerException.
		return declareInScope(selected.startOffset, selected.endOffset, java.util.List.of(selected));
	}

	/**
	 * The source text between the start and end tags of the selected element, with the namespace
	 * declarations in scope written into the start tag of each child, as getXml does.
	 */
	public String getInnerXml() {
		// Text directly inside the element is left as it is; only child start tags gain
		// declarations.
		return declareInScope(selected.contentStart, selected.contentEnd, selected.getChildren());
	}

	/**
	 * The source text from start to end, with the namespace declarations that each of the
	 * elements takes from further out, for the prefixes its subtree uses, added to its start tag.
	 */
	private String declareInScope(int start, int end, java.util.List<XmlElement> elements) {
		StringBuilder text = new StringBuilder(getSourceText(start, end));
		// From the last element back, so that the offsets of those before stay right.
		for (int i = elements.size() - 1; i >= 0; i--) {
			XmlElement element = elements.get(i);
			StringBuilder declarations = new StringBuilder();
			java.util.HashSet<String> prefixes = new java.util.HashSet<String>();
			java.util.HashSet<String> used = new java.util.HashSet<String>();
			usedPrefixes(element, used);
			for (XmlElement e = element; e != null; e = e.getParent()) {
				for (XmlNamespace ns : e.getNamespaces()) {
					// The nearest declaration of a prefix is seen first and hides outer ones.
					// Declarations already on the element are recorded but not repeated.
					if (prefixes.add(ns.getPrefix()) && e != element && used.contains(ns.getPrefix())) {
						declarations.append(" xmlns").append(ns.getPrefix().length() > 0 ? ":" + ns.getPrefix() : "")
								.append("=\"").append(ns.getUri().replace("&", "&amp;").replace("\"", "&quot;")).append('"');
					}
				}
			}
			// Inserts right after "<" and the name, and relies on getName giving the name as
			// written, prefix included. Example: an element named "ds:Sig" at offset 10, with
			// start 0, gets its declarations at 17.
			text.insert(element.startOffset - start + 1 + element.getName().length(), declarations);
		}
		return text.toString();
	}

	/** Adds the prefixes the names in the subtree use, "" for the default namespace of an element without one. */
	private static void usedPrefixes(XmlElement element, java.util.Set<String> used) {
		String name = element.getName();
		// An unprefixed element name uses the default namespace, shown as "", so an outer default
		// declaration is copied in.
		used.add(name.indexOf(':') < 0 ? "" : name.substring(0, name.indexOf(':')));
		for (XmlAttribute attr : element.attributes) {
			// Unprefixed attributes are in no namespace and need no declaration.
			if (attr.getPrefix().length() > 0) {
				used.add(attr.getPrefix());
			}
		}
		for (XmlElement child : element.getChildren()) {
			usedPrefixes(child, used);
		}
	}

	/** The text directly inside the selected element. */
	public String getInnerText() {
		return selected.getText();
	}

	public int getChildCount() {
		return selected.getChildCount();
	}

	/**
	 * The namespace declarations in scope at the selected element, the nearest first; a prefix
	 * declared again further in hides the outer one.
	 */
	public Vector<XmlNamespace> getNamespaces() {
		Vector<XmlNamespace> inScope = new Vector<XmlNamespace>();
		java.util.HashSet<String> prefixes = new java.util.HashSet<String>();
		for (XmlElement e = selected; e != null; e = e.getParent()) {
			for (XmlNamespace ns : e.getNamespaces()) {
				// The walk goes outward, so the nearest binding of each prefix wins.
				if (prefixes.add(ns.getPrefix())) {
					inScope.add(ns);
				}
			}
		}
		return inScope;
	}

	// ---- SAML token client ----

	/** Forgets the last parse: its tree, its text and the selection. */
	public void reset() {
		root = null;
		source = "";
		selected = null;
	}

	/** The child at the index of the selected element. */
	public XmlElement getChild(int index) {
		return selected.getChild(index);
	}

	/** The text of the last parse. */
	public String getDocumentText() {
		return source;
	}

	/** Why the text of the last parse is not well-formed XML, or "" when it is. */
	public String getErrorText() {
		try {
			// A fresh document with default settings parses the text, so this document's tree and
			// selection stay untouched.
			new XmlDocument(null, context).parse(source);
			return "";
		} catch (ComponentException e) {
			return e.getMessage();
		}
	}

	/** The path that leads to the selected element, as select takes it: "/a/b[2]" for the second b in a. */
	public String getRequestText() {
		String path = "";
		for (XmlElement e = selected; e != null; e = e.getParent()) {
			int index = 1;
			// Counts the earlier siblings with the same tag name. Index 1 is left out, so the
			// second b under a gives "/a/b[2]".
			for (int i = 0; e.getParent() != null && e.getParent().getChild(i) != e; i++) {
				index += e.getParent().getChild(i).getTagName().equals(e.getTagName()) ? 1 : 0;
			}
			path = "/" + e.getTagName() + (index > 1 ? "[" + index + "]" : "") + path;
		}
		return path;
	}

	// ---- WS-Security ----

	/** The children of the selected element. */
	public Vector<XmlElement> getChildren() {
		return selected.getChildren();
	}

	/** The prefix of the selected element's name, "" when it has none. */
	public String getPrefix() {
		String name = selected.getName();
		return name.indexOf(':') < 0 ? "" : name.substring(0, name.indexOf(':'));
	}
}
