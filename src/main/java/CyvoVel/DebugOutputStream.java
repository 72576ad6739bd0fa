package CyvoVel;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes to a stream and copies what is written to a log: first the header text (a message's
 * Content-Type line) and an empty line, then the bytes.
 */
class DebugOutputStream extends FilterOutputStream {

	private final LogWriter log;
	private final String suffix;
	private String header;

	DebugOutputStream(OutputStream out, LogWriter log, String suffix, String header) {
		super(out);
		this.log = log;
		this.suffix = suffix;
		this.header = header;
	}

	@Override
	public void write(int b) throws IOException {
		// Routed through the array write so single bytes reach the log as well.
		write(new byte[] {(byte) b}, 0, 1);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		if (header != null) {
			log.writeBytes(suffix, (header + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			header = null;
		}
		// Passes the array whole instead of FilterOutputStream's byte-by-byte default. It is
		// written before it is logged, so a write that throws logs none of its data.
		out.write(b, off, len);
		log.writeBytes(suffix, StringUtil.subArray(b, off, len));
	}
}
