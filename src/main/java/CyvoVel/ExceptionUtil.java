package CyvoVel;

/**
 * Helpers for reporting exceptions.
 */
public class ExceptionUtil {

  /** The exception's message, or its class name when it has none. */
  public static String getMessage(Throwable e) {
    String message = e.getMessage();
    return message != null ? message : e.getClass().getName();
  }
}
