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

  /** An HMAC transform of the named algorithm ("hmacsha1", "hmacsha256", "hmacmd5", ...), without its key. */
  public static HmacTransform createHmac(String name) {
    try {
      return new HmacTransform(javax.crypto.Mac.getInstance("Hmac" + name.substring(4).toUpperCase()));
    } catch (java.security.GeneralSecurityException | IndexOutOfBoundsException e) {
      throw new CryptoException("Unsupported MAC: " + name, e);
    }
  }

  public static void setHmacKey(HmacTransform hmac, byte[] key) {
    try {
      hmac.mac.init(new javax.crypto.spec.SecretKeySpec(key, hmac.mac.getAlgorithm()));
    } catch (java.security.GeneralSecurityException e) {
      throw new CryptoException("MAC key rejected: " + e.getMessage(), e);
    }
  }

  /** The hash of the transform's last final block. */
  public static byte[] getHash(HmacTransform hmac) {
    return hmac.hash.clone();
  }
}
