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

  // ---- XML security (issue 14) ----

  /** A digest by name: SHA1, SHA256, SHA384, SHA512, SHA224 in any case (MD5 and JDK names also). */
  static DigestBase createHash(String name) {
    return new DigestBase(name.toUpperCase().replaceFirst("^SHA(\\d)", "SHA-$1"), null) {
    };
  }
}
