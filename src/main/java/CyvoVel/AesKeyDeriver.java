package CyvoVel;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Derives the keys of a WinZip AES entry from its password (UTF-8) and salt: PBKDF2 with HMAC-SHA1 and
 * 1000 iterations gives the AES key, then the HMAC-SHA1 key of the same length, then the 2-byte password
 * check stored in the entry.
 */
public class AesKeyDeriver {

  private static final int ITERATIONS = 1000;

  private byte[] key;
  private byte[] macKey;
  private byte[] passwordCheck;

  public void derive(byte[] password, byte[] salt, KeyParameters params) throws CryptoException {
    int n = params.getKeyLength();
    // A null password derives the keys as an empty one would.
    char[] chars = password == null ? new char[0] : new String(password, StandardCharsets.UTF_8).toCharArray();
    try {
      byte[] derived = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
              .generateSecret(new PBEKeySpec(chars, salt, ITERATIONS, (2 * n + 2) * 8)).getEncoded();
      key = Arrays.copyOfRange(derived, 0, n);
      macKey = Arrays.copyOfRange(derived, n, 2 * n);
      passwordCheck = Arrays.copyOfRange(derived, 2 * n, 2 * n + 2);
    } catch (GeneralSecurityException e) {
      throw new CryptoException("Key derivation failed: " + e.getMessage(), e);
    }
  }

  /**
   * Null until derive has succeeded; the same holds for the other getters.
   */
  public byte[] getKey() {
    return key;
  }

  public byte[] getMacKey() {
    return macKey;
  }

  public byte[] getPasswordCheck() {
    return passwordCheck;
  }
}
