/*
 * Output stream that pushes written bytes through a BlockEncoder into a sink over the given
 * stream, framing them with writeHeader and writeTrailer, which are empty here and can be
 * overridden. The header goes out before the first bytes, or at close if none were written. close
 * finishes the encoder, writes the trailer, then flushes and closes the sink.
 */
package CyvoVel;

import java.io.IOException;
import java.io.OutputStream;

class ProcessingOutputStream extends OutputStream
{
	protected BlockEncoder encoder = null;
    protected ByteSink sink = null;

	protected boolean started = false;
	boolean closed = true;

	/**
	 * Leaves encoder and sink null, while write, flush and close use them, so a subclass using
	 * this constructor has to set both before writing.
	 */
	public ProcessingOutputStream() {
		super();

    sink = null;
    encoder = null;
		closed = false;
	}

	public ProcessingOutputStream(OutputStream out) {
		super();

    sink = new StreamByteSink(out, null);
    encoder = new BlockEncoder(sink);

		started = false;
		closed = false;
	}

  void setSyncEnabled(boolean enabled) {
    if (sink != null) sink.setSyncEnabled(enabled);
  }

	void setMode(int mode) {
    encoder.setMode(mode);
	}

	protected void writeHeader() throws IOException	{}

	protected void writeTrailer() throws IOException {}

	@Override
	public void write(int b) throws IOException {
		byte[] tmp = new byte[1];
		tmp[0] = (byte)b;
		this.write(tmp, 0, 1);
	}

	@Override
	public void write(byte[] array) throws IOException {
		this.write(array, 0, array.length);
	}

	@Override
	public void write(byte[] array, int offset, int length) throws IOException {
		if (closed)
			throw new IOException("Output stream was already closed.");

		if ((offset < 0) || (offset + length > array.length))
			throw new ArrayIndexOutOfBoundsException("Array index out of bounds.");

		if (!started) {
			this.writeHeader();
			started = true;
		}

		encoder.write(array, offset, length);
	}

	@Override
	public void close() throws IOException {
		if (closed)
			return;

		// emit the header even if nothing was written
		if (!started)
			this.writeHeader();

		// finish comes before writeTrailer so that all encoded data precedes the trailer; a second
		// close returns at once.
		encoder.finish();
		writeTrailer();

    sink.flush();
    sink.close();

		closed = true;
	}

	@Override
	public void flush() throws IOException {
		if (closed)
			throw new IOException("Output stream was already closed.");

    encoder.flush();
    sink.flush();
	}


	protected void writeValue(int data) throws IOException
	{
    encoder.writeValue(data);
	}
}
