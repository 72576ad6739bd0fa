package CyvoVel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a stream in sections that end at a delimiter. read gives the bytes up to the next
 * delimiter, which it consumes, and then -1 until a delimiter is set again; with an empty delimiter
 * it reads to the end of the stream. In boundary mode the delimiter is a MIME boundary ("--" and
 * the boundary): one set before anything is read ends the preamble of a multipart body, which is
 * skipped, so that reading goes on after the first boundary.
 */
class BoundedInputStream extends InputStream {

	private final InputStream in;
	private byte[] delimiter;
	private boolean boundaryMode;
	private boolean ended;
	private boolean started;
	private byte[] buffer = new byte[8192];
	private int pos;
	private int end;

	BoundedInputStream(InputStream in, byte[] delimiter) {
		this.in = in;
		this.delimiter = delimiter;
	}

	void setBoundaryMode(boolean boundaryMode) {
		this.boundaryMode = boundaryMode;
	}

	/** Sets the delimiter and starts a new section. */
	void setDelimiter(byte[] delimiter) {
		this.delimiter = delimiter;
		ended = false;
		// Only a delimiter set in boundary mode before anything was read ends a preamble; reading
		// up to it drops the preamble and consumes the boundary.
		if (boundaryMode && !started && delimiter.length > 0) {
			// the preamble
			byte[] skip = new byte[1024];
			try {
				while (read(skip, 0, skip.length) > 0) {
				}
			} catch (IOException e) {
				throw new ComponentException(1224, "Cannot read the message: " + ComponentException.describe(e));
			}
			// The skip loop stopped at that boundary and set ended; clearing ended lets the first
			// part be read.
			ended = false;
		}
	}

	/**
	 * The bytes up to the next delimiter that follows other bytes, without it (it is consumed);
	 * delimiters before those bytes (empty lines) stay at the start of the result. Empty at the
	 * end of the stream.
	 */
	byte[] readLine() {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		boolean content = false;
		try {
			while (true) {
				if (atDelimiter()) {
					// A delimiter met before any content, such as an empty line, is kept in the
					// result and reading goes on.
					pos += delimiter.length;
					if (content) {
						break;
					}
					line.write(delimiter, 0, delimiter.length);
				} else if (available(1)) {
					line.write(buffer[pos++]);
					content = true;
				} else {
					break;
				}
			}
		} catch (IOException e) {
			throw new ComponentException(1224, "Cannot read the message: " + ComponentException.describe(e));
		}
		return line.toByteArray();
	}

	@Override
	public int read() throws IOException {
		byte[] one = new byte[1];
		return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		started = true;
		int n = 0;
		while (!ended && n < len) {
			if (atDelimiter()) {
				pos += delimiter.length;
				ended = true;
			} else if (available(1)) {
				b[off + n++] = buffer[pos++];
			} else {
				break;
			}
		}
		// Returns -1 once the section has ended or the stream is exhausted, but 0 for a request of
		// no bytes.
		return n == 0 && len > 0 ? -1 : n;
	}

	private boolean atDelimiter() throws IOException {
		started = true;
		// An empty delimiter never matches, so reading then runs to the end of the stream.
		if (delimiter.length == 0 || !available(delimiter.length)) {
			return false;
		}
		for (int i = 0; i < delimiter.length; i++) {
			if (buffer[pos + i] != delimiter[i]) {
				return false;
			}
		}
		return true;
	}

	/** Whether count bytes are in the buffer, reading more as needed; false at the end of the stream. */
	private boolean available(int count) throws IOException {
		while (end - pos < count) {
			// Moves the unread bytes to the front before reading more, and grows the buffer when
			// count does not fit after them.
			if (pos > 0) {
				System.arraycopy(buffer, pos, buffer, 0, end - pos);
				end -= pos;
				pos = 0;
			}
			if (end + count > buffer.length) {
				buffer = java.util.Arrays.copyOf(buffer, end + count);
			}
			int n = in.read(buffer, end, buffer.length - end);
			if (n < 0) {
				return false;
			}
			end += n;
		}
		return true;
	}
}
