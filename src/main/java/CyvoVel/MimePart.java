package CyvoVel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * A part of a MIME (SOAP with attachments) message: its Content-Type, Content-ID and
 * Content-Transfer-Encoding headers and its content. A part to send is given its content with
 * setContent and written with writeTo; a part read from a message takes the message's bytes
 * through write (header block, empty line, content) and is ended with finish. Signing and
 * encryption follow the SwA profile 1.1: the content is signed with the
 * Attachment-Content-Signature-Transform and encrypted Attachment-Content-Only.
 */
public class MimePart {

	/** The elements the part's signature references cover. */
	private XmlNodeSet references;

	void setReferences(XmlNodeSet references) {
		this.references = references;
	}

	// ---- WS-Security ----

	private static final String SWA = "http://docs.oasis-open.org/wss/oasis-wss-SwAProfile-1.1#";

	private String contentType = "application/octet-stream";
	private String contentId = "";
	private String transferEncoding = "";
	/** The header block of a part read, as it came. */
	private ByteBuffer headerBlock = new ByteBuffer();
	/**
	 * By default CRLF CRLF, the empty line that ends the header block.
	 */
	private byte[] headerDelimiter = {13, 10, 13, 10};
	private boolean headersRead;
	private ByteBuffer content = new ByteBuffer();
	private boolean complete;
	private boolean signed;
	private boolean encrypted;
	private String transform = SWA + "Attachment-Content-Signature-Transform";
	private String digestAlgorithm = "sha256";
	private String dataType = "";
	/**
	 * In KB, so by default writeTo writes 4 KB pieces.
	 */
	private int bufferSize = 4;

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public void getContentType(TextBuffer value) {
		value.setText(contentType);
	}

	/** The Content-ID, with or without its angle brackets. */
	public void setContentId(String contentId) {
		this.contentId = stripBrackets(contentId);
	}

	/** Sets value to the Content-ID without its angle brackets. */
	public void getContentId(TextBuffer value) {
		value.setText(contentId);
	}

	/** Whether the part has the Content-ID, given with or without its angle brackets. */
	public boolean hasContentId(String id) {
		return contentId.equals(stripBrackets(id));
	}

	private static String stripBrackets(String id) {
		id = id.trim();
		// Whitespace is trimmed first; only a matching pair is stripped, so "<a" stays as it is.
		return id.startsWith("<") && id.endsWith(">") ? id.substring(1, id.length() - 1) : id;
	}

	/**
	 * The Content-Transfer-Encoding the part is written with: "" (none), binary, 7bit, 8bit or
	 * base64. A part read takes the one its header names.
	 * @throws IOException for another encoding.
	 */
	public void setTransferEncoding(String transferEncoding) throws IOException {
		// Case is ignored, and the empty string passes as "no encoding"; the value is stored as
		// given.
		if (!transferEncoding.toLowerCase().matches("|binary|7bit|8bit|base64")) {
			throw new IOException("Unsupported transfer encoding: " + transferEncoding);
		}
		this.transferEncoding = transferEncoding;
	}

	/** The content of a part to send; the part is complete. */
	public void setContent(byte[] data) {
		content.setData(data);
		// write and finish never set complete; a part read needs setComplete.
		complete = true;
	}

	/** Appends the content. */
	public void copyContentTo(ByteBuffer buffer) throws IOException {
		buffer.append(content);
	}

	/**
	 * A stream over the content, or over its transfer-encoded form when encoded is set; buffer
	 * receives the bytes.
	 */
	public InputStream openContent(boolean encoded, ByteBuffer buffer) throws IOException {
		// The buffer's data is replaced, not appended to.
		buffer.setData(encoded ? encodedContent() : content.toByteArray());
		return new ByteArrayInputStream(buffer.toByteArray());
	}

	/** Sets the end of the header block of the bytes write takes (an empty line at first). */
	void setHeaderDelimiter(byte[] delimiter) {
		headerDelimiter = delimiter;
	}

	/** Takes bytes of the part as they come in a message: its header block, the delimiter, then the content. */
	public void write(byte[] data, int offset, int length) {
		// Once the headers are read, every further byte goes to the content, including any later
		// empty lines.
		if (headersRead) {
			content.write(data, offset, length);
			return;
		}
		headerBlock.write(data, offset, length);
		// The whole block is searched again on each call, so a delimiter that is split across two
		// writes is still found.
		byte[] block = headerBlock.toByteArray();
		for (int i = 0; i + headerDelimiter.length <= block.length; i++) {
			if (java.util.Arrays.equals(block, i, i + headerDelimiter.length, headerDelimiter, 0, headerDelimiter.length)) {
				// the block keeps the line end of its last line
				headerBlock.setRange(block, 0, i + 2);
				// Bytes after the delimiter in this write already belong to the content.
				content.write(block, i + headerDelimiter.length, block.length - i - headerDelimiter.length);
				readHeaders();
				return;
			}
		}
	}

	private void readHeaders() {
		// Set first, so every later write goes straight to the content.
		headersRead = true;
		Vector headers = MimeHeader.parse(headerBlock.toString());
		for (Object item : headers) {
			MimeHeader header = (MimeHeader) item;
			if (header.hasName("Content-Type")) {
				contentType = header.getValue();
			} else if (header.hasName("Content-ID")) {
				contentId = stripBrackets(header.getValue());
			} else if (header.hasName("Content-Transfer-Encoding")) {
				// Taken as the header gives it, without the check that setTransferEncoding makes.
				transferEncoding = header.getValue();
			}
		}
	}

	/** Sets value to the header block: as it came for a part read, else the one writeTo writes. */
	public void getHeaders(TextBuffer value) {
		// The header block is only filled for a part read (or an Attachment-Complete part
		// decrypted); a part to send gets lines built from its fields.
		value.setText(headerBlock.length() > 0 ? headerBlock.toString() : headerLines());
	}

	private String headerLines() {
		// Content-Type is always written, while empty fields are left out; for example
		// "Content-Type: text/xml" CRLF "Content-ID: <a@b>" CRLF.
		return "Content-Type: " + contentType + "\r\n"
				+ (transferEncoding.length() > 0 ? "Content-Transfer-Encoding: " + transferEncoding + "\r\n" : "")
				+ (contentId.length() > 0 ? "Content-ID: <" + contentId + ">\r\n" : "");
	}

	/** Ends a part read: a base64 transfer encoding is taken off the content. */
	public void finish() {
		if (!headersRead) {
			// A part whose header block never met the delimiter is parsed from what came, so its
			// headers still count.
			readHeaders();
		}
		if (transferEncoding.equalsIgnoreCase("base64")) {
			// After this the content holds the decoded bytes, while transferEncoding still says
			// base64, so writeTo encodes them again.
			content.setData(StringUtil.decodeBase64(content.toString()));
		}
	}

	public boolean isComplete() {
		return complete;
	}

	public void setComplete(boolean complete) {
		this.complete = complete;
	}

	/** The size in KB of the pieces writeTo writes the content in. */
	public void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}

	/** Writes the header block, an empty line and the transfer-encoded content. */
	public void writeTo(OutputStream out) throws IOException {
		out.write(StringUtil.toBytes(headerLines() + "\r\n"));
		byte[] data = encodedContent();
		// Sizes below 1 count as 1 KB; with bufferSize 4, 10000 bytes go out as pieces of 4096,
		// 4096 and 1808.
		int piece = Math.max(1, bufferSize) * 1024;
		for (int at = 0; at < data.length; at += piece) {
			out.write(data, at, Math.min(piece, data.length - at));
		}
	}

	private byte[] encodedContent() {
		return transferEncoding.equalsIgnoreCase("base64") ? StringUtil.toBase64(content.toByteArray(), true)
				: content.toByteArray();
	}

	/** Marks the part to be signed; the component sets it after signing. */
	public void setSigned(boolean signed) {
		this.signed = signed;
	}

	public boolean isSignRequired() {
		return signed;
	}

	/** Marks the part to be encrypted; set on a part decrypted. */
	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}

	public boolean isEncryptRequired() {
		return encrypted;
	}

	/** The signature transform URI; only the Attachment-Content-Signature-Transform is supported. */
	public void setTransform(String transform) {
		this.transform = transform;
	}

	public String getTransform() {
		return transform;
	}

	/** Sets value to the header lines the transform covers: none for the content transform. */
	public void getTransformedHeaders(TextBuffer value) {
		value.clear();
	}

	/** The hash of computeDigest, by name (sha1, sha256, sha512, ...). */
	public void setDigestAlgorithm(String digestAlgorithm) {
		this.digestAlgorithm = digestAlgorithm;
	}

	/**
	 * Sets digest to the hash (its bytes one character each) of the content as the
	 * Attachment-Content-Signature-Transform gives it: XML content (text/xml, application/xml,
	 * +xml) in exclusive canonical form, other text with CRLF line ends, the rest as it is.
	 * @param outgoing whether the part is being sent or was received; the digest is the same.
	 * @param rawDigest when given, receives the hash of the content as it is.
	 * @throws IOException for another transform.
	 */
	public void computeDigest(TextBuffer digest, boolean outgoing, TextBuffer rawDigest) throws IOException {
		// Compared exactly, with case counting.
		if (!transform.equals(SWA + "Attachment-Content-Signature-Transform")) {
			throw new IOException("Unsupported attachment transform: " + transform);
		}
		byte[] data = content.toByteArray();
		// Parameters and case are dropped: "Text/XML; charset=utf-8" gives "text/xml".
		String type = contentType.toLowerCase().split(";")[0].trim();
		byte[] transformed = data;
		if (type.equals("text/xml") || type.equals("application/xml") || type.endsWith("+xml")) {
			XmlCanonicalizer canonicalizer = new XmlCanonicalizer();
			canonicalizer.configure("http://www.w3.org/2001/10/xml-exc-c14n#", "/", false, false, "", false);
			canonicalizer.canonicalize(StringUtil.utf8(data), true);
			transformed = StringUtil.toBytes(canonicalizer.getOutput());
		} else if (type.startsWith("text/")) {
			// Each CRLF, lone LF or lone CR becomes CRLF; ISO-8859-1 turns each char back into one
			// byte, and chars above 255 become '?'.
			transformed = StringUtil.encodeBytes(data).replaceAll("\r?\n|\r", "\r\n")
					.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
		}
		// Only the transformed bytes are hashed; outgoing has no effect on the result.
		digest.setBytes(CryptoUtil.createHash(digestAlgorithm).digest(transformed));
		if (rawDigest != null) {
			// A separate hash object is used, so this digest does not mix with the one above.
			rawDigest.setBytes(CryptoUtil.createHash(digestAlgorithm).digest(data));
		}
	}

	/** The EncryptedData Type of the part (SwA Attachment-Content-Only or Attachment-Complete). */
	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	/** Encrypts the content with the key by the XML Encryption algorithm URI. */
	public void encrypt(SymmetricKey key, String algorithm) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The whole content is encrypted in memory; the header fields stay as they are.
		WsseUtil.encryptStream(new ByteArrayInputStream(content.toByteArray()), out, algorithm, key);
		content.setData(out.toByteArray());
	}

	/**
	 * Decrypts the content. For the Attachment-Complete type the plaintext holds the part's
	 * headers and content, which it takes as a part read; boundary is the message's, taken for the
	 * caller's form.
	 */
	public void decrypt(SymmetricKey key, String algorithm, TextBuffer boundary) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		WsseUtil.decryptStream(new ByteArrayInputStream(content.toByteArray()), out, algorithm, key);
		// Cleared first, so that the plaintext never lands after the ciphertext.
		content.clear();
		if (dataType.equals(SWA + "Attachment-Complete")) {
			// Reset so write takes the plaintext as a fresh header block, and finish decodes only
			// what the plaintext's own header names.
			headerBlock.clear();
			headersRead = false;
			transferEncoding = "";
			byte[] plain = out.toByteArray();
			write(plain, 0, plain.length);
			finish();
		} else {
			// For Attachment-Content-Only, the plaintext is the content itself, and the headers
			// stay unchanged.
			content.setData(out.toByteArray());
		}
	}

	/** Lets go of the headers and content. */
	public void dispose() {
		headerBlock.clear();
		content.clear();
	}
}
