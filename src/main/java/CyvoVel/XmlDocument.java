package CyvoVel;

import java.io.StringReader;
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

/**
 * An XML document read from text. parse builds the element tree under root and, when a listener
 * is given, fires its events as it goes. The parse runs on the StAX reader of Woodstox, which
 * gives each element its exact offsets in the text.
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
	protected String handleConfig(ConfigProperty config) throws DnsException {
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
		return super.handleConfig(config);
	}

	/**
	 * Parses the text.
	 * @throws DnsException (101) when the text is not well-formed XML.
	 */
	public void parse(String xml) {
		root = null;
		XMLInputFactory2 factory = new WstxInputFactory();
		factory.setProperty(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, expandEntities);
		factory.setProperty(XMLInputFactory.IS_VALIDATING, validating);
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		// Each text run between markup comes as one event.
		factory.setProperty(WstxInputProperties.P_MIN_TEXT_SEGMENT, Integer.MAX_VALUE);
		try {
			XMLStreamReader2 reader = (XMLStreamReader2) factory.createXMLStreamReader(new StringReader(xml));
			XmlElement current = null;
			while (reader.hasNext()) {
				int event = reader.next();
				LocationInfo location = reader.getLocationInfo();
				switch (event) {
				case XMLStreamConstants.START_ELEMENT:
					current = startElement(reader, current, (int) location.getStartingCharOffset(),
							(int) location.getEndingCharOffset());
					break;
				case XMLStreamConstants.END_ELEMENT:
					XmlElement ended = current;
					// An empty-element tag gives its end event the offsets of its start.
					boolean isEmpty = location.getStartingCharOffset() == ended.startOffset;
					ended.endOffset = (int) location.getEndingCharOffset();
					fire(() -> listener.endElement(ended.getNamespace(), ended.getName(), reader.getLocalName(), isEmpty));
					current = ended.getParent();
					break;
				case XMLStreamConstants.CHARACTERS:
				case XMLStreamConstants.SPACE:
					String text = reader.getText();
					if (current == null || text.trim().length() == 0) {
						fire(() -> listener.ignorableWhitespace(text));
					} else {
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
					String instruction = piData == null || piData.length() == 0 ? reader.getPITarget() : reader.getPITarget() + " " + piData;
					fire(() -> listener.processingInstruction(instruction));
					break;
				case XMLStreamConstants.DTD:
					String doctype = reader.getText();
					fire(() -> listener.doctype(doctype));
					break;
				}
			}
			reader.close();
		} catch (XMLStreamException e) {
			throw new DnsException(101, "Invalid XML: " + e.getMessage());
		} catch (WstxLazyException e) {
			throw new DnsException(101, "Invalid XML: " + e.getMessage());
		}
	}

	private XmlElement startElement(XMLStreamReader2 reader, XmlElement parent, int start, int end)
			throws XMLStreamException {
		String prefix = reader.getPrefix() == null ? "" : reader.getPrefix();
		String localName = reader.getLocalName();
		String namespace = reader.getNamespaceURI() == null ? "" : reader.getNamespaceURI();
		if (namespace.length() == 0 && prefix.length() == 0) {
			namespace = defaultNamespace;
		}
		String qName = prefix.length() > 0 ? prefix + ":" + localName : localName;

		Vector<XmlNamespace> namespaces = new Vector<XmlNamespace>();
		for (int i = 0; i < reader.getNamespaceCount(); i++) {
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
			attributeNames[i] = attr.getPrefix().length() > 0 ? attr.getPrefix() + ":" + attr.getName() : attr.getName();
		}

		XmlElement element = new XmlElement(parent, prefix, localName, namespace, qName, attributes, namespaces, start, -1);
		if (buildDom) {
			if (parent == null) {
				root = element;
			} else {
				parent.addChild(element);
			}
		}

		boolean isEmpty = reader.isEmptyElement();
		String ns = namespace;
		for (XmlNamespace decl : namespaces) {
			fire(() -> listener.startPrefixMapping(decl.getPrefix(), decl.getUri()));
		}
		fire(() -> listener.startElement(ns, qName, localName, isEmpty));
		if (attributeNames.length > 0) {
			fire(() -> listener.attributes(qName, attributeNames));
		}
		return element;
	}

	private void fire(Runnable event) {
		if (listener == null) {
			return;
		}
		try {
			event.run();
		} catch (RuntimeException e) {
			if (checkPendingException) {
				throw e;
			}
			listener.warning(e instanceof DnsException ? ((DnsException) e).getCode() : -1, DnsException.describe(e));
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
}
