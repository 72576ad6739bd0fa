package CyvoVel;

/**
 * An error of the cipher, digest and key code. Unchecked: the random source is called outside any
 * try in methods without a throws clause.
 */
public class CryptoException extends RuntimeException {

  public CryptoException(String message) {
    super(message);
  }

  public CryptoException(String message, Throwable cause) {
    // The cause keeps the underlying JDK exception.
    super(message, cause);
  }
}
