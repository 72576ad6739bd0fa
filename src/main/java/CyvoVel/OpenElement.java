package CyvoVel;

import java.util.Vector;

/**
 * An element XmlWriter has started and not yet ended, with the namespaces it declares.
 */
class OpenElement {

	String prefix;
	String localName;
	String namespace;
	/** Set once text or other content has been written inside the element. */
	boolean hasContent = false;
	Vector<XmlNamespace> namespaces = new Vector<XmlNamespace>();

	OpenElement(String prefix, String localName, String namespace) {
		this.prefix = prefix;
		this.localName = localName;
		this.namespace = namespace;
	}

	XmlNamespace addNamespace(String prefix, String uri) {
		XmlNamespace ns = new XmlNamespace(prefix, uri);
		namespaces.add(ns);
		return ns;
	}

	/** The latest namespace this element binds to the prefix, or null. */
	XmlNamespace findNamespace(String prefix) {
		// Searched from the end, so a later binding of the same prefix wins over an earlier one.
		for (int i = namespaces.size() - 1; i >= 0; i--) {
			if (namespaces.get(i).getPrefix().equals(prefix)) {
				return namespaces.get(i);
			}
		}
		return null;
	}

	String getQualifiedName() {
		// An empty prefix gives the bare local name.
		return prefix.length() > 0 ? prefix + ":" + localName : localName;
	}
}
