package CyvoVel;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;
import java.util.zip.ZipException;

/**
 * Reads deflate data (RFC 1951) from the stream it wraps and gives the inflated bytes; the end of the
 * compressed data is the end of this stream. resetDecoder starts on the compressed data that follows.
 */
class PrimaryDecoder extends InputStream {

  private final InputStream input;
  private final Inflater inflater;
  private final byte[] buffer = new byte[8192];
  private int bufferEnd;
  private boolean closeUnderlying;

  PrimaryDecoder(InputStream in) {
    // Raw deflate by default: no zlib header or trailer is expected.
    this(in, true);
  }

  /** raw: deflate data alone; otherwise wrapped in the zlib format (RFC 1950). */
  protected PrimaryDecoder(InputStream in, boolean raw) {
    this.input = in;
    this.inflater = new Inflater(raw);
  }

  @Override
  public int read() throws IOException {
    byte[] b = new byte[1];
    // Masking gives 0 to 255, so a data byte 0xFF is never mistaken for the end value -1.
    return read(b, 0, 1) == -1 ? -1 : b[0] & 0xFF;
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    if (len == 0) {
      return 0;
    }
    try {
      int n;
      // inflate gives 0 when it is finished, needs a dictionary or needs more input; the loop
      // feeds input until it yields bytes.
      while ((n = inflater.inflate(b, off, len)) == 0) {
        if (inflater.finished()) {
          return -1;
        }
        if (inflater.needsDictionary()) {
          throw new ZipException("The compressed data needs a preset dictionary.");
        }
        // bufferEnd marks how much of buffer holds input; resetDecoder finds the undecoded tail
        // from it.
        bufferEnd = input.read(buffer, 0, buffer.length);
        if (bufferEnd < 0) {
          throw new EOFException("Unexpected end of the compressed data.");
        }
        inflater.setInput(buffer, 0, bufferEnd);
      }
      return n;
    } catch (DataFormatException e) {
      throw new ZipException(e.getMessage());
    }
  }

  /** Starts decoding anew; input read past the end of the last compressed data is kept. */
  public void resetDecoder() throws IOException {
    int rest = inflater.getRemaining();
    inflater.reset();
    // The undecoded bytes are the last rest bytes filled: with bufferEnd 8192 and rest 100 they
    // start at 8092.
    inflater.setInput(buffer, bufferEnd - rest, rest);
  }

  /** The input bytes held but not decoded yet, and those the wrapped stream has ready. */
  public long bytesAvailable() throws IOException {
    return inflater.getRemaining() + input.available();
  }

  public void setCloseUnderlying(boolean closeUnderlying) {
    this.closeUnderlying = closeUnderlying;
  }

  @Override
  public void close() throws IOException {
    inflater.end();
    // closeUnderlying is false unless set, so the wrapped stream stays open by default.
    if (closeUnderlying) {
      input.close();
    }
  }
}
