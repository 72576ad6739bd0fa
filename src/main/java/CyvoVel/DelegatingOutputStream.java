package CyvoVel;

import java.io.OutputStream;

/**
 * Exposes a TempFileBuffer as an OutputStream.
 */
class DelegatingOutputStream extends OutputStream {

	private final TempFileBuffer target;

	DelegatingOutputStream(TempFileBuffer target) {
		this.target = target;
	}

	@Override
	public void write(int b) {
		// Single bytes go to writeByte; arrays go whole to write.
		target.writeByte(b);
	}

	@Override
	public void write(byte[] b, int off, int len) {
		target.write(b, off, len);
	}
}
