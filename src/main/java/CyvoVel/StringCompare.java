package CyvoVel;

/**
 * Static comparison and conversion helpers of the EDI code.
 */
public class StringCompare {

  /** Whether two texts are equal without regard to case; null equals only null. */
  public static boolean equalsIgnoreCase(String a, String b) {
    return a == null ? b == null : a.equalsIgnoreCase(b);
  }

  /** Whether two texts are equal; null equals only null. */
  public static boolean isEqual(String a, String b) {
    return a == null ? b == null : a.equals(b);
  }

  /** Whether the text is one or more digits and nothing else. */
  public static boolean isNumeric(String text) {
    if (StringUtil.isNullOrEmpty(text)) {
      return false;
    }
    for (int i = 0; i < text.length(); i++) {
      // Only the ASCII digits count, so a sign, a space or another script's digit makes it false.
      if (text.charAt(i) < '0' || text.charAt(i) > '9') {
        return false;
      }
    }
    return true;
  }

  /** Whether the text is a real date or time in the SimpleDateFormat pattern, read strictly. */
  public static boolean isValidDate(String text, String format) {
    java.text.SimpleDateFormat parser = new java.text.SimpleDateFormat(format);
    // Strict reading rejects impossible dates, such as February 30, that a lenient parser would
    // roll over.
    parser.setLenient(false);
    java.text.ParsePosition position = new java.text.ParsePosition(0);
    // The parse must use up the whole text, so characters after a valid date make it false.
    return parser.parse(text, position) != null && position.getIndex() == text.length();
  }

  /**
   * The number the text holds; 0 for null or empty text.
   * @throws NumberFormatException when the text is not a whole number.
   */
  public static int toInt(String text) {
    if (StringUtil.isNullOrEmpty(text)) {
      return 0;
    }
    // White space at the ends is allowed: "12 " gives 12. " " trims to "", which throws
    // NumberFormatException.
    return Integer.parseInt(text.trim());
  }

  /** The error for a segment that lacks a value it must have. */
  public static RuntimeException missingValue(String segment, String what) {
    // The error is returned, not thrown, so callers can write "throw missingValue(...)".
    return new ComponentException(1105, "Missing " + what + " in segment: " + segment);
  }

  /** An error with this message. */
  public static RuntimeException newError(String message) {
    return new ComponentException(1200, message);
  }

  /**
   * The set is case-sensitive: "True" is a keyword and "true" is not.
   */
  private static final java.util.Set<String> KEYWORDS = new java.util.HashSet<String>(java.util.Arrays.asList(
      "False", "None", "True", "and", "as", "assert", "break", "class", "continue", "def", "del", "elif", "else",
      "except", "finally", "for", "from", "global", "if", "import", "in", "is", "lambda", "nonlocal", "not", "or",
      "pass", "raise", "return", "try", "while", "with", "yield"));

  /** Whether the word is a keyword of Python, the language the records files are written in. */
  public static boolean isKeyword(String word) {
    return KEYWORDS.contains(word);
  }

  /**
   * The name made a valid XML element name: each character a name may not hold becomes '_', and
   * a name that may not begin with its first character gets a '_' before it. "" stays "".
   */
  public static String toElementName(String name) {
    // null and "" both give "".
    if (StringUtil.isNullOrEmpty(name)) {
      return "";
    }
    StringBuilder result = new StringBuilder();
    // The '_' goes before the first character rather than replacing it, so that character is kept
    // when it is a valid name character.
    if (!XmlDocument.isNameStartChar(name.charAt(0))) {
      result.append('_');
    }
    for (int i = 0; i < name.length(); i++) {
      char c = name.charAt(i);
      result.append(XmlDocument.isNameChar(c) ? c : '_');
    }
    return result.toString();
  }

  /**
   * The XML element name of a segment tag: the tag itself when it is a valid name, else the
   * prefix character before the tag made valid, so "2" gives "S2".
   */
  public static String toSegmentElementName(String tag, char prefix) {
    String name = toElementName(tag);
    // When the tag is invalid, "_" + tag is converted so that the tag's first character is checked
    // as an inner name character. The '_' is then swapped for the prefix: "2" gives "_2", then
    // "S2".
    return name.equals(tag) ? tag : prefix + toElementName("_" + tag).substring(1);
  }
}
