package CyvoVel;

import java.nio.charset.StandardCharsets;

/**
 * Resolves same-document reference URIs of XML-DSig in one document: "" is the document element,
 * "#name" the element with an Id, ID or id attribute of that value.
 */
class XmlResolver {

	private final XmlDocument document = new XmlDocument(null, null);

	/** Parses the document (UTF-8) and returns its text. */
	String load(byte[] xml) {
		String text = new String(xml, StandardCharsets.UTF_8);
		document.parse(text);
		return text;
	}

	/** The element the URI points to, or null. */
	XmlElement resolve(String uri) {
		if (uri.length() == 0) {
			return document.root;
		}
		// Any other URI that does not start with '#' gives null.
		return uri.startsWith("#") ? find(document.root, uri.substring(1)) : null;
	}

	private static XmlElement find(XmlElement element, String id) {
		for (XmlAttribute attr : element.attributes) {
			// equalsIgnoreCase matches Id, ID, id and also iD. The value must match exactly. The
			// search is depth-first, so the first match in document order wins.
			if (attr.getName().equalsIgnoreCase("Id") && attr.getValue().equals(id)) {
				return element;
			}
		}
		for (int i = 0; i < element.getChildCount(); i++) {
			XmlElement found = find(element.getChild(i), id);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
