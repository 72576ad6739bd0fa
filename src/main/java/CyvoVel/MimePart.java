package CyvoVel;

/**
 * A part of a MIME (SOAP with attachments) message.
 */
class MimePart {

	/** The elements the part's signature references cover. */
	private XmlNodeSet references;

	void setReferences(XmlNodeSet references) {
		this.references = references;
	}
}
