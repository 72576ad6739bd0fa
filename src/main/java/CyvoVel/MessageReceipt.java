package CyvoVel;

/**
 * An eb:Receipt signal: its XML and the id of the message it acknowledges.
 */
public class MessageReceipt {

	private String content = "";
	private String refToMessageId = "";

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content == null ? "" : content;
	}

	public String getRefToMessageId() {
		return refToMessageId;
	}

	public void setRefToMessageId(String refToMessageId) {
		this.refToMessageId = refToMessageId == null ? "" : refToMessageId;
	}

	/**
	 * Only the XML counts here: a receipt that has a refToMessageId but no content is still empty.
	 */
	public boolean isEmpty() {
		return content.length() == 0;
	}

	public void clear() {
		content = "";
		refToMessageId = "";
	}
}
