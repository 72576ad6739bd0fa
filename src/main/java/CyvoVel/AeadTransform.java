package CyvoVel;

/**
 * A transform of an authenticated mode: the encryptor produces a tag, the decryptor checks one.
 */
public interface AeadTransform extends CipherTransform {

  /**
   * The encryptor's produced tag, or the tag the decryptor checks.
   */
  byte[] getTag();
}
