package CyvoVel;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A message digest over the JDK's digest of the given name. Seed bytes, when given, are hashed first
 * in every message, before the data.
 */
public abstract class DigestBase {

  private final MessageDigest digest;
  private final byte[] seedBytes;

  public DigestBase(String algorithmName, byte[] seedBytes) throws CryptoException {
    try {
      this.digest = MessageDigest.getInstance(algorithmName);
    } catch (NoSuchAlgorithmException e) {
      throw new CryptoException("Unknown digest algorithm: " + algorithmName, e);
    }
    // The seed is copied, so later changes to the caller's array do not change the digests.
    this.seedBytes = seedBytes == null ? null : seedBytes.clone();
    // Hashes the seed in, so the first message starts the same way as every later one.
    reset();
  }

  public void update(byte[] data, int off, int len) {
    digest.update(data, off, len);
  }

  /** Returns the digest of the message and starts a new one. */
  public byte[] digest() {
    byte[] result = digest.digest();
    // MessageDigest.digest already resets; this reset hashes the seed in again for the next
    // message.
    reset();
    return result;
  }

  public void reset() {
    digest.reset();
    if (seedBytes != null) digest.update(seedBytes);
  }

  // ---- SSH ----

  /** The digest of data as a message of its own. */
  public byte[] digest(byte[] data) {
    reset();
    update(data, 0, data.length);
    return digest();
  }
}
