package CyvoVel;

import java.io.InputStream;

/**
 * A part of a MIME (SOAP with attachments) message.
 * Its body is, in this order of preference, the bytes in data,
 * the named file, the input stream, or the text content (UTF-8). Part type 4 is a part whose
 * header lines ("Name: value\r\n" each) are given whole by setHeaders; a part of another type is
 * written with the header "Content-Type: application/octet-stream".
 */
public class MimePart {

	/** The elements the part's signature references cover. */
	private XmlNodeSet references;

	void setReferences(XmlNodeSet references) {
		this.references = references;
	}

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
}
