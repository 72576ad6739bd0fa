package CyvoVel;

/**
 * Finds the EncryptedData and EncryptedKey elements (XML Encryption) of the input XML, in document
 * order, keys inside EncryptedData included. With an EncryptedKey path set, the key is the element
 * at that path alone.
 */
class EncryptedElementFinder {

	private static final String XENC = "http://www.w3.org/2001/04/xmlenc#";

	private Object context;
	private ProgressSource progress;
	private String keyPath = "";

	void setContext(Object context) {
		this.context = context;
	}

	void setProgressSource(ProgressSource progress) {
		this.progress = progress;
	}

	void setEncryptedKeyXPath(String path) {
		keyPath = path;
	}

	void findNodes(XmlNodeList data, XmlNodeList keys) {
		XmlDocument document = new XmlDocument(null, context);
		document.parse(progress.getInputXml());
		// Both lists are cleared, so a second call does not add to the first call's result.
		data.clear();
		keys.clear();
		progress.updateProgress(0, 0);
		collect(document.root, data, keys);
		// A set path replaces the collected keys; when the path matches nothing, no key is left.
		if (keyPath.length() > 0) {
			keys.clear();
			if (document.exists(keyPath)) {
				keys.add(document.selectElement(keyPath));
			}
		}
		progress.updateProgress(15, progress.getInputXml().length());
	}

	private static void collect(XmlElement element, XmlNodeList data, XmlNodeList keys) {
		// Both namespace and local name must match; other namespaces are ignored.
		if (element.getNamespace().equals(XENC) && element.hasName("EncryptedData")) {
			data.add(element);
		} else if (element.getNamespace().equals(XENC) && element.hasName("EncryptedKey")) {
			keys.add(element);
		}
		// The descent goes on into EncryptedData, so keys inside it are found as well.
		for (int i = 0; i < element.getChildCount(); i++) {
			collect(element.getChild(i), data, keys);
		}
	}
}
