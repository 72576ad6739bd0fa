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

  /**
   * Splits the text at each occurrence of the separator (taken literally). Empty parts are kept;
   * an empty or null text gives no parts.
   */
  public static String[] split(String text, String separator) {
    if (text == null || text.length() == 0) {
      return new String[0];
    }
    java.util.ArrayList<String> parts = new java.util.ArrayList<String>();
    int from = 0;
    int at;
    while ((at = text.indexOf(separator, from)) >= 0) {
      parts.add(text.substring(from, at));
      from = at + separator.length();
    }
    parts.add(text.substring(from));
    return parts.toArray(new String[0]);
  }

  /** The characters from index from up to (not including) to, with both kept within the text. */
  public static String substring(String text, int from, int to) {
    from = Math.max(0, Math.min(from, text.length()));
    to = Math.max(from, Math.min(to, text.length()));
    return text.substring(from, to);
  }

  /** The characters from index from to the end, or "" past the end. */
  public static String substringFrom(String text, int from) {
    return substring(text, from, text.length());
  }

  /** The text as UTF-8 bytes. */
  public static byte[] toBytes(String text) {
    return text.getBytes(java.nio.charset.StandardCharsets.UTF_8);
  }

  // ---- Box client (issue 22) ----

  public static byte[] decodeBytes(String text) {
    return text == null ? new byte[0] : text.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
  }

  public static String base64Encode(byte[] data) {
    return java.util.Base64.getEncoder().encodeToString(data);
  }
}
