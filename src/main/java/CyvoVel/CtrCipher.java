package CyvoVel;

import java.security.GeneralSecurityException;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES in counter mode as WinZip AES runs it: the counter is a 16-byte little-endian number that starts
 * at 1, and each block of key stream is the AES encryption of the counter. The key stream runs on
 * across calls; decrypting and encrypting are the same XOR.
 */
class CtrCipher {

  private final Cipher aes;
  private final byte[] counter = new byte[16];
  private final byte[] keyStream = new byte[16];
  /**
   * Starts at 16 so the first byte asked for makes a fresh key-stream block before any byte is
   * used.
   */
  private int used = 16;

  CtrCipher(byte[] key) throws CryptoException {
    try {
      // ECB without padding encrypts exactly one 16-byte counter block per call; the counter mode
      // itself is done by hand below.
      aes = Cipher.getInstance("AES/ECB/NoPadding");
      aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
    } catch (GeneralSecurityException e) {
      throw new CryptoException("AES key rejected: " + e.getMessage(), e);
    }
  }

  /**
   * Always 16, the AES block size, whatever the key length.
   */
  int getBlockSize() {
    return 16;
  }

  /** Decrypts len bytes of buf at off in place. */
  void decrypt(byte[] buf, int off, int len) {
    for (int i = 0; i < len; i++) {
      if (used == 16) {
        // Little-endian increment with carry: byte 0 going from 0xff to 0 carries into byte 1, so
        // 255 becomes 256 (00 01 ...). The first block is made from counter 1.
        for (int j = 0; j < 16 && ++counter[j] == 0; j++) {
          // carry into the next byte
        }
        try {
          // Only the counter goes through AES; the data is just XORed with the result.
          aes.doFinal(counter, 0, 16, keyStream, 0);
        } catch (GeneralSecurityException e) {
          throw new CryptoException("AES failed: " + e.getMessage(), e);
        }
        used = 0;
      }
      buf[off + i] ^= keyStream[used++];
    }
  }
}
