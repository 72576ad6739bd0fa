package CyvoVel;

/**
 * Takes the content of a payload that goes into the SOAP body instead of an attachment.
 */
class PartInfoHolder {

	/**
	 * Starts empty, so a holder never filled gives "" rather than null.
	 */
	private String content = "";

	void setContent(String content) {
		this.content = content;
	}

	/** The payload's XML. */
	String getContent() {
		return content;
	}
}
