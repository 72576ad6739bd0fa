package CyvoVel;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

/**
 * Reads gzip data (RFC 1952) as the data it holds. The constructor reads the gzip data whole and
 * its header through GzipHeaderReader; a bad header is an As4Exception (101). The raw deflate body
 * is read through DecodingInputStream (mode 0), and at its end the trailer's CRC-32 and size are
 * checked; bad compressed data or a trailer that does not match is an As4Exception (102).
 */
class GzipInputStream extends InputStream {

	private final byte[] data;
	private final DecodingInputStream body;
	private final CRC32 crc = new CRC32();
	private int size = 0;
	private boolean ended = false;
	private String fileName = "";

	GzipInputStream(InputStream in) throws IOException {
		// The whole input is held in memory, so the trailer can be found by its position once the
		// deflate data ends.
		data = in.readAllBytes();
		// header is the offset where the deflate body starts.
		int header = new GzipHeaderReader().decode(data, 0, data.length);
		// ID1 0x1f, ID2 0x8b and method 8 (deflate); 10 bytes is the smallest header.
		if (data.length < 10 || data[0] != 0x1f || data[1] != (byte) 0x8b || data[2] != 8)
			throw new As4Exception(101, "Bad gzip header");
		body = new DecodingInputStream(new ByteArrayInputStream(data, header, data.length - header), 0);
	}

	/** The name of the data, for error messages; "" for none. */
	void setFileName(String fileName) {
		this.fileName = fileName == null ? "" : fileName;
	}

	@Override
	public int read() throws IOException {
		byte[] one = new byte[1];
		// & 255 gives 0 to 255, so a 0xff byte is not taken for the end (-1).
		return read(one, 0, 1) < 0 ? -1 : one[0] & 255;
	}

	@Override
	public int read(byte[] buf, int off, int len) {
		if (ended)
			return -1;
		String error;
		try {
			int n = body.read(buf, off, len);
			if (n >= 0) {
				// The CRC and size cover the decompressed bytes, which is what the trailer
				// describes.
				crc.update(buf, off, n);
				size += n;
				return n;
			}
			// the 8-byte trailer follows the deflate data and ends the gzip data
			ended = true;
			// Exactly 8 bytes must remain after the deflate data. With 100 bytes of data, at is
			// 92: the CRC is at 92 to 95 and the size at 96 to 99.
			int rest = (int) body.bytesAvailable();
			int at = data.length - rest;
			// The trailer size is the length mod 2^32. The int size wraps the same way, and the
			// CRC is compared as the same 32 bits.
			if (rest == 8 && value(at) == (int) crc.getValue() && value(at + 4) == size)
				return -1;
			error = "the trailer does not match the data";
		} catch (IOException e) {
			error = As4Exception.describe(e);
		}
		throw new As4Exception(102, "Bad gzip data" + (fileName.length() > 0 ? " in " + fileName : "") + ": " + error);
	}

	/** The 32-bit value at off, least significant byte first. */
	private int value(int off) {
		// The bytes 01 02 00 00 give 0x0201 = 513.
		return (data[off] & 255) | (data[off + 1] & 255) << 8 | (data[off + 2] & 255) << 16 | (data[off + 3] & 255) << 24;
	}
}
