package CyvoVel;

/**
 * An attribute of an XmlElement. The name is the local name; the prefix is kept apart.
 */
public class XmlAttribute {

	private final String name;
	private final String prefix;
	private final String namespace;
	public String value;

	public XmlAttribute(String name, String prefix, String namespace, String value) {
		this.name = name;
		// A null prefix or namespace is stored as "", so callers can test its length without a
		// null check.
		this.prefix = prefix == null ? "" : prefix;
		this.namespace = namespace == null ? "" : namespace;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getPrefix() {
		return prefix;
	}

	public String getValue() {
		return value;
	}

	// ---- XML security ----

	public String getNamespace() {
		return namespace;
	}

	/** Whether the name is this one; a prefix in the argument is ignored. */
	public boolean hasName(String attributeName) {
		// With no colon, indexOf gives -1 and the whole argument is compared, so "ds:Id" and "Id"
		// both match the name "Id".
		return name.equals(attributeName.substring(attributeName.indexOf(':') + 1));
	}
}
