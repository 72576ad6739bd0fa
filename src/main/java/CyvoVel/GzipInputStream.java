package CyvoVel;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * Reads gzip data (RFC 1952) as the data it holds. A bad header fails the constructor
 * (ZipException); bad compressed data is an As4Exception (102).
 */
class GzipInputStream extends GZIPInputStream {

	private String fileName = "";

	GzipInputStream(InputStream in) throws IOException {
		super(in);
	}

	/** The name of the data, for error messages; "" for none. */
	void setFileName(String fileName) {
		this.fileName = fileName == null ? "" : fileName;
	}

	@Override
	public int read(byte[] buf, int off, int len) {
		try {
			return super.read(buf, off, len);
		} catch (IOException e) {
			throw new As4Exception(102, "Bad gzip data" + (fileName.length() > 0 ? " in " + fileName : "") + ": "
					+ As4Exception.describe(e));
		}
	}
}
