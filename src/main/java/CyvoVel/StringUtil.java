package CyvoVel;

/**
 * Static string and byte helpers of the component library.
 */
public class StringUtil {

  /** length bytes of source from offset. */
  public static byte[] subArray(byte[] source, int offset, int length) {
    return java.util.Arrays.copyOfRange(source, offset, offset + length);
  }

  public static boolean bytesEqual(byte[] a, byte[] b) {
    return java.util.Arrays.equals(a, b);
  }

  /** Upper-case hex, two digits a byte. */
  public static String toHex(byte[] data) {
    return java.util.HexFormat.of().withUpperCase().formatHex(data);
  }

  /** Writes value into len bytes of dst at off, least significant byte first; bytes past the eighth are 0. */
  public static void toBytes(long value, byte[] dst, int off, int len) {
    for (int i = 0; i < len; i++) {
      dst[off + i] = i < 8 ? (byte) (value >>> (8 * i)) : 0;
    }
  }
}
