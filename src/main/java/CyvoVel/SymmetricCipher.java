package CyvoVel;

import java.security.GeneralSecurityException;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * An AES cipher component set up by name: mode "CBC" or "ECB", padding "PKCS7" or "None", the key, and
 * settings "Name=Value" (IncludeIV=true: the IV is the first block of the ciphertext; without it CBC
 * starts from a zero IV). decrypt takes a message's ciphertext a piece at a time and returns the plain
 * text ready so far; with padding the last block waits for the piece marked last.
 */
class SymmetricCipher {

  private String mode = "CBC";
  private String padding = "PKCS7";
  private byte[] key;
  private boolean includeIv;
  /**
   * 16 bytes, the AES block size.
   */
  private final byte[] iv = new byte[16];
  private int ivCount;
  private Cipher cipher;

  public void setMode(String mode) {
    this.mode = mode;
  }

  public void setPadding(String padding) {
    this.padding = padding;
  }

  public void setKey(byte[] key) {
    // Copied so that later changes to the caller's array leave the key alone.
    this.key = key.clone();
  }

  public void configure(String setting) {
    int eq = setting.indexOf('=');
    String name = eq < 0 ? setting.trim() : setting.substring(0, eq).trim();
    if (!name.equalsIgnoreCase("IncludeIV")) {
      throw new CryptoException("Unknown setting: " + name);
    }
    // Any value other than "true" (case ignored), or no "=", turns IncludeIV off.
    includeIv = eq >= 0 && setting.substring(eq + 1).trim().equalsIgnoreCase("true");
  }

  public byte[] decrypt(byte[] data, boolean last) {
    int off = 0;
    try {
      if (cipher == null) {
        if (includeIv) {
          // The IV may arrive split over pieces. ivCount counts its bytes so far, and off skips
          // them in this piece.
          off = Math.min(iv.length - ivCount, data.length);
          System.arraycopy(data, 0, iv, ivCount, off);
          ivCount += off;
          // Nothing is decrypted until 16 IV bytes have come, unless this is the last piece.
          if (ivCount < iv.length && !last) {
            return new byte[0];
          }
        }
        cipher = Cipher.getInstance("AES/" + mode.toUpperCase() + "/"
                + (padding.equalsIgnoreCase("PKCS7") ? "PKCS5Padding" : "NoPadding"));
        SecretKeySpec k = new SecretKeySpec(key, "AES");
        if (mode.equalsIgnoreCase("ECB")) {
          cipher.init(Cipher.DECRYPT_MODE, k);
        } else {
          cipher.init(Cipher.DECRYPT_MODE, k, new IvParameterSpec(iv));
        }
      }
      // update returns null when no whole block is ready, for instance with padding holding back
      // the last block.
      byte[] out = last ? cipher.doFinal(data, off, data.length - off) : cipher.update(data, off, data.length - off);
      if (last) {
        // Resetting after the last piece makes the next call start a new message and read a new
        // IV.
        cipher = null;
        ivCount = 0;
      }
      return out == null ? new byte[0] : out;
    } catch (GeneralSecurityException e) {
      // A failure resets too, so the next call starts a new message.
      cipher = null;
      ivCount = 0;
      throw new CryptoException("Decryption failed: " + e.getMessage(), e);
    }
  }
}
