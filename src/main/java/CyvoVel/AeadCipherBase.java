package CyvoVel;

/**
 * The base of the authenticated algorithm objects: the symmetric base with legal tag sizes and a tag
 * size in bits. Its transforms take additional authenticated data and produce or check a tag.
 */
public abstract class AeadCipherBase extends CipherEngineBase {

  /**
   * Set by subclasses; setTagSize accepts only sizes within these ranges.
   */
  protected KeySizeRange[] legalTagSizes;
  private int tagSize;

  /**
   * On an invalid size the previous tag size is kept.
   */
  public void setTagSize(int bits) throws CryptoException {
    if (!KeySizeRange.contains(legalTagSizes, bits)) {
      throw new CryptoException("Invalid tag size: " + bits + " bits.");
    }
    tagSize = bits;
  }

  public int getTagSize() {
    return tagSize;
  }

  public abstract AeadTransform createEncryptor(byte[] key, byte[] iv, byte[] aad) throws CryptoException;

  public abstract AeadTransform createDecryptor(byte[] key, byte[] iv, byte[] aad, byte[] tag) throws CryptoException;

  /** An encryptor without additional authenticated data. */
  @Override
  public CipherTransform createEncryptor(byte[] key, byte[] iv) throws CryptoException {
    // A null aad means no additional authenticated data.
    return createEncryptor(key, iv, null);
  }

  /** A decryptor without additional authenticated data; its tag is given later with setTag. */
  @Override
  public CipherTransform createDecryptor(byte[] key, byte[] iv) throws CryptoException {
    return createDecryptor(key, iv, null, null);
  }
}
