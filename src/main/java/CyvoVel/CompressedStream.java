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
	private final String name;

	/**
	 * @param name what the data is, for error messages; may be empty.
	 */
	CompressedStream(String tempPath, String name) {
		buffer = new TempFileBuffer(tempPath);
		this.name = name;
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

	/** The data written; the whole of it, also when it is kept in a file. */
	byte[] toByteArray() {
		try {
			rewind();
			byte[] data = getInputStream().readAllBytes();
			rewind();
			return data;
		} catch (java.io.IOException e) {
			throw new As4Exception(1224, "Cannot read the data " + name + ": " + As4Exception.describe(e));
		}
	}
}
