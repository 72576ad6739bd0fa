package CyvoVel;

/**
 * The AS4 components' error: the library's coded, unchecked exception under the AS4 name.
 */
public class As4Exception extends ComponentException {

  /**
   * code is the number callers see; for example, 1224 when the receiver cannot be reached.
   */
  public As4Exception(int code, String message) {
    super(code, message);
  }

  public As4Exception(String message) {
    super(message);
  }

  public As4Exception(Throwable cause) {
    super(cause);
  }
}
