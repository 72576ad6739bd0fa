package CyvoVel;

import java.util.Arrays;

/**
 * The Keccak sponge (FIPS 202): a 5x5 state of 64-bit lanes, state[x][y] being lane x + 5y with bytes
 * least significant first, and the Keccak-f[1600] permutation. Input is absorbed as soon as a whole
 * block of rateBytes is buffered, so squeeze() always finds less than a block in the buffer. The
 * subclass sets outputBits and rateBytes and pads and squeezes.
 */
abstract class KeccakSponge {

  private static final long[] ROUND_CONSTANTS = new long[24];
  private static final int[][] ROTATIONS = new int[5][5];

  static {
    int x = 1;
    int y = 0;
    for (int t = 0; t < 24; t++) {
      // Walks (x,y) to (y,2x+3y) from (1,0): t=0 gives ROTATIONS[1][0]=1, t=1 gives
      // ROTATIONS[0][2]=3. Lane [0][0] is never visited and keeps 0.
      ROTATIONS[x][y] = (t + 1) * (t + 2) / 2 % 64;
      int next = (2 * x + 3 * y) % 5;
      x = y;
      y = next;
    }
    int r = 1;
    for (int i = 0; i < 24; i++) {
      for (int j = 0; j < 7; j++) {
        // Bit j of round i goes to position 2^j-1, that is 0, 1, 3, 7, 15, 31 or 63.
        if ((r & 1) != 0) ROUND_CONSTANTS[i] |= 1L << ((1 << j) - 1);
        r = (r & 0x80) != 0 ? (r << 1) ^ 0x171 : r << 1;
      }
    }
  }

  protected int outputBits;
  protected int rateBytes;
  /**
   * 200 bytes is the whole 1600-bit state, so any rate fits.
   */
  protected byte[] buffer = new byte[200];
  protected int bufferLength;
  protected byte[] output;
  protected long[][] state = new long[5][5];

  /** Pads the buffered input, absorbs it and returns outputBits of output. */
  protected abstract byte[] squeeze();

  public void update(byte[] data, int off, int len) {
    while (len > 0) {
      // A full block is absorbed at once, so the buffer never holds a whole block between calls;
      // len 0 does nothing.
      int n = Math.min(len, rateBytes - bufferLength);
      System.arraycopy(data, off, buffer, bufferLength, n);
      bufferLength += n;
      off += n;
      len -= n;
      if (bufferLength == rateBytes) {
        absorbBlock(buffer, rateBytes);
        bufferLength = 0;
      }
    }
  }

  /** Returns the output for the message and starts a new one. */
  public byte[] digest() {
    byte[] result = squeeze();
    // Reset clears the state and the buffer but keeps outputBits and rateBytes.
    reset();
    return result;
  }

  public void reset() {
    for (long[] column : state) Arrays.fill(column, 0L);
    Arrays.fill(buffer, (byte) 0);
    bufferLength = 0;
  }

  /** XORs len bytes (a multiple of 8) of data into the lanes from lane 0 on, then permutes. */
  protected void absorbBlock(byte[] data, int len) {
    for (int i = 0; i < len / 8; i++) {
      long lane = 0;
      // Byte i*8 becomes the least significant byte of the lane.
      for (int b = 7; b >= 0; b--) lane = lane << 8 | (data[i * 8 + b] & 0xFF);
      // Lane i is state[i % 5][i / 5]; e.g. a rate of 136 bytes gives 17 lanes, the last at
      // [1][3].
      state[i % 5][i / 5] ^= lane;
    }
    permute();
  }

  private void permute() {
    long[] c = new long[5];
    long[][] b = new long[5][5];
    for (int round = 0; round < 24; round++) {
      for (int x = 0; x < 5; x++) {
        c[x] = state[x][0] ^ state[x][1] ^ state[x][2] ^ state[x][3] ^ state[x][4];
      }
      for (int x = 0; x < 5; x++) {
        // Theta: each lane takes the parities of the columns on either side, the right one rotated
        // by 1.
        long d = c[(x + 4) % 5] ^ Long.rotateLeft(c[(x + 1) % 5], 1);
        for (int y = 0; y < 5; y++) state[x][y] ^= d;
      }
      for (int x = 0; x < 5; x++) {
        for (int y = 0; y < 5; y++) {
          // Rho and pi together, written into b so no lane is overwritten before it is read.
          b[y][(2 * x + 3 * y) % 5] = Long.rotateLeft(state[x][y], ROTATIONS[x][y]);
        }
      }
      for (int x = 0; x < 5; x++) {
        for (int y = 0; y < 5; y++) {
          // Chi reads only b, so state can be rewritten in place.
          state[x][y] = b[x][y] ^ (~b[(x + 1) % 5][y] & b[(x + 2) % 5][y]);
        }
      }
      // Iota touches only lane [0][0].
      state[0][0] ^= ROUND_CONSTANTS[round];
    }
  }
}
