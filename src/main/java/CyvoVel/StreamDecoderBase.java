package CyvoVel;

/**
 * The base of decoders that take their input in pieces of the size they ask for. A decoder asks for
 * the next n bytes with require(n); once they have come in, process() gets them and asks for the next
 * piece, or asks nothing to get another piece of the same size. require(0) ends the decoding.
 */
abstract class StreamDecoderBase {

  private byte[] piece = new byte[0];
  private int have;
  private int needed;

  protected void require(int count) {
    // The array only grows. A smaller request reuses the larger one, so process must read only cnt
    // bytes of it.
    if (piece.length < count) {
      piece = new byte[count];
    }
    needed = count;
    have = 0;
  }

  public abstract void process(byte[] buf, int ofs, int cnt);

  /** Feeds len bytes at off; returns how many were used: all of them, or fewer when the decoding ended. */
  public int decode(byte[] buf, int off, int len) {
    int used = 0;
    // needed 0, at the start or after require(0), stops the loop and leaves the rest of the input
    // unused.
    while (needed > 0 && used < len) {
      int n = Math.min(needed - have, len - used);
      System.arraycopy(buf, off + used, piece, have, n);
      have += n;
      used += n;
      if (have == needed) {
        // have is reset before process, so a require() made inside it starts the next piece
        // cleanly.
        have = 0;
        process(piece, 0, needed);
      }
    }
    return used;
  }
}
