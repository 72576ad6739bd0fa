package CyvoVel;

/**
 * The base of the symmetric algorithm objects: legal sizes, the sizes in use (bits), the cipher mode
 * (1 CBC, 2 ECB) and padding mode (1 none, 2 PKCS7), a key and IV, and the factories of the transforms.
 */
public abstract class CipherEngineBase {

  protected KeySizeRange[] legalBlockSizes;
  protected KeySizeRange[] legalKeySizes;
  protected int blockSize;
  protected int feedbackSize;
  protected int keySize;
  protected int cipherMode;
  protected int paddingMode;
  private byte[] key;
  private byte[] iv;

  public abstract void generateKey() throws CryptoException;

  public abstract void generateIv() throws CryptoException;

  public abstract CipherTransform createEncryptor(byte[] key, byte[] iv) throws CryptoException;

  public abstract CipherTransform createDecryptor(byte[] key, byte[] iv) throws CryptoException;

  /** Sets the key; its size must be one of the legal key sizes, and it becomes the key size. */
  public void setKey(byte[] key) throws CryptoException {
    // Sizes are checked in bits, so a 16-byte key is 128 bits; a null key is reported as 0 bits.
    if (key == null || !KeySizeRange.contains(legalKeySizes, key.length * 8)) {
      throw new CryptoException("Invalid key size: " + (key == null ? 0 : key.length * 8) + " bits.");
    }
    // The caller's array is copied, so changing it afterwards leaves the key as it was.
    this.key = key.clone();
    this.keySize = key.length * 8;
  }

  public void setIv(byte[] iv) throws CryptoException {
    if (iv == null || !isValidIvSize(iv.length * 8)) {
      throw new CryptoException("Invalid IV size: " + (iv == null ? 0 : iv.length * 8) + " bits.");
    }
    // Copied for the same reason as the key.
    this.iv = iv.clone();
  }

  /** An IV is one block long unless an algorithm says otherwise. */
  protected boolean isValidIvSize(int bits) {
    // blockSize is in bits, so a 128-bit block needs a 16-byte IV.
    return bits == blockSize;
  }
}
