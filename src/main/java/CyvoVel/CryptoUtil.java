package CyvoVel;

import java.security.SecureRandom;

/**
 * Static helpers of the cipher, digest and key code.
 */
public final class CryptoUtil {

  private static final SecureRandom RANDOM = new SecureRandom();

  private CryptoUtil() {
  }

  /** Returns length bytes from the system's secure random source. */
  public static byte[] randomBytes(int length) {
    byte[] bytes = new byte[length];
    RANDOM.nextBytes(bytes);
    return bytes;
  }
}
