package CyvoVel;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

/**
 * Holds the SOAP envelope an XmlWriter writes to getOutput, in memory, until copyTo takes it.
 * The transfer encoding is applied later, when the MIME part holding the envelope is written, so
 * the text is kept as written; the second argument (a spool file) is taken for the callers' form,
 * which pass "" for memory.
 */
class SoapMessageWriter {

	private ByteArrayOutputStream output = new ByteArrayOutputStream();

	SoapMessageWriter(String transferEncoding, String spoolFile) {
	}

	OutputStream getOutput() {
		return output;
	}

	/** Appends what was written to the buffer. */
	void copyTo(ByteBuffer buffer) {
		// The stream is not emptied, so a second call appends the same bytes again.
		buffer.append(output.toByteArray());
	}

	/** Lets go of what was written. */
	void close() {
		// A stream handed out earlier by getOutput() keeps its old content, which copyTo no longer
		// sees.
		output = new ByteArrayOutputStream();
	}
}
