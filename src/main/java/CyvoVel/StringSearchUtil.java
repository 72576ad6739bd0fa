package CyvoVel;

/**
 * Finds text in text as SQL's CHARINDEX does: positions count from 1, and 0 means not found.
 */
public class StringSearchUtil {

  /**
   * The position of options[0] in text, searching from the position options[1] (from 1; missing,
   * null, unreadable or below 1 is 1), as text. An empty search text is never found.
   */
  public String find(String text, String[] options) {
    // options must hold at least one element, and options[0] must not be null.
    String search = options[0];
    int start = 1;
    if (options.length > 1 && options[1] != null) {
      try {
        start = Math.max(1, Integer.parseInt(options[1].trim()));
      } catch (NumberFormatException e) {
        start = 1;
      }
    }
    // indexOf would find an empty search text at every position, so it is answered "0" here.
    if (search.isEmpty() || start > text.length()) {
      return "0";
    }
    // start counts from 1 and indexOf from 0. In "abcabc", "c" from 4 gives indexOf 5, answered as
    // 6. A miss gives -1 + 1 = 0.
    return String.valueOf(text.indexOf(search, start - 1) + 1);
  }
}
