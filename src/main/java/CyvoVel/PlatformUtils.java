package CyvoVel;

/**
 * Static text and platform helpers of the driver.
 */
public class PlatformUtils {

  /** The operating system name as the JVM reports it. */
  public static String getOsName() {
    return System.getProperty("os.name", "");
  }

  /** Whether {@code text} contains {@code needle}; a null text contains nothing. */
  public static boolean contains(String needle, String text) {
    return text != null && needle != null && text.contains(needle);
  }

  /** The text in Unicode normalization form C, so equal text compares equal. */
  public static String normalizeText(String text) {
    return java.text.Normalizer.normalize(text, java.text.Normalizer.Form.NFC);
  }

  /** The bytes decoded as text in the named character encoding. */
  public static String decodeBytes(byte[] data, String encoding) {
    return new String(data, java.nio.charset.Charset.forName(encoding));
  }

  /** A system property, or {@code def} when it is not set. */
  public static String getSystemProperty(String name, String def) {
    return System.getProperty(name, def);
  }

  /** Whether the two texts are equal ignoring case; two nulls are equal. */
  public static boolean equalsIgnoreCase(String a, String b) {
    return a == null ? b == null : a.equalsIgnoreCase(b);
  }

  public static boolean isNullOrEmpty(String s) {
    return s == null || s.length() == 0;
  }

  /** The text in lower case, or null for null. */
  public static String toLowerCase(String s) {
    return s == null ? null : s.toLowerCase();
  }

  /** The text read as true or false ignoring case; {@code def} for null or any other text. */
  public static boolean toBoolean(String text, boolean def) {
    if (text == null) {
      return def;
    }
    String t = text.trim();
    return t.equalsIgnoreCase("true") ? true : t.equalsIgnoreCase("false") ? false : def;
  }

  /** The line separator of the platform. */
  public static final String NEW_LINE = System.lineSeparator();

  /**
   * The name a script formatter is called by: its class name without the ending Function,
   * Formatter or AttributeFormatter, in lower case (MailtoFunction: mailto).
   */
  public static String getFormatterName(Object formatter) {
    return formatter.getClass().getSimpleName().replaceFirst("(Attribute)?(Formatter|Function)$", "").toLowerCase();
  }

  /** The whole number in the text, or def when there is none. */
  public static int toInt(String text, int def) {
    try {
      return text == null ? def : Integer.parseInt(text.trim());
    } catch (NumberFormatException e) {
      return def;
    }
  }

  /** The number in the text, or def when there is none. */
  public static double toDouble(String text, double def) {
    try {
      return text == null ? def : Double.parseDouble(text.trim());
    } catch (NumberFormatException e) {
      return def;
    }
  }

  /** The number in plain form without trailing zeros: 3.14, 2, 0.5. */
  public static String formatDouble(double value) {
    if (Double.isNaN(value) || Double.isInfinite(value)) {
      return String.valueOf(value);
    }
    return value == 0 ? "0" : java.math.BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
  }

  /** Whether len characters of a from aStart equal those of b from bStart, case counting. */
  public static boolean regionMatches(String a, int aStart, String b, int bStart, int len) {
    return a.regionMatches(aStart, b, bStart, len);
  }

  public static boolean isAbsolute(String path) {
    return new java.io.File(path).isAbsolute();
  }

  /** The path taken from the base directory, or the path itself when it is absolute or there is no base. */
  public static String resolve(String base, String path) {
    return base == null || isAbsolute(path) ? path : new java.io.File(base, path).getPath();
  }

  /** Whether a file or directory is there. */
  public static boolean exists(String path) {
    return path != null && new java.io.File(path).exists();
  }
}
