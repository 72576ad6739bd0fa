package CyvoVel;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * A payload as a MIME part of an AS4 message. To send, its content comes from (in this order) a
 * compressed stream, data, an input stream or a file, and loadContent takes it in before the
 * message is signed and encrypted; the part is written with a Content-Disposition header naming
 * the file. A part read from a message is copied into a PayloadData by the constructor that takes
 * it, its content then kept in a CompressedStream.
 */
class PayloadData extends MimePart {

	/** The Content-Transfer-Encoding of each ContentTransferEncoding setting (0 to 4). */
	private static final String[] TRANSFER_ENCODINGS = {"", "7bit", "8bit", "base64", "binary"};

	private String filePath = "";
	private String tempPath = "";
	private byte[] data;
	private InputStream inputStream;
	private boolean closeStream = true;
	private CompressedStream compressedStream;
	private boolean includeCertificates;
	private boolean quoteFilename = true;
	private String fileName = "";
	private String name = "";

	PayloadData() {
	}

	/** A payload sent from the file. */
	PayloadData(String filePath) {
		this.filePath = filePath;
	}

	/** A copy of a part read from a message: its headers, and its content as it is now. */
	PayloadData(MimePart part, String tempPath) {
		// Set first, so a compressed stream made later from this part keeps large data in that
		// folder.
		this.tempPath = tempPath;
		TextBuffer value = new TextBuffer();
		part.getContentType(value);
		setContentType(value.getText());
		part.getContentId(value);
		setContentId(value.getText());
		part.getHeaders(value);
		Vector headers = MimeHeader.parse(value.getText());
		// The filename and name values are kept so writeTo puts them back into its
		// Content-Disposition header.
		for (Object item : headers) {
			MimeHeader header = (MimeHeader) item;
			if (header.hasName("filename")) {
				fileName = header.getValue();
			} else if (header.hasName("name")) {
				name = header.getValue();
			}
		}
		// The content is read into a buffer now, so this copy holds the part's content as it is at
		// this point.
		ByteBuffer content = new ByteBuffer();
		try {
			part.copyContentTo(content);
		} catch (IOException e) {
			throw new As4Exception(1224, "Cannot read the part: " + As4Exception.describe(e));
		}
		setContent(content.toByteArray());
	}

	/** Whether the MIME type is one of XML (text/xml, application/xml, or a +xml type). */
	static boolean isXml(String mimeType) {
		// Case and anything after ';' are ignored: "Application/XML; charset=utf-8" is XML, and
		// null is not.
		String type = mimeType == null ? "" : mimeType.toLowerCase().split(";")[0].trim();
		return type.equals("text/xml") || type.equals("application/xml") || type.endsWith("+xml");
	}

	/** The Content-Transfer-Encoding of a ContentTransferEncoding setting. */
	static String transferEncodingName(int encoding) {
		// Settings outside 0 to 4 fail with an As4Exception rather than an index error.
		if (encoding < 0 || encoding >= TRANSFER_ENCODINGS.length) {
			throw new As4Exception(1224, "Invalid content transfer encoding: " + encoding);
		}
		return TRANSFER_ENCODINGS[encoding];
	}

	/** Where a compressed stream keeps its data when it is large: a folder, or "" for memory. */
	void setTempPath(String tempPath) {
		this.tempPath = tempPath;
	}

	void setContentTransferEncoding(int encoding) {
		try {
			setTransferEncoding(transferEncodingName(encoding));
		} catch (IOException e) {
			throw new As4Exception(1224, As4Exception.describe(e));
		}
	}

	/**
	 * @throws As4Exception when there is no data.
	 */
	void setData(byte[] data) {
		if (data == null) {
			throw new As4Exception(1224, "The payload has no data.");
		}
		this.data = data;
	}

	void setInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
	}

	/** Whether the input stream is closed once it has been read. */
	void setCloseStream(boolean closeStream) {
		this.closeStream = closeStream;
	}

	void closeInputStream() {
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (IOException e) {
				throw new As4Exception(1224, "Cannot close the payload stream: " + As4Exception.describe(e));
			}
			inputStream = null;
		}
	}

	void setCompressedStream(CompressedStream compressedStream) {
		this.compressedStream = compressedStream;
	}

	/** The content as sent: the compressed stream set, or for a part read its content. */
	CompressedStream getCompressedStream() {
		// Made once, from the content at the first call; later calls give the same stream even if
		// the content changed since.
		if (compressedStream == null) {
			compressedStream = new CompressedStream(tempPath, fileName);
			ByteBuffer content = new ByteBuffer();
			try {
				copyContentTo(content);
				compressedStream.getOutputStream().write(content.toByteArray());
			} catch (IOException e) {
				throw new As4Exception(1224, "Cannot copy the part: " + As4Exception.describe(e));
			}
		}
		return compressedStream;
	}

	/** Whether the signer's CA certificates go with the message. */
	void setIncludeCertificates(boolean includeCertificates) {
		this.includeCertificates = includeCertificates;
	}

	/** Whether the file name in the Content-Disposition header stands in quotes. */
	void setQuoteFilename(boolean quoteFilename) {
		this.quoteFilename = quoteFilename;
	}

	void setFileName(String fileName) {
		this.fileName = fileName == null ? "" : fileName;
	}

	void setName(String name) {
		this.name = name == null ? "" : name;
	}

	void getContentType(ByteBuffer value) {
		TextBuffer type = new TextBuffer();
		getContentType(type);
		value.setText(type.getText());
	}

	/** The name parameter of the part's headers. */
	void getName(ByteBuffer value) {
		value.setText(name);
	}

	/** The filename parameter of the part's headers. */
	void getFileName(ByteBuffer value) {
		value.setText(fileName);
	}

	/** Takes in the content to send from where it comes. */
	void loadContent() {
		try {
			// The first source that is set wins and the others are ignored. With none set, the
			// content stays as it was.
			if (compressedStream != null) {
				// Rewound before reading so all of it is taken, and after so the stream can be
				// read again from the start.
				compressedStream.rewind();
				setContent(compressedStream.getInputStream().readAllBytes());
				compressedStream.rewind();
			} else if (data != null) {
				setContent(data);
			} else if (inputStream != null) {
				setContent(inputStream.readAllBytes());
				// Closed only when closeStream is set; otherwise the caller's stream stays open,
				// read to its end.
				if (closeStream) {
					closeInputStream();
				}
			} else if (filePath.length() > 0) {
				try (FileInputStream in = new FileInputStream(filePath)) {
					setContent(in.readAllBytes());
				}
			}
		} catch (IOException e) {
			throw new As4Exception(1221, "Cannot read the payload: " + As4Exception.describe(e));
		}
	}

	/** Hands the content, as text, to the holder. */
	void writeTo(PartInfoHolder holder) {
		// Loaded first so the holder gets the content to send rather than whatever the part held
		// before.
		loadContent();
		ByteBuffer content = new ByteBuffer();
		try {
			copyContentTo(content);
		} catch (IOException e) {
			throw new As4Exception(1224, As4Exception.describe(e));
		}
		holder.setContent(content.toString());
	}

	/** Writes the part with a Content-Disposition header that names the file, when it has a name. */
	@Override
	public void writeTo(OutputStream out) throws IOException {
		// Without a name or a file name the part is written as MimePart writes it, with no
		// Content-Disposition header.
		if (fileName.length() == 0 && name.length() == 0) {
			super.writeTo(out);
			return;
		}
		TextBuffer headers = new TextBuffer();
		getHeaders(headers);
		// With quoting off the values stand bare: name=a.xml rather than name="a.xml".
		String quote = quoteFilename ? "\"" : "";
		String disposition = "Content-Disposition: attachment"
				+ (name.length() > 0 ? "; name=" + quote + name + quote : "")
				+ (fileName.length() > 0 ? "; filename=" + quote + fileName + quote : "");
		// The blank line ends the header block; the body follows it.
		out.write(StringUtil.toBytes(headers.getText() + disposition + "\r\n\r\n"));
		ByteBuffer encoded = new ByteBuffer();
		openContent(true, encoded);
		out.write(encoded.toByteArray());
	}
}
