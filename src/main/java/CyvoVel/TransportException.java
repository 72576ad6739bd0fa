package CyvoVel;

/**
 * The SSH transport's error: the library's coded, unchecked exception under the transport name.
 */
public class TransportException extends ComponentException {

  public TransportException(int code, String message) {
    super(code, message);
  }

  public TransportException(Throwable cause) {
    super(cause);
  }

  // ---- SSH transport ----

  public TransportException(Throwable cause, int code, String message) {
    // The cause comes first here, unlike in the base class constructor.
    super(code, message, cause);
  }

  /** The code of a coded exception, -1 for any other. */
  public static int codeOf(Throwable e) {
    // A null argument also gives -1, since instanceof fails.
    return e instanceof ComponentException ? ((ComponentException) e).getCode() : -1;
  }
}
