package CyvoVel;

/**
 * Raw inflate for SSH zlib compression over java.util.zip; the caller strips the two zlib header
 * bytes of the stream.
 */
class Inflater {

  /**
   * true means raw deflate: no zlib header or checksum is expected, hence the caller strips the
   * header.
   */
  private final java.util.zip.Inflater inflater = new java.util.zip.Inflater(true);
  private boolean outputFull = false;

  void setInput(byte[] data, int offset, int length) {
    inflater.setInput(data, offset, length);
  }

  int inflate(byte[] out, int offset, int length) throws java.util.zip.DataFormatException {
    int written = inflater.inflate(out, offset, length);
    // A full output buffer may leave inflated data pending even when no input remains.
    outputFull = written == length;
    return written;
  }

  /** Input bytes not inflated yet; 1 while a full output buffer may leave more to come. */
  int getAvailable() {
    // Example: remaining 0 after filling a 512-byte buffer exactly gives 1, so the caller inflates
    // again.
    return Math.max(inflater.getRemaining(), outputFull ? 1 : 0);
  }
}
