package CyvoVel;

/**
 * Trace lines of the SQL engine, written to standard error while enabled.
 */
public class DebugLog {
  public static boolean enabled;

  private DebugLog() {
  }

  public static void write(String line) {
    // Does not test enabled itself.
    System.err.println(line);
  }
}
