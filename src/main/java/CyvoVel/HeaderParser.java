package CyvoVel;

import java.util.Vector;

/**
 * Reads the signature references of a security header.
 */
class HeaderParser {

	/** Adds an XmlReference for each XML-DSig Reference element of the XML, in document order. */
	static void parseReferences(Vector references, String xml) {
		XmlDocument document = new XmlDocument(null, null);
		document.parse(xml);
		collect(references, document.root);
	}

	private static void collect(Vector references, XmlElement element) {
		// A Reference in any other namespace is ignored.
		if (element.hasName("Reference") && element.getNamespace().equals("http://www.w3.org/2000/09/xmldsig#")) {
			String uri = "";
			for (XmlAttribute attr : element.attributes) {
				if (attr.hasName("URI")) {
					// The last URI attribute wins; with none the URI is "".
					uri = attr.getValue();
				}
			}
			references.add(new XmlReference(uri));
		}
		// Depth first, children in order, so references come in document order.
		for (int i = 0; i < element.getChildCount(); i++) {
			collect(references, element.getChild(i));
		}
	}
}
