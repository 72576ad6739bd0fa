package CyvoVel;

/**
 * Packet-wise raw deflate for SSH zlib compression (RFC 4253 6.2) over java.util.zip: the caller
 * writes the two zlib header bytes itself; each deflate call compresses with a sync flush, so
 * every packet's data can be inflated as soon as it arrives.
 */
class Deflater {

  /**
   * Level 6 with nowrap true: raw deflate with no zlib header or trailer; the caller writes the
   * header bytes.
   */
  private final java.util.zip.Deflater deflater = new java.util.zip.Deflater(6, true);
  /** The last deflate filled its output: more may be waiting. */
  private boolean outputFull = false;

  /** Begins the data of a new packet. */
  void startPacket() {
    // Reset so needsInput answers only for this packet's data.
    outputFull = false;
  }

  void setInput(byte[] data, int offset, int length) {
    deflater.setInput(data, offset, length);
  }

  /** Nothing to do before an output call: the output range is given to it. */
  void prepareOutput() {
  }

  int deflate(byte[] out, int offset, int length) {
    // SYNC_FLUSH ends the output on a byte boundary, so the peer can inflate this packet without
    // waiting for more.
    int written = deflater.deflate(out, offset, length, java.util.zip.Deflater.SYNC_FLUSH);
    // A full output range may mean more is still pending; needsInput stays false until a call
    // leaves room.
    outputFull = written == length;
    return written;
  }

  /** True when all input is taken and flushed. */
  boolean needsInput() {
    return deflater.needsInput() && !outputFull;
  }

  /** What is left after the last deflate; the sync flush has already written it. */
  int flush(byte[] out, int offset, int length) {
    // Another sync-flushed deflate that drains whatever a full buffer held back.
    return deflate(out, offset, length);
  }
}
