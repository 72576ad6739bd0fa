package CyvoVel;

/**
 * A namespace declaration: a prefix ("" for the default namespace) bound to a URI. The declared
 * flag tells whether the declaration has been written out (XmlWriter) or stood in the parsed text.
 */
public class XmlNamespace {

	private final String prefix;
	private final String uri;
	private boolean declared;

	public XmlNamespace(String prefix, String uri) {
		// null becomes "", so getPrefix and getUri never return null and callers can compare them
		// with equals without a null check.
		this.prefix = prefix == null ? "" : prefix;
		this.uri = uri == null ? "" : uri;
	}

	public String getPrefix() {
		return prefix;
	}

	public String getUri() {
		return uri;
	}

	/** Whether the prefix is bound to this URI; null counts as no namespace, as "" does. */
	public boolean hasUri(String namespace) {
		return uri.equals(namespace == null ? "" : namespace);
	}

	public boolean isDeclared() {
		return declared;
	}

	public void setDeclared(boolean declared) {
		this.declared = declared;
	}
}
