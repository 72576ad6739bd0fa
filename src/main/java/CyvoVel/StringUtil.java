package CyvoVel;

/**
 * Static string and byte helpers of the component library.
 */
public class StringUtil {

  /** length bytes of source from offset. */
  public static byte[] subArray(byte[] source, int offset, int length) {
    // If offset + length passes the array end, the result is padded with zeros. An offset past the
    // end throws.
    return java.util.Arrays.copyOfRange(source, offset, offset + length);
  }

  public static boolean bytesEqual(byte[] a, byte[] b) {
    // Two nulls are equal; arrays are compared by content, not identity.
    return java.util.Arrays.equals(a, b);
  }

  /** Upper-case hex, two digits a byte. */
  public static String toHex(byte[] data) {
    // Example: bytes 0x0a, 0xff give "0AFF".
    return java.util.HexFormat.of().withUpperCase().formatHex(data);
  }

  /** Writes value into len bytes of dst at off, least significant byte first; bytes past the eighth are 0. */
  public static void toBytes(long value, byte[] dst, int off, int len) {
    for (int i = 0; i < len; i++) {
      // Java takes a long's shift count modulo 64, so bytes past the eighth are written as 0
      // explicitly rather than shifted.
      dst[off + i] = i < 8 ? (byte) (value >>> (8 * i)) : 0;
    }
  }

  /**
   * Splits the text at each occurrence of the separator (taken literally). Empty parts are kept;
   * an empty or null text gives no parts.
   */
  public static String[] split(String text, String separator) {
    // An empty text gives no parts rather than one empty part. "a,,b" split at "," gives "a", "",
    // "b".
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
    // The part after the last separator is always added, so "a," gives "a" and "".
    parts.add(text.substring(from));
    return parts.toArray(new String[0]);
  }

  /** The characters from index from up to (not including) to, with both kept within the text. */
  public static String substring(String text, int from, int to) {
    // Indexes out of range are clamped rather than throwing. substring("abc", 1, 10) gives "bc",
    // and a to below from gives "".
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

  /** The text without white space at either end; null gives "". */
  public static String normalize(String text) {
    return text == null ? "" : text.trim();
  }

  /** Whether every character of the text is 7-bit ASCII. */
  public static boolean isAscii(String text) {
    // This checks UTF-16 units, so each half of a surrogate pair fails. Empty text gives true.
    return text.chars().allMatch(c -> c < 128);
  }

  /** A host name in its ASCII (IDNA, "xn--") form. */
  public static String toAscii(String name) {
    // Throws IllegalArgumentException for a name that cannot be converted.
    return java.net.IDN.toASCII(name);
  }

  /** @throws NumberFormatException when the text (white space trimmed) is not a decimal int */
  public static int parseInt(String text) {
    return Integer.parseInt(text.trim());
  }

  /** @throws NumberFormatException when the text (white space trimmed) is not a decimal long */
  public static long parseLong(String text) {
    return Long.parseLong(text.trim());
  }

  /**
   * Splits the text at each occurrence of the separator; trim takes white space off each part,
   * keepEmpty keeps the parts that are (then) empty.
   */
  public static String[] split(String text, String separator, boolean trim, boolean keepEmpty) {
    java.util.ArrayList<String> parts = new java.util.ArrayList<String>();
    for (String part : split(text, separator)) {
      if (trim) part = part.trim();
      // Trimming comes before the empty test, so "a, ,b" with trim and without keepEmpty gives
      // "a", "b".
      if (keepEmpty || part.length() > 0) parts.add(part);
    }
    return parts.toArray(new String[0]);
  }

  /** The text without any of the given characters at either end. */
  public static String trimChars(String text, char[] chars) {
    // Each character is matched on its own, not as a sequence.
    String set = new String(chars);
    int from = 0;
    int to = text.length();
    while (from < to && set.indexOf(text.charAt(from)) >= 0) from++;
    while (to > from && set.indexOf(text.charAt(to - 1)) >= 0) to--;
    return text.substring(from, to);
  }

  /** A value as text: bytes decoded as UTF-8, null as "". */
  public static String asString(Object value) {
    if (value == null) return "";
    // A byte[] is decoded because its toString would show only the array type and hash.
    if (value instanceof byte[]) return new String((byte[]) value, java.nio.charset.StandardCharsets.UTF_8);
    return value.toString();
  }

  // ---- SSH transport and server ----

  /** True when the list holds the name (exact match). */
  public static boolean contains(String[] list, String name) {
    for (int i = 0; i < list.length; i++) {
      // Entries must not be null; a null name matches nothing.
      if (list[i].equals(name)) return true;
    }
    return false;
  }

  /** The 32-bit value big-endian in 4 bytes. */
  public static byte[] intToBytes(int value) {
    // Example: 0x01020304 gives 01 02 03 04.
    return new byte[] {(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
  }

  /** The 64-bit value big-endian in 8 bytes. */
  public static byte[] longToBytes(long value) {
    byte[] out = new byte[8];
    writeNumber(value, out, 0, 8);
    return out;
  }

  public static boolean isNullOrEmpty(String s) {
    return s == null || s.length() == 0;
  }

  /** The items joined with the separator between them. */
  public static String joinWith(String[] items, String separator) {
    return joinRange(separator, items, 0, items.length);
  }

  /** count items from start, joined with the separator; the range is cut to the array. */
  public static String joinRange(String separator, String[] items, int start, int count) {
    StringBuilder out = new StringBuilder();
    // The range stops at the array end, so a start past it gives "".
    for (int i = start; i < start + count && i < items.length; i++) {
      if (i > start) out.append(separator);
      out.append(items[i]);
    }
    return out.toString();
  }

  /** The big-endian 32-bit value at offset. */
  public static int readInt(byte[] data, int offset) {
    // Each byte is masked with 0xff so that values of 0x80 and above do not sign-extend into the
    // higher bits.
    return (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8
        | (data[offset + 3] & 0xff);
  }

  /** value rounded up to a multiple of unit: roundUp(29, 16) is 32. */
  public static int roundUp(int value, int unit) {
    // unit must be positive, and value + unit - 1 must fit in an int. roundUp(32, 16) stays 32.
    return (value + unit - 1) / unit * unit;
  }

  /** Writes the low length bytes of value big-endian at offset. */
  public static void writeNumber(long value, byte[] out, int offset, int length) {
    // Fills from the last byte backwards, shifting 8 bits a step; bytes of value above length are
    // dropped. 0x1234 in 3 bytes gives 00 12 34.
    for (int i = length - 1; i >= 0; i--, value >>>= 8) {
      out[offset + i] = (byte) value;
    }
  }

  /** The low width bytes of value as hex digits, upper or lower case. */
  public static String toHex(byte value, int width, boolean upperCase) {
    // Only the byte's value is formatted, so a width above 1 only adds leading zeros: 0x0A, width
    // 2, upper case gives "000A".
    String hex = String.format("%0" + (width * 2) + "x", value & 0xff);
    return upperCase ? hex.toUpperCase() : hex;
  }

  /** Binary as config text: one char per byte (ISO-8859-1), so decodeBytes gives it back. */
  public static String encodeBytes(byte[] data) {
    // ISO-8859-1 maps each byte 0..255 to the char of the same code, so a round trip through
    // decodeBytes keeps every byte.
    return data == null ? "" : new String(data, java.nio.charset.StandardCharsets.ISO_8859_1);
  }

  public static byte[] decodeBytes(String text) {
    return text == null ? new byte[0] : text.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
  }

  public static String utf8(byte[] data) {
    // Invalid UTF-8 becomes replacement characters rather than an error.
    return new String(data, java.nio.charset.StandardCharsets.UTF_8);
  }

  /**
   * Base64 text between BEGIN and END lines of the label, lines of 64 characters. dashes is the
   * length of the dash runs: 4 gives the RFC 4716 form "---- BEGIN SSH2 PUBLIC KEY ----", 5 the
   * PEM form "-----BEGIN CERTIFICATE-----".
   */
  public static byte[] encodeKeyBlock(byte[] data, String label, int dashes) {
    String d = "-".repeat(dashes);
    String gap = dashes == 5 ? "" : " ";
    // The MIME encoder puts CRLF between 64-character lines but not after the last one, hence the
    // explicit CRLF before the END line.
    String body = java.util.Base64.getMimeEncoder(64, "\r\n".getBytes()).encodeToString(data);
    return toBytes(d + gap + "BEGIN " + label + gap + d + "\r\n" + body + "\r\n" + d + gap + "END " + label + gap + d + "\r\n");
  }

  /** Hex digits, two a byte, to bytes: "0a1B" gives 0x0A, 0x1B. */
  public static byte[] fromHex(String hex) {
    // Either case is accepted. An odd length or a non-hex character throws
    // IllegalArgumentException.
    return java.util.HexFormat.of().parseHex(hex);
  }

  /** Whether the text is null, empty or white space only. */
  public static boolean isBlank(String text) {
    return text == null || text.trim().length() == 0;
  }

  /** The character's code in hex, without leading zeros. */
  public static String toHex(char c) {
    // Lower case: '\n' gives "a".
    return Integer.toHexString(c);
  }

  // ---- Box client ----

  public static String base64Encode(byte[] data) {
    // One line with no breaks, unlike toBase64 with lineBreaks.
    return java.util.Base64.getEncoder().encodeToString(data);
  }

  // ---- XML security ----

  /** The bytes of base64 text; line breaks and other white space are skipped. */
  public static byte[] decodeBase64(String text) {
    // White space is removed first because the basic decoder rejects any character outside the
    // base64 alphabet.
    return java.util.Base64.getDecoder().decode(text.replaceAll("\\s", ""));
  }

  /** The base64 form of the bytes as ASCII bytes, in lines of 76 ended by CRLF when lineBreaks is set. */
  public static byte[] toBase64(byte[] data, boolean lineBreaks) {
    // The MIME encoder adds no CRLF after the last line.
    return (lineBreaks ? java.util.Base64.getMimeEncoder() : java.util.Base64.getEncoder()).encode(data);
  }

  /** The base64 ASCII bytes as text on one line (line breaks and other white space taken out). */
  public static String normalizeBase64(byte[] base64) {
    return new String(base64, java.nio.charset.StandardCharsets.US_ASCII).replaceAll("\\s", "");
  }

  /** A new unique id (a random UUID). */
  public static String newId() {
    return java.util.UUID.randomUUID().toString();
  }

  // ---- WS-Security ----

  /** The text in the named character encoding. */
  public static byte[] encodeText(String text, String encoding) {
    // An unknown or malformed encoding name throws an IllegalArgumentException.
    return text.getBytes(java.nio.charset.Charset.forName(encoding));
  }
}
