package CyvoVel;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * Writes a multipart body (RFC 2046) of its parts (XmlNodeSet): each part after a boundary line,
 * its header lines, an empty line and its body; the closing boundary last. build keeps the body
 * in memory for toBytes; writeToFile writes it to the output file instead.
 */
public class MultipartWriter extends ComponentBase {

	private final Vector<XmlNodeSet> parts = new Vector<XmlNodeSet>();
	private String boundary = "";
	private String outputFile = "";
	private byte[] body = new byte[0];

	public MultipartWriter(Object source, Object pool) {
		super(source);
		// reset picks the boundary, so each writer starts with a boundary of its own.
		reset();
	}

	/** Drops the parts and the body, and picks a new boundary. */
	public void reset() {
		parts.clear();
		body = new byte[0];
		// Cleared as well, so writeToFile after reset needs setOutputFile again.
		outputFile = "";
		// A random UUID makes it unlikely that the boundary also occurs inside a part.
		boundary = "boundary-" + java.util.UUID.randomUUID();
	}

	public Vector<XmlNodeSet> getParts() {
		return parts;
	}

	public String getBoundary() {
		return boundary;
	}

	public void setOutputFile(String path) {
		outputFile = path;
	}

	public void build() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		write(out);
		// Replaces the previous body; toBytes gives the last build, or an empty array when there
		// has been none since reset.
		body = out.toByteArray();
	}

	public byte[] toBytes() {
		return body;
	}

	public void writeToFile() {
		try (OutputStream out = new FileOutputStream(outputFile)) {
			write(out);
		} catch (IOException e) {
			throw new ComponentException(e);
		}
	}

	private void write(OutputStream out) {
		try {
			for (XmlNodeSet part : parts) {
				out.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
				// A part of type 4 brings its own header lines, each ending in CRLF; every other
				// part is sent as application/octet-stream.
				String headers = part.getPartType() == 4 ? part.getHeaders() : "Content-Type: application/octet-stream\r\n";
				out.write((headers + "\r\n").getBytes(StandardCharsets.UTF_8));
				// The first source present wins, in this order: bytes, then file, then stream,
				// then text content.
				if (part.data != null) {
					out.write(part.data);
				} else if (part.getFileName().length() > 0) {
					try (InputStream in = new FileInputStream(part.getFileName())) {
						in.transferTo(out);
					}
				} else if (part.getInputStream() != null) {
					// The stream is read to its end and is not closed here.
					part.getInputStream().transferTo(out);
				} else {
					out.write(part.getContent().getBytes(StandardCharsets.UTF_8));
				}
				// This CRLF and the next boundary line form the delimiter (RFC 2046), so it is not
				// part of the body.
				out.write("\r\n".getBytes(StandardCharsets.UTF_8));
			}
			// With no parts, only this closing line is written.
			out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new ComponentException(e);
		}
	}
}
