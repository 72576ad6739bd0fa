package CyvoVel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide driver options, set from a {@code Name=Value;Name=Value} text. Names are kept
 * ignoring case; a later value replaces an earlier one.
 */
public class ConnectionOptions {
  /**
   * The map is static: setOptions on any instance changes the options for every connection in the
   * process.
   */
  private static final Map<String, String> options = new ConcurrentHashMap<String, String>();

  public void setOptions(String text) {
    for (String pair : text.split(";")) {
      int eq = pair.indexOf('=');
      // Pairs with no '=' or with an empty name ("=x") are skipped.
      if (eq > 0) {
        options.put(pair.substring(0, eq).trim().toLowerCase(), pair.substring(eq + 1).trim());
      }
    }
  }

  /** The value set for the option, or null. */
  public static String getOption(String name) {
    return options.get(name.toLowerCase());
  }
}
