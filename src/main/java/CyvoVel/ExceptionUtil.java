package CyvoVel;

/**
 * The text of an error.
 */
public class ExceptionUtil {
  private ExceptionUtil() {
  }

  /** The error's message, or its class name when it has none. */
  public static String getMessage(Throwable e) {
    // Example: a NullPointerException without a message gives "java.lang.NullPointerException".
    return e.getMessage() != null ? e.getMessage() : e.getClass().getName();
  }
}
