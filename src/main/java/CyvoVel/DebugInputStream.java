package CyvoVel;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads a stream and copies what is read to a log: first the header text (a message's
 * Content-Type line) and an empty line, then the bytes.
 */
class DebugInputStream extends FilterInputStream {

	private final LogWriter log;
	private final String suffix;
	private String header;

	DebugInputStream(InputStream in, LogWriter log, String suffix, String header) {
		super(in);
		this.log = log;
		this.suffix = suffix;
		this.header = header;
	}

	@Override
	public int read() throws IOException {
		byte[] one = new byte[1];
		// Goes through the array read so the single byte is logged too; & 0xff gives 0..255 rather
		// than a negative byte.
		return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		// The header is logged after the first read returns, even when that read gives -1.
		int n = super.read(b, off, len);
		if (header != null) {
			log.writeBytes(suffix, (header + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			header = null;
		}
		// Only bytes actually read are logged; -1 and 0 log nothing.
		if (n > 0) {
			log.writeBytes(suffix, StringUtil.subArray(b, off, n));
		}
		return n;
	}
}
