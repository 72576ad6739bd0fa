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
    // The needle comes first; a null needle or text gives false.
    return text != null && needle != null && text.contains(needle);
  }

  /** A system property, or {@code def} when it is not set. */
  public static String getSystemProperty(String name, String def) {
    return System.getProperty(name, def);
  }

  /** The text in Unicode normalization form C, so equal text compares equal. */
  public static String normalizeText(String text) {
    // A letter followed by a combining mark becomes the single composed character, so two
    // spellings of "é" compare equal.
    return java.text.Normalizer.normalize(text, java.text.Normalizer.Form.NFC);
  }

  /** The bytes decoded as text in the named character encoding. */
  public static String decodeBytes(byte[] data, String encoding) {
    // An unknown or malformed encoding name makes Charset.forName throw.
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

  /** Equal as written; two nulls are equal. */
  public static boolean isEqual(String a, String b) {
    return a == null ? b == null : a.equals(b);
  }

  public static boolean startsWith(String s, String prefix, boolean ignoreCase) {
    // A prefix longer than s gives false, since the region runs past its end.
    return s != null && prefix != null && s.regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
  }

  public static boolean endsWith(String s, String suffix, boolean ignoreCase) {
    // The length check keeps the start offset of the compared region from going negative.
    return s != null && suffix != null && s.length() >= suffix.length()
        && s.regionMatches(ignoreCase, s.length() - suffix.length(), suffix, 0, suffix.length());
  }

  /** Every occurrence of from replaced by to, taken literally; a null text stays null. */
  public static String replace(String s, String from, String to) {
    // from and to must not be null; String.replace throws for them.
    return s == null ? null : s.replace(from, to);
  }

  /** The text without leading and trailing white space; null stays null. */
  public static String trim(String s) {
    return s == null ? null : s.trim();
  }

  /** s, or def when s is null. */
  public static String ifNull(String s, String def) {
    return s == null ? def : s;
  }

  /** s, or def when s is null or empty. */
  public static String defaultIfEmpty(String s, String def) {
    return isNullOrEmpty(s) ? def : s;
  }

  /** The number in s, or def when s is empty or not a whole number. */
  public static Integer parseInt(String s, int def) {
    try {
      // RuntimeException covers a null s as well as bad text: " 42 " gives 42, while null and
      // "4.2" give def.
      return Integer.valueOf(s.trim());
    } catch (RuntimeException e) {
      return def;
    }
  }

  /** true/false (also yes/no, on/off, 1/0) ignoring case, or def for anything else. */
  public static Boolean parseBoolean(String s, boolean def) {
    // Null reads as "", which matches nothing and gives def.
    String v = s == null ? "" : s.trim().toLowerCase();
    if (v.equals("true") || v.equals("yes") || v.equals("on") || v.equals("1")) {
      return Boolean.TRUE;
    }
    if (v.equals("false") || v.equals("no") || v.equals("off") || v.equals("0")) {
      return Boolean.FALSE;
    }
    return def;
  }

  /** The parts of s between the separator, as StringUtil.split gives them. */
  public static String[] split(String s, String separator) {
    return StringUtil.split(s, separator);
  }

  /** As split, each part trimmed when trim is set. */
  public static String[] split(String s, boolean trim, String separator) {
    String[] parts = split(s, separator);
    // trim is part of the loop test, so without it the parts are returned untouched.
    for (int i = 0; trim && i < parts.length; i++) {
      parts[i] = parts[i].trim();
    }
    return parts;
  }

  /** The trimmed, non-empty parts of s between the separator. */
  public static String[] tokenize(String s, String separator) {
    java.util.List<String> tokens = new java.util.ArrayList<String>();
    for (String part : split(s, true, separator)) {
      if (part.length() > 0) {
        tokens.add(part);
      }
    }
    return tokens.toArray(new String[0]);
  }

  /** The pattern with {0}, {1}, ... replaced by the arguments. */
  public static String format(String pattern, String[] args) {
    String s = pattern;
    for (int i = 0; i < args.length; i++) {
      // Placeholders are replaced in turn, so an argument containing "{1}" is itself replaced by
      // the next argument. A null argument writes "null", and placeholders beyond the arguments
      // stay as written.
      s = s.replace("{" + i + "}", String.valueOf(args[i]));
    }
    return s;
  }

  /** Base64 of the UTF-8 bytes of s. */
  public static String base64Encode(String s) {
    return java.util.Base64.getEncoder().encodeToString(s.getBytes(java.nio.charset.StandardCharsets.UTF_8));
  }

  /** A column name as compared: without surrounding [] or "" quotes, lower case. */
  public static String normalizeName(String name) {
    String n = name.trim();
    // A pair is stripped only when both ends match and the name is longer than one character:
    // "[Name]" and "\"Name\"" give "name", "[Name\"" stays quoted, and a lone "[" is kept.
    if (n.length() > 1 && ((n.startsWith("[") && n.endsWith("]")) || (n.startsWith("\"") && n.endsWith("\"")))) {
      n = n.substring(1, n.length() - 1);
    }
    return n.toLowerCase();
  }

  /** The name with every character other than a letter, a digit or '_' turned into '_' (UseSimpleNames). */
  public static String toSimpleName(String name) {
    StringBuilder sb = new StringBuilder(name.length());
    for (int i = 0; i < name.length(); i++) {
      char c = name.charAt(i);
      // isLetterOrDigit accepts letters outside ASCII, so "Straße-1" gives "Straße_1".
      sb.append(Character.isLetterOrDigit(c) || c == '_' ? c : '_');
    }
    return sb.toString();
  }

  /** JSON text with every character outside ASCII written as a \\uXXXX escape. */
  public static String formatOutput(String json) {
    StringBuilder sb = new StringBuilder(json.length());
    for (int i = 0; i < json.length(); i++) {
      char c = json.charAt(i);
      if (c < 128) {
        sb.append(c);
      } else {
        sb.append(String.format("\\u%04x", (int) c));
      }
    }
    return sb.toString();
  }

  /** Copies every value of from into to; names to already has are kept unless overwrite is set. */
  public static void copyParameters(ParameterRecord from, ParameterRecord to, boolean overwrite) {
    java.util.HashMap<String, Integer> names = from.getIndexMap();
    java.util.Vector values = from.getValues();
    for (java.util.Map.Entry<String, Integer> name : names.entrySet()) {
      // A name already in to has a value, so it is kept unless overwrite is set.
      if (overwrite || to.get(name.getKey()) == null) {
        Object value = values.get(name.getValue());
        // The old values go first, so a list replaces them rather than adding to them.
        to.remove(name.getKey());
        if (value instanceof java.util.List) {
          for (Object v : (java.util.List) value) {
            to.add(name.getKey(), (String) v);
          }
        } else {
          to.set(name.getKey(), (String) value);
        }
      }
    }
  }

  /** The keys of the map, as an Enumeration. */
  public static <K> java.util.Enumeration<K> keys(java.util.Map<K, ?> map) {
    return java.util.Collections.enumeration(map.keySet());
  }

  /** The line separator of the platform. */
  public static final String NEW_LINE = System.lineSeparator();

  /**
   * The name a script formatter is called by: its class name without the ending Function,
   * Formatter or AttributeFormatter, in lower case (MailtoFunction: mailto).
   */
  public static String getFormatterName(Object formatter) {
    // Only one ending is removed, at the very end: DateAttributeFormatter gives "date", and
    // MailtoFunction gives "mailto".
    return formatter.getClass().getSimpleName().replaceFirst("(Attribute)?(Formatter|Function)$", "").toLowerCase();
  }

  /** The number in the text, or def when there is none. */
  public static double toDouble(String text, double def) {
    try {
      // parseDouble also takes forms such as "1e3", "NaN" and "Infinity".
      return text == null ? def : Double.parseDouble(text.trim());
    } catch (NumberFormatException e) {
      return def;
    }
  }

  /** The number in plain form without trailing zeros: 3.14, 2, 0.5. */
  public static String formatDouble(double value) {
    // NaN and the infinities have no BigDecimal form, so they are written as "NaN" and "Infinity".
    if (Double.isNaN(value) || Double.isInfinite(value)) {
      return String.valueOf(value);
    }
    // Zero, -0.0 included, is written "0" directly. toPlainString avoids exponent form: 2.50 gives
    // "2.5", and 1e20 gives "100000000000000000000".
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
    // Only a null base counts as no base; whether the path is absolute follows the platform's File
    // rules.
    return base == null || isAbsolute(path) ? path : new java.io.File(base, path).getPath();
  }

  /** Whether a file or directory is there. */
  public static boolean exists(String path) {
    // A null path gives false rather than throwing.
    return path != null && new java.io.File(path).exists();
  }
}
