package CyvoVel;

/**
 * A buffer of bytes written once and read back in order, with the count and CRC-32 of what was
 * written and a size that may be fixed in advance.
 */
interface DataBuffer {

	/** Reads up to len bytes; -1 at the end of the data. */
	int read(byte[] b, int off, int len);

	void write(byte[] b, int off, int len);

	/**
	 * The bytes written so far; compare getSize, which setSize can override.
	 */
	long getWrittenSize();

	/** The CRC-32 of the bytes written. */
	int getChecksum();

	/** The size set with setSize, else the bytes written. */
	long getSize();

	/**
	 * Fixes the size getSize reports ahead of the data.
	 */
	void setSize(long size);

	void flush();
}
