package CyvoVel;

/**
 * EDI text read segment by segment. Line breaks between segments are skipped.
 */
public class InputSource {

  private final String text;
  private int pos;

  public InputSource(String text) {
    this.text = text;
  }

  /** Whether the next segment begins with the prefix. */
  public boolean startsWith(String prefix) {
    skipLineBreaks();
    return text.startsWith(prefix, pos);
  }

  /** The next count characters (fewer at the end): for a header of fixed length, as ISA or UNA. */
  public String read(int count) {
    skipLineBreaks();
    // A count past the end gives the rest of the text; pos never passes the length here.
    String piece = text.substring(pos, Math.min(text.length(), pos + count));
    pos += piece.length();
    return piece;
  }

  /**
   * The text of the next segment with its terminator, or null at the end. A character after the
   * release character is not taken as the terminator. Without a terminator a segment ends at a
   * line break, which is not returned.
   */
  public String readSegment(EdiDelimiters delimiters) {
    skipLineBreaks();
    if (pos >= text.length()) {
      return null;
    }
    char terminator = delimiters.getSegmentTerminator();
    char release = delimiters.getReleaseChar();
    int start = pos;
    while (pos < text.length()) {
      char c = text.charAt(pos++);
      // A release character of 0 means none. The character after a release is skipped, even a
      // terminator.
      if (c == release && release != 0) {
        pos++;
      } else if (terminator == 0 ? c == '\r' || c == '\n' : c == terminator) {
        // A terminator is kept in the segment; a line break standing in for one is cut off.
        return text.substring(start, terminator == 0 ? pos - 1 : pos);
      }
    }
    // A release character as the last character moves pos one past the end. Example: "AB?" with
    // '?' as release leaves pos at 4 for a length of 3.
    pos = Math.min(pos, text.length());
    // Text left at the end with no terminator is the last segment.
    return text.substring(start, pos);
  }

  private void skipLineBreaks() {
    while (pos < text.length() && (text.charAt(pos) == '\r' || text.charAt(pos) == '\n')) {
      pos++;
    }
  }
}
