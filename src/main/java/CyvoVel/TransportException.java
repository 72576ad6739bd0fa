package CyvoVel;

/**
 * The SSH transport's error: the library's coded, unchecked exception under the transport name.
 */
public class TransportException extends DnsException {

  public TransportException(int code, String message) {
    super(code, message);
  }

  public TransportException(Throwable cause) {
    super(cause);
  }
}
