package CyvoVel;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;

/**
 * Writes gzip data (RFC 1952): the 10-byte header, the data as raw deflate through the block
 * encoder, then the CRC-32 and size of the data.
 */
class GzipOutputStream extends ProcessingOutputStream {

	private final CRC32 crc = new CRC32();
	private int size = 0;

	GzipOutputStream(OutputStream out) {
		super(out);
	}

	@Override
	public void write(byte[] array, int offset, int length) throws IOException {
		// The CRC and size are taken over the uncompressed input passed to write.
		super.write(array, offset, length);
		crc.update(array, offset, length);
		// The int wraps mod 2^32, which is the size the trailer holds.
		size += length;
	}

	/** Magic, deflate, no flags, no time, no extra flags, unknown system. */
	@Override
	protected void writeHeader() throws IOException {
		sink.write(new byte[] {0x1f, (byte) 0x8b, 8, 0, 0, 0, 0, 0, 0, (byte) 255}, 0, 10);
	}

	@Override
	protected void writeTrailer() throws IOException {
		// CRC first, then size, in the order the trailer requires.
		writeValue((int) crc.getValue());
		writeValue(size);
	}
}
