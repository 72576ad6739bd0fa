package CyvoVel;

/**
 * Static string and byte helpers of the component library.
 */
public class StringUtil {

  /** Writes value into len bytes of dst at off, least significant byte first; bytes past the eighth are 0. */
  public static void toBytes(long value, byte[] dst, int off, int len) {
    for (int i = 0; i < len; i++) {
      dst[off + i] = i < 8 ? (byte) (value >>> (8 * i)) : 0;
    }
  }
}
