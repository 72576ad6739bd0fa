package CyvoVel;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * An element of a parsed or built XML tree: its name, namespace, attributes, text and children.
 * getName is the qualified name as written ("p:name"); names in lookups and paths compare by local
 * name, so a prefix in them is ignored. startOffset and endOffset give where the element stands
 * in the text it was parsed from (start of its start tag, end of its end tag), or -1.
 *
 * A path is a list of steps separated by '/', each an element name ("*" or "" for any) with at
 * most one predicate: "[n]" for the n-th match (from 1), "[@a]" for one having attribute a,
 * "[@a='v']" for one whose attribute a is v.
 */
public class XmlElement implements XmlWriteable {

	public Vector<XmlAttribute> attributes;
	public int startOffset;
	public int endOffset;

	private XmlElement parent;
	private String prefix;
	private String localName;
	private String namespace;
	private String name;
	private String text = "";
	private final Vector<XmlElement> children = new Vector<XmlElement>();
	/** The namespace declarations made on this element. */
	private Vector<XmlNamespace> namespaces;

	public XmlElement() {
		this(null, "", "", "", "", new Vector<XmlAttribute>(), new Vector<XmlNamespace>(), -1, -1);
	}

	/**
	 * The element is not added to the parent's children here; addChild or setChild does that.
	 */
	public XmlElement(XmlElement parent, String prefix, String localName, String namespace, String qualifiedName,
			Vector<XmlAttribute> attributes, Vector<XmlNamespace> namespaces, int startOffset, int endOffset) {
		this.parent = parent;
		this.prefix = prefix;
		this.localName = localName;
		this.namespace = namespace;
		this.name = qualifiedName;
		this.attributes = attributes;
		this.namespaces = namespaces;
		this.startOffset = startOffset;
		this.endOffset = endOffset;
	}

	/** The qualified name, "prefix:local" or "local". */
	public String getName() {
		return name;
	}

	public String getNamespace() {
		return namespace;
	}

	public void setName(String prefix, String localName, String namespace) {
		this.prefix = prefix;
		this.namespace = namespace;
		setLocalName(localName);
	}

	public void setLocalName(String localName) {
		this.localName = localName;
		name = prefix.length() > 0 ? prefix + ":" + localName : localName;
	}

	/** Whether the local name is this one; a prefix in the argument is ignored. */
	public boolean hasName(String elementName) {
		return matches(elementName, false);
	}

	/** The text directly inside the element. */
	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public XmlElement getParent() {
		return parent;
	}

	public int getChildCount() {
		return children.size();
	}

	public XmlElement getChild(int index) {
		return children.get(index);
	}

	public void addChild(XmlElement child) {
		children.add(child);
		child.parent = this;
	}

	/** Puts the element in place of the child at the index. */
	public void setChild(XmlElement child, int index) {
		children.set(index, child);
		child.parent = this;
	}

	public void removeChild(XmlElement child) {
		if (children.remove(child)) {
			child.parent = null;
		}
	}

	/** Removes the first child the path step (a name, maybe with a predicate) matches, if any. */
	public void removeChild(String step) {
		XmlElement child = findStep(step, false);
		if (child != null) {
			removeChild(child);
		}
	}

	/** The element at the path below this one, or null. */
	public XmlElement findChild(String path) {
		return findPath(new StringTokenizer(path, "/"), false);
	}

	/** Follows the remaining path steps from this element; null when a step matches nothing. */
	public XmlElement findPath(StringTokenizer steps, boolean ignoreCase) {
		XmlElement current = this;
		while (current != null && steps.hasMoreTokens()) {
			current = current.findStep(steps.nextToken(), ignoreCase);
		}
		return current;
	}

	private XmlElement findStep(String step, boolean ignoreCase) {
		String stepName = step;
		String attrName = null;
		String attrValue = null;
		int index = 1;
		int open = step.indexOf('[');
		if (open >= 0) {
			stepName = step.substring(0, open);
			String predicate = step.substring(open + 1, step.lastIndexOf(']')).trim();
			if (predicate.startsWith("@")) {
				int eq = predicate.indexOf('=');
				attrName = (eq < 0 ? predicate.substring(1) : predicate.substring(1, eq)).trim();
				if (eq >= 0) {
					attrValue = predicate.substring(eq + 1).trim();
					// The value stands in single or double quotes.
					attrValue = attrValue.substring(1, attrValue.length() - 1);
				}
			} else {
				index = Integer.parseInt(predicate);
			}
		}
		for (XmlElement child : children) {
			if (!child.matches(stepName, ignoreCase)) {
				continue;
			}
			if (attrName != null) {
				String value = child.findAttributeValue(attrName);
				if (value == null || (attrValue != null && !attrValue.equals(value))) {
					continue;
				}
			}
			if (--index == 0) {
				return child;
			}
		}
		return null;
	}

	private boolean matches(String elementName, boolean ignoreCase) {
		String local = elementName.substring(elementName.indexOf(':') + 1);
		if (local.length() == 0 || local.equals("*")) {
			return true;
		}
		return ignoreCase ? localName.equalsIgnoreCase(local) : localName.equals(local);
	}

	private String findAttributeValue(String attrName) {
		String local = attrName.substring(attrName.indexOf(':') + 1);
		for (XmlAttribute attr : attributes) {
			if (attr.getName().equals(local)) {
				return attr.getValue();
			}
		}
		return null;
	}

	/** The name without its prefix. */
	public String getTagName() {
		return localName;
	}

	public XmlElement getFirstChild() {
		return children.isEmpty() ? null : children.get(0);
	}

	/** The next child of this element's parent, or null. */
	public XmlElement getNextSibling() {
		if (parent == null) {
			return null;
		}
		int index = parent.children.indexOf(this);
		return index + 1 < parent.children.size() ? parent.children.get(index + 1) : null;
	}

	/** The value of the attribute with this local name, or "" when there is none. */
	public String getAttribute(String attrName) {
		String value = findAttributeValue(attrName);
		return value == null ? "" : value;
	}

	/** Lets go of the subtree: the children are dropped and the element leaves its parent. */
	public void dispose() {
		for (XmlElement child : children) {
			child.parent = null;
			child.dispose();
		}
		children.clear();
		if (parent != null) {
			parent.removeChild(this);
		}
	}

	// ---- XML security ----

	/**
	 * Where the content stands in the parsed text: from the end of the start tag to the start of
	 * the end tag (both at the end of an empty-element tag), or -1.
	 */
	public int contentStart = -1;
	public int contentEnd = -1;

	/** The namespace declarations made on this element. */
	public Vector<XmlNamespace> getNamespaces() {
		return namespaces;
	}

	/** The children themselves, not a copy. */
	public Vector<XmlElement> getChildren() {
		return children;
	}

	// ---- SAML token client ----

	/** The namespace URI the prefix stands for here ("" for the default namespace), or "" when it is not declared. */
	public String lookupNamespace(String prefix) {
		for (XmlElement e = this; e != null; e = e.parent) {
			for (XmlNamespace ns : e.namespaces) {
				if (ns.getPrefix().equals(prefix)) {
					return ns.getUri();
				}
			}
		}
		return "";
	}

	// ---- WS-Security ----

	/**
	 * The absolute path of the element, a step with its position among same-named siblings for
	 * each element from the root ("/Envelope[1]/Header[1]/Security[2]"); XmlDocument.selectElement
	 * leads back to it.
	 */
	public String getPath() {
		if (parent == null) {
			return "/" + localName + "[1]";
		}
		int position = 0;
		for (XmlElement sibling : parent.children) {
			if (sibling.localName.equals(localName)) {
				position++;
			}
			if (sibling == this) {
				break;
			}
		}
		return parent.getPath() + "/" + localName + "[" + position + "]";
	}

	// ---- Atom ----

	/** A copy of the element with copies of its attributes and children, under parent (not added to it). */
	public XmlElement copy(XmlElement parent) {
		Vector<XmlAttribute> copiedAttributes = new Vector<XmlAttribute>();
		for (XmlAttribute attribute : attributes) {
			copiedAttributes.add(new XmlAttribute(attribute.getName(), attribute.getPrefix(), attribute.getNamespace(), attribute.getValue()));
		}
		XmlElement copy = new XmlElement(parent, prefix, localName, namespace, name, copiedAttributes,
				new Vector<XmlNamespace>(namespaces), startOffset, endOffset);
		copy.text = text;
		copy.contentStart = contentStart;
		copy.contentEnd = contentEnd;
		for (XmlElement child : children) {
			copy.children.add(child.copy(copy));
		}
		return copy;
	}
}
