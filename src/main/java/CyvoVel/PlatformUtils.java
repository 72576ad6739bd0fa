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

  /** A system property, or {@code def} when it is not set. */
  public static String getSystemProperty(String name, String def) {
    return System.getProperty(name, def);
  }

  /** The text in Unicode normalization form C, so equal text compares equal. */
  public static String normalizeText(String text) {
    return java.text.Normalizer.normalize(text, java.text.Normalizer.Form.NFC);
  }

  /** The bytes decoded as text in the named character encoding. */
  public static String decodeBytes(byte[] data, String encoding) {
    return new String(data, java.nio.charset.Charset.forName(encoding));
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
}
