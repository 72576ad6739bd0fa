package CyvoVel;

/**
 * A Reference of an XML signature: its URI and the element it was resolved to.
 */
class XmlReference {

	private final String uri;
	/**
	 * null until setTarget is called; XmlNodeSet.addTargets takes null as an unresolved reference.
	 */
	private XmlElement target;

	XmlReference(String uri) {
		this.uri = uri;
	}

	String getUri() {
		return uri;
	}

	XmlElement getTarget() {
		return target;
	}

	void setTarget(XmlElement target) {
		this.target = target;
	}
}
