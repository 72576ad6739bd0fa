/*
 * Forwards single-byte and array reads unchanged to the wrapped TempFileBuffer, so counts and
 * end-of-stream follow that buffer.
 */
package CyvoVel;

import java.io.IOException;
import java.io.InputStream;

/**
 * Exposes a TempFileBuffer as an InputStream.
 */
class DelegatingInputStream extends InputStream{

	private TempFileBuffer source = null;

	DelegatingInputStream(TempFileBuffer tfb){
		this.source = tfb;
	}

	public int read() throws IOException{
		return source.readByte();
	}

	public int read(byte[] b, int offset, int length) {
		return source.read(b, offset, length);
	}
}
