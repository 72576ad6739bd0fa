package CyvoVel;

import java.io.IOException;

/**
 * The component library's error: an unchecked exception with an integer error code. Thrown from
 * methods that declare no throws clause, so it extends RuntimeException.
 */
public class ComponentException extends RuntimeException {

  private final int code;

  public ComponentException(int code, String message) {
    super(message);
    this.code = code;
  }

  public ComponentException(String message) {
    // With no code given, the code is -1.
    this(-1, message);
  }

  public ComponentException(Throwable cause) {
    // The message is the cause's message, or its class name when it has none; the code is -1.
    this(-1, describe(cause), cause);
  }

  public ComponentException(int code, String message, Throwable cause) {
    super(message, cause);
    this.code = code;
  }

  public int getCode() {
    return code;
  }

  /** The message of an exception, or its class name when it has none. */
  public static String describe(Throwable e) {
    // A null exception gives "" and not a class name.
    if (e == null) return "";
    String message = e.getMessage();
    return message == null || message.isEmpty() ? e.getClass().getName() : message;
  }
}
