package CyvoVel;

import java.util.Vector;

/**
 * What an EncryptedData or EncryptedKey element holds: its algorithms, cipher value and the names
 * and references that tie keys to data.
 */
class EncryptedElement {

	XmlElement node;
	boolean isKey;
	/**
	 * Each text field is "" when its attribute or element is absent.
	 */
	String id;
	/** EncryptionMethod's Algorithm, "" when there is no EncryptionMethod. */
	String algorithm;
	String digestMethod;
	String mgf;
	byte[] oaepParams;
	byte[] cipherValue;
	String keyName;
	String retrievalUri;
	String carriedKeyName;
	/** The URIs of the ReferenceList (an EncryptedKey's). */
	Vector<String> references = new Vector<String>();

	/**
	 * @throws ComponentException (609) when there is no CipherData/CipherValue.
	 */
	void load(XmlElement node, boolean isKey) {
		this.node = node;
		this.isKey = isKey;
		id = attribute(node, "Id");
		XmlElement method = node.findChild("EncryptionMethod");
		// attribute gives "" for a null element, so no EncryptionMethod yields an empty algorithm.
		algorithm = attribute(method, "Algorithm");
		digestMethod = method == null ? "" : attribute(method.findChild("DigestMethod"), "Algorithm");
		mgf = method == null ? "" : attribute(method.findChild("MGF"), "Algorithm");
		oaepParams = StringUtil.decodeBase64(text(method == null ? null : method.findChild("OAEPparams")));
		// The path is relative to this element.
		XmlElement value = node.findChild("CipherData/CipherValue");
		if (value == null) {
			throw new ComponentException(609, "Required element \"<CipherValue>\" is missing.");
		}
		cipherValue = StringUtil.decodeBase64(value.getText());
		keyName = text(node.findChild("KeyInfo/KeyName"));
		retrievalUri = attribute(node.findChild("KeyInfo/RetrievalMethod"), "URI");
		// Only an EncryptedKey carries a CarriedKeyName; for data it stays "".
		carriedKeyName = text(node.findChild("CarriedKeyName"));
		XmlElement list = node.findChild("ReferenceList");
		// Every child of the ReferenceList is taken, DataReference or KeyReference; a missing URI
		// adds "".
		for (int i = 0; list != null && i < list.getChildCount(); i++) {
			references.add(attribute(list.getChild(i), "URI"));
		}
	}

	/** Whether the element is inside the other one. */
	boolean isInside(EncryptedElement other) {
		// The search starts at the parent, so an element is not inside itself. Nodes are compared
		// by identity.
		for (XmlElement e = node.getParent(); e != null; e = e.getParent()) {
			if (e == other.node) {
				return true;
			}
		}
		return false;
	}

	private static String attribute(XmlElement element, String name) {
		if (element != null) {
			// The first attribute with that name wins.
			for (XmlAttribute attr : element.attributes) {
				if (attr.hasName(name)) {
					return attr.getValue();
				}
			}
		}
		return "";
	}

	private static String text(XmlElement element) {
		// Text is trimmed, so surrounding whitespace does not break a KeyName match.
		return element == null ? "" : element.getText().trim();
	}
}
