package CyvoVel;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The content of a payload as it travels, gzip compressed or not: written once, then read back
 * from the start as often as rewind is called. It is kept in memory, or in a temporary file
 * under the temp path when one is given (TempFileBuffer).
 */
class CompressedStream {

	private final TempFileBuffer buffer;

	/**
	 * @param name the name of the data (a file name, or ""); the buffer does not need it.
	 */
	CompressedStream(String tempPath, String name) {
		// The name is not passed on. Only the temp path decides whether the data stays in memory
		// or goes to a file.
		buffer = new TempFileBuffer(tempPath);
	}

	OutputStream getOutputStream() {
		return buffer.openOutputStream();
	}

	/** Reads from where the last read stopped, or from the start after rewind. */
	InputStream getInputStream() {
		return buffer.openInputStream();
	}

	/** Lets the next read begin at the start of the data. */
	void rewind() {
		buffer.rewind();
	}
}
