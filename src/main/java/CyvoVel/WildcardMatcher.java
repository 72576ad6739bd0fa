package CyvoVel;

import java.util.regex.Pattern;

/**
 * Matches a name against a pattern in which * stands for any text, ignoring case as the script
 * engine's names do.
 */
class WildcardMatcher {
  static boolean matches(String text, String pattern) {
    // (?is) ignores case and lets .* span line ends. The prefix is 5 characters long.
    StringBuilder regex = new StringBuilder("(?is)");
    for (String part : pattern.split("\\*", -1)) {
      // .* goes only between parts, and split with -1 keeps empty ends, so "a*" matches "abc".
      if (regex.length() > 5) {
        regex.append(".*");
      }
      // quote makes every other character literal.
      regex.append(Pattern.quote(part));
    }
    return Pattern.matches(regex.toString(), text);
  }
}
