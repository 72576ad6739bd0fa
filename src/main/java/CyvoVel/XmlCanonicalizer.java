package CyvoVel;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.security.c14n.Canonicalizer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Canonical XML (C14N 1.0 and 1.1, exclusive C14N, with or without comments) of one element of a
 * document and its content, by Apache Santuario. The element is given by a path as XmlDocument
 * takes it, or by "@name=value" for the element whose attribute of that local name has the value;
 * when there is no such element the output is empty.
 */
class XmlCanonicalizer {

	private static final String C14N = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";
	private static final String EXC_C14N = "http://www.w3.org/2001/10/xml-exc-c14n#";
	/**
	 * Only these exact URIs pass resolveAlgorithm. The exclusive pair shares the EXC_C14N prefix,
	 * which canonicalize tests with startsWith.
	 */
	private static final String[] ALGORITHMS = {C14N, C14N + "#WithComments", EXC_C14N, EXC_C14N + "WithComments",
		"http://www.w3.org/2006/12/xml-c14n11", "http://www.w3.org/2006/12/xml-c14n11#WithComments"};

	static {
		// Runs once when the class loads. Santuario must be initialized before
		// Canonicalizer.getInstance can find an algorithm.
		org.apache.xml.security.Init.init();
	}

	private String algorithm = C14N;
	private String path = "/";
	private String inclusivePrefixes = "";
	private String output = "";

	/**
	 * Sets algorithm to the canonicalization URI given; no URI is C14N 1.0 without comments, as
	 * XML-DSig takes it for a same-document reference without transforms.
	 * @throws ComponentException (601) for another algorithm.
	 */
	public void resolveAlgorithm(String uri, TextBuffer algorithm) {
		// An empty URI counts as absent and gives C14N 1.0 without comments.
		if (uri == null || uri.length() == 0) {
			algorithm.setText(C14N);
			return;
		}
		for (String known : ALGORITHMS) {
			if (known.equals(uri)) {
				algorithm.setText(uri);
				return;
			}
		}
		throw new ComponentException(601, "Unsupported canonicalization algorithm: " + uri);
	}

	/**
	 * The flags are taken for the callers' form and change nothing: the input is always read as a
	 * whole document, and the element's namespace context is always rendered on it as C14N says.
	 * @param inclusivePrefixes the InclusiveNamespaces PrefixList of exclusive C14N.
	 */
	public void configure(String algorithm, String path, boolean inputIsFragment, boolean forceNamespaceDeclarations,
			String inclusivePrefixes, boolean enableReformatProhibited) {
		// The URI is not checked here. An unknown one fails at Canonicalizer.getInstance and
		// becomes error 603.
		this.algorithm = algorithm;
		this.path = path;
		this.inclusivePrefixes = inclusivePrefixes == null ? "" : inclusivePrefixes;
	}

	/**
	 * @param isText true when input is the XML text, false when it names a file holding it.
	 */
	public void canonicalize(String input, boolean isText) {
		try {
			String xml = isText ? input : new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(input)),
					StandardCharsets.UTF_8);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			// A document with a DOCTYPE is refused, so its parse fails with 603.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
			// "@Id=x" finds an element by attribute. Anything else is a path resolved the way
			// XmlDocument resolves it.
			Element element = path.startsWith("@") ? findByAttribute(document, path.substring(1)) : findByPath(xml, document);
			// Cleared only after a successful parse, so a failed parse leaves the previous output
			// in place.
			output = "";
			if (element == null) {
				return;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Canonicalizer canonicalizer = Canonicalizer.getInstance(algorithm);
			// The prefix list applies only to the exclusive algorithms, with or without comments.
			if (algorithm.startsWith(EXC_C14N)) {
				canonicalizer.canonicalizeSubtree(element, inclusivePrefixes, out);
			} else {
				canonicalizer.canonicalizeSubtree(element, out);
			}
			output = new String(out.toByteArray(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			// A ComponentException keeps its own code. Every other failure, including an
			// out-of-range attribute test, becomes 603.
			throw e instanceof ComponentException ? (ComponentException) e
					: new ComponentException(603, "Cannot canonicalize the XML: " + ComponentException.describe(e), e);
		}
	}

	public String getOutput() {
		return output;
	}

	/** Sets hash to the hash name (SHA1, SHA256, ...) of an xmlenc11 MGF1 URI, or clears it. */
	public void resolveMgfAlgorithm(String uri, TextBuffer hash) {
		String prefix = "http://www.w3.org/2009/xmlenc11#mgf1";
		// For example "...#mgf1sha256" gives "SHA256". Null or any other URI gives "".
		hash.setText(uri != null && uri.startsWith(prefix) ? uri.substring(prefix.length()).toUpperCase() : "");
	}

	/** The element at the path (XmlDocument's steps): the same element of the DOM in document order. */
	private Element findByPath(String xml, Document document) {
		// The text is parsed a second time with XmlDocument's rules, so the path picks exactly the
		// element select would.
		XmlDocument steps = new XmlDocument(null, null);
		steps.parse(xml);
		XmlElement target = steps.selectElement(path);
		if (target == null) {
			return null;
		}
		// Elements are popped in document order. Children are pushed last-to-first so the first
		// child is on top. When the target is on top, index counts the elements before it.
		// Example: root with children a and b, target a, gives index 1.
		int index = 0;
		java.util.Vector<XmlElement> pending = new java.util.Vector<XmlElement>();
		pending.add(steps.root);
		// Ends only because target came from this same tree.
		while (pending.get(pending.size() - 1) != target) {
			XmlElement e = pending.remove(pending.size() - 1);
			for (int i = e.getChildCount() - 1; i >= 0; i--) {
				pending.add(e.getChild(i));
			}
			index++;
		}
		// getElementsByTagName("*") lists elements in document order, so the same index names the
		// same element.
		return (Element) document.getElementsByTagName("*").item(index);
	}

	/** The first element in document order that has the attribute (by local name) with the value. */
	private static Element findByAttribute(Document document, String test) {
		// A test without '=' gives eq -1, and substring throws.
		int eq = test.indexOf('=');
		String name = test.substring(0, eq);
		String value = test.substring(eq + 1);
		NodeList elements = document.getElementsByTagName("*");
		for (int i = 0; i < elements.getLength(); i++) {
			NamedNodeMap attributes = elements.item(i).getAttributes();
			for (int j = 0; j < attributes.getLength(); j++) {
				Node attr = attributes.item(j);
				// The node name is the fallback for attributes that have no local name.
				String local = attr.getLocalName() != null ? attr.getLocalName() : attr.getNodeName();
				if (local.equals(name) && attr.getNodeValue().equals(value)) {
					return (Element) elements.item(i);
				}
			}
		}
		return null;
	}
}
