package CyvoVel;

/** Wildcard matching: '*' any run of characters, '?' any one character, case counting. */
class GlobMatcher {

  static boolean matches(String value, String pattern) {
    return matchFrom(value, 0, pattern, 0);
  }

  private static boolean matchFrom(String value, int v, String pattern, int p) {
    for (; p < pattern.length(); p++, v++) {
      char c = pattern.charAt(p);
      if (c == '*') {
        // i runs up to value.length() inclusive, so '*' can match an empty tail.
        for (int i = v; i <= value.length(); i++) {
          if (matchFrom(value, i, pattern, p + 1)) return true;
        }
        return false;
      }
      // '?' still needs one character; running out of value fails.
      if (v >= value.length() || c != '?' && c != value.charAt(v)) return false;
    }
    // Leftover characters in value fail the match: "abc" does not match "ab".
    return v == value.length();
  }

  // ---- SFTP client ----

  /** As matches, ignoring case when asked. */
  static boolean matches(String value, String pattern, boolean ignoreCase) {
    return ignoreCase ? matches(value.toLowerCase(), pattern.toLowerCase()) : matches(value, pattern);
  }
}
