package CyvoVel;

/**
 * Static helpers for schema elements.
 */
public class SchemaUtil {

  /** Gives the element a description, cut to maxLength characters when maxLength is above 0. */
  public static void setDescription(int maxLength, SchemaType type, String text) {
    // For example, maxLength 5 cuts "abcdefgh" to "abcde"; a maxLength of 0 or less keeps the
    // whole text, and null stays null.
    if (text != null && maxLength > 0 && text.length() > maxLength) {
      text = text.substring(0, maxLength);
    }
    type.setDescription(text);
  }
}
