package CyvoVel;

import java.io.IOException;
import java.util.zip.Deflater;

/**
 * Compresses what is written to it into deflate data and writes that to a sink: mode 0 raw deflate
 * (RFC 1951), any other mode the zlib format (RFC 1950), as DecodingInputStream's modes read them.
 * flush() makes all data written so far decodable (a sync flush); finish() ends the compressed data.
 */
class BlockEncoder {

  private final ByteSink sink;
  private final byte[] buffer = new byte[8192];
  /**
   * nowrap true gives raw deflate with no zlib header or checksum, which is mode 0; setMode
   * replaces this deflater.
   */
  private Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);

  BlockEncoder(ByteSink sink) {
    this.sink = sink;
  }

  /** Chooses the format; to be set before anything is written. */
  void setMode(int mode) {
    // Frees the native memory of the deflater being replaced.
    deflater.end();
    deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, mode == 0);
  }

  void write(byte[] b, int off, int len) throws IOException {
    deflater.setInput(b, off, len);
    // needsInput turns true once all the input given to setInput is consumed, so output comes out
    // in buffer-sized pieces until then.
    while (!deflater.needsInput()) {
      sink.write(buffer, 0, deflater.deflate(buffer, 0, buffer.length, Deflater.NO_FLUSH));
    }
  }

  void flush() throws IOException {
    int n;
    do {
      // A completely filled buffer may mean more flushed output is waiting, so deflate runs again
      // until it returns less than a buffer.
      n = deflater.deflate(buffer, 0, buffer.length, Deflater.SYNC_FLUSH);
      sink.write(buffer, 0, n);
    } while (n == buffer.length);
  }

  void finish() throws IOException {
    deflater.finish();
    while (!deflater.finished()) {
      sink.write(buffer, 0, deflater.deflate(buffer));
    }
    // After end() the deflater cannot be used, so nothing can be written after finish().
    deflater.end();
  }

  /** Writes a 32-bit value as it is, least significant byte first, after the compressed data (a trailer). */
  void writeValue(int value) throws IOException {
    sink.write(new byte[] {(byte) value, (byte) (value >>> 8), (byte) (value >>> 16), (byte) (value >>> 24)}, 0, 4);
  }
}
