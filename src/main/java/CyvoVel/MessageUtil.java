package CyvoVel;

import java.text.MessageFormat;

/**
 * Message formatting: {0}, {1}, ... replaced by the arguments.
 */
public class MessageUtil {

  public static String format(String pattern, Object... args) {
    // As MessageFormat defines, single quotes quote literal text in the pattern, and '' gives one
    // quote.
    return MessageFormat.format(pattern, args);
  }
}
