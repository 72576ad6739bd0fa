package CyvoVel;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * A payload of a user message (an eb:PartInfo): its content id (the href, "cid:..." in a message
 * read), MIME type, compression and part properties, and where its content comes from or goes to:
 * data, a file or a stream. A part set up with data or a file is outgoing; a part read from a
 * message is not.
 */
public class PayloadPart {

	private String contentId = "";
	private String mimeType = "";
	private String payloadMimeType = "";
	private String compressionType = "";
	private boolean compressed;
	private String name = "";
	private String fileNameProperty = "";
	private String originalFileName = "";
	private String filePath = "";
	private byte[] data;
	private InputStream inputStream;
	private OutputStream outputStream;
	/**
	 * True by default; a part read from a message must be set to false.
	 */
	private boolean outgoing = true;
	private final Vector<MessageProperty> properties = new Vector<MessageProperty>();

	public String getContentId() {
		return contentId;
	}

	public void setContentId(String contentId) {
		// Null is kept as "", so the getter never gives null.
		this.contentId = contentId == null ? "" : contentId;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType == null ? "" : mimeType;
	}

	/** The MimeType part property of a part read: the type of the payload before compression. */
	public String getPayloadMimeType() {
		return payloadMimeType;
	}

	public void setPayloadMimeType(String payloadMimeType) {
		this.payloadMimeType = payloadMimeType;
	}

	/** "application/gzip" when the part is compressed, else "". */
	public String getCompressionType() {
		return compressionType;
	}

	public void setCompressionType(String compressionType) {
		this.compressionType = compressionType == null ? "" : compressionType;
	}

	public boolean isCompressed() {
		return compressed;
	}

	public void setCompressed(boolean compressed) {
		this.compressed = compressed;
	}

	public void setName(String name) {
		this.name = name == null ? "" : name;
	}

	/** The value of the FilenameProperty part property of a part read. */
	public void setFileNameProperty(String fileNameProperty) {
		this.fileNameProperty = fileNameProperty;
	}

	public void setOriginalFileName(String originalFileName) {
		this.originalFileName = originalFileName;
	}

	/**
	 * The name of the part's file: the FilenameProperty value, else the name, else the last
	 * segment of the file path.
	 */
	public String getFileName() {
		// An empty FilenameProperty and name fall through to the path: "data/in/order.xml" gives
		// "order.xml". With no path the result is "".
		if (fileNameProperty.length() > 0) return fileNameProperty;
		if (name.length() > 0) return name;
		return filePath.length() > 0 ? new File(filePath).getName() : "";
	}

	/** The file the content is sent from; for a part read, the file it was stored in. */
	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath == null ? "" : filePath;
		// Setting a file marks the part outgoing again, even after setOutgoing(false).
		outgoing = true;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
		// Setting data also marks the part outgoing, so setOutgoing(false) has to come after this.
		outgoing = true;
	}

	/** A stream the content is sent from. */
	public InputStream getInputStream() {
		return inputStream;
	}

	/** A stream the content of a part read is written to. */
	public OutputStream getOutputStream() {
		return outputStream;
	}

	public boolean isOutgoing() {
		return outgoing;
	}

	public void setOutgoing(boolean outgoing) {
		this.outgoing = outgoing;
	}

	public void addProperty(MessageProperty property) {
		properties.add(property);
	}

	public int getPropertyCount() {
		return properties.size();
	}

	public Vector<MessageProperty> getProperties() {
		// The vector itself is returned, so changes to it change the part's properties.
		return properties;
	}
}
