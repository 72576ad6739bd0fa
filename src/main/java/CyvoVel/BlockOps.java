package CyvoVel;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The AES block function (FIPS 197), run by the JDK's AES. The schedules hold the key's words, which
 * are the first words of the FIPS 197 key expansion; the rounds themselves are the JDK's.
 */
final class BlockOps {

  /** The last key and cipher used per direction and thread, so a run of blocks under one key is cheap. */
  private static final ThreadLocal<Object[]> ENCRYPTORS = ThreadLocal.withInitial(() -> new Object[2]);
  /**
   * Each array holds the raw key at index 0 and the Cipher initialised with it at index 1.
   */
  private static final ThreadLocal<Object[]> DECRYPTORS = ThreadLocal.withInitial(() -> new Object[2]);

  private BlockOps() {
  }

  /**
   * Sets up the encryption and decryption schedules (64 ints each) of the len-byte key at off and
   * returns the number of rounds: 10, 12 or 14.
   */
  static int expandKey(byte[] key, int off, int len, int[] encSched, int[] decSched) throws CryptoException {
    if (len != 16 && len != 24 && len != 32) {
      throw new CryptoException("Invalid AES key size: " + len * 8 + " bits.");
    }
    for (int i = 0; i < len / 4; i++) {
      int p = off + i * 4;
      int w = (key[p] & 0xFF) << 24 | (key[p + 1] & 0xFF) << 16 | (key[p + 2] & 0xFF) << 8 | key[p + 3] & 0xFF;
      encSched[i] = w;
      decSched[i] = w;
    }
    // 4, 6 or 8 key words plus 6 gives 10, 12 or 14 rounds.
    return len / 4 + 6;
  }

  /** Encrypts the first 16 bytes of block in place. */
  static void encryptBlock(byte[] block, int[] sched, int rounds) {
    run(block, sched, rounds, Cipher.ENCRYPT_MODE, ENCRYPTORS.get());
  }

  /** Decrypts the first 16 bytes of block in place. */
  static void decryptBlock(byte[] block, int[] sched, int rounds) {
    run(block, sched, rounds, Cipher.DECRYPT_MODE, DECRYPTORS.get());
  }

  private static void run(byte[] block, int[] sched, int rounds, int mode, Object[] cache) {
    // Rebuilds the raw key from the schedule's first words, big-endian as expandKey packed them:
    // 10 rounds gives 16 bytes, 14 rounds gives 32.
    byte[] key = new byte[(rounds - 6) * 4];
    for (int i = 0; i < key.length; i++) {
      key[i] = (byte) (sched[i / 4] >>> (24 - i % 4 * 8));
    }
    try {
      // A new Cipher is made only when the key differs from the one cached for this thread and
      // direction.
      if (!java.util.Arrays.equals(key, (byte[]) cache[0])) {
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        cache[0] = key;
        cache[1] = cipher;
      }
      ((Cipher) cache[1]).doFinal(block, 0, 16, block, 0);
    } catch (java.security.GeneralSecurityException e) {
      // Clearing the cached key makes the next call build a fresh Cipher.
      cache[0] = null;
      throw new CryptoException("AES failed: " + e.getMessage(), e);
    }
  }
}
