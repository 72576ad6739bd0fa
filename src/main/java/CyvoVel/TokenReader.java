package CyvoVel;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Splits the text of a records file (Python syntax) into tokens: names and numbers (letters,
 * digits, '_' and '.'), quoted strings (given without their quotes) and single punctuation
 * characters. White space and comments from '#' to the end of the line are skipped.
 */
public class TokenReader {

  private final String text;
  private int pos;

  /** Reads the whole stream (UTF-8) now. */
  public TokenReader(InputStream in) throws IOException {
    // The whole text is held in memory, and the stream is closed here.
    text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
    in.close();
  }

  /** Whether only white space and comments are left. */
  public boolean atEnd() {
    // Skipping here means the position then stands at the next token.
    skipSpace();
    return pos >= text.length();
  }

  /** The next token, or null at the end. */
  public String nextToken() {
    if (atEnd()) {
      return null;
    }
    char c = text.charAt(pos);
    int start = pos;
    // A '#' inside quotes is part of the string, since only skipSpace treats it as a comment.
    if (c == '\'' || c == '"') {
      StringBuilder value = new StringBuilder();
      for (pos++; pos < text.length() && text.charAt(pos) != c; pos++) {
        // A backslash takes the next character as it stands: 'it\'s' gives it's and \n gives n.
        if (text.charAt(pos) == '\\' && pos + 1 < text.length()) {
          pos++;
        }
        value.append(text.charAt(pos));
      }
      // Steps over the closing quote; an unclosed string runs to the end of the text.
      pos++;
      // An empty quoted string gives "", which is distinct from null at the end.
      return value.toString();
    }
    // '.' counts as a word character, so 1.5 and a.b are single tokens.
    while (pos < text.length() && isWordChar(text.charAt(pos))) {
      pos++;
    }
    if (pos == start) {
      // Any other character is a token of its own.
      pos++;
    }
    return text.substring(start, pos);
  }

  /**
   * The next token.
   * @throws ComponentException when the text ends, naming what was expected.
   */
  public String readToken(String what) {
    String token = nextToken();
    require(token, what);
    return token;
  }

  /** Whether a token is this text. */
  public boolean matchesToken(String token, String expected) {
    return token != null && token.equals(expected);
  }

  /** @throws ComponentException unless the token is the expected text. */
  public void expect(String token, String expected) {
    if (!matchesToken(token, expected)) {
      throw new ComponentException(1201, "Expected '" + expected + "' but found " + describe(token) + ".");
    }
  }

  /** @throws ComponentException when the text ended where a token was wanted. */
  public void require(String token, String what) {
    if (token == null) {
      throw new ComponentException(1201, "Expected " + what + " but found the end of the file.");
    }
  }

  public void close() {
    // Later reads return null.
    pos = text.length();
  }

  private String describe(String token) {
    // The offset is the position after the token.
    return token == null ? "the end of the file" : "'" + token + "' at offset " + pos;
  }

  private void skipSpace() {
    while (pos < text.length()) {
      char c = text.charAt(pos);
      if (c == '#') {
        while (pos < text.length() && text.charAt(pos) != '\n') {
          pos++;
        }
      } else if (Character.isWhitespace(c)) {
        pos++;
      } else {
        return;
      }
    }
  }

  private static boolean isWordChar(char c) {
    return Character.isLetterOrDigit(c) || c == '_' || c == '.';
  }
}
