package CyvoVel;

import java.io.InputStream;

/**
 * One part of a MIME multipart body. Its body is, in this order of preference, the bytes in data,
 * the named file, the input stream, or the text content (UTF-8). Part type 4 is a part whose
 * header lines ("Name: value\r\n" each) are given whole by setHeaders; a part of another type is
 * written with the header "Content-Type: application/octet-stream".
 */
public class XmlNodeSet {

	public byte[] data;
	private int partType;
	private String headers = "";
	private String content = "";
	private String fileName = "";
	private InputStream inputStream;

	public int getPartType() {
		return partType;
	}

	public void setPartType(int partType) {
		this.partType = partType;
	}

	public String getHeaders() {
		return headers;
	}

	public void setHeaders(String headers) {
		this.headers = headers;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public void setInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
	}

	// ---- XML security: the elements signature references cover ----

	/** The elements added by addTargets, in the order added. */
	private final java.util.Vector<XmlElement> nodes = new java.util.Vector<XmlElement>();

	/**
	 * Adds the target of each XmlReference.
	 * @param withDescendants add the elements inside each target too.
	 * @param skipUnresolved leave out references without a target instead of failing.
	 * @throws ComponentException (1228) for a reference without a target, unless skipUnresolved.
	 */
	void addTargets(java.util.Vector references, boolean withDescendants, boolean skipUnresolved) {
		for (Object item : references) {
			// Every item must be an XmlReference, else ClassCastException.
			XmlReference reference = (XmlReference) item;
			if (reference.getTarget() == null) {
				if (skipUnresolved) {
					continue;
				}
				// Targets added for earlier references stay in nodes when this throws.
				throw new ComponentException(1228, "Unknown reference: " + reference.getUri());
			}
			addNode(reference.getTarget(), withDescendants);
		}
	}

	/**
	 * Each element goes in before its descendants. A target added twice, or lying inside another
	 * target, appears more than once.
	 */
	private void addNode(XmlElement element, boolean withDescendants) {
		nodes.add(element);
		// With withDescendants false the loop does not run, so only the target itself is added.
		for (int i = 0; withDescendants && i < element.getChildCount(); i++) {
			addNode(element.getChild(i), true);
		}
	}
}
