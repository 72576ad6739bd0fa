/*
 * Holds cipher settings and turns them into random keys, IVs and encrypt or decrypt transforms.
 * The constructor allows block and key sizes of 128 to 256 bits in 64-bit steps, and sets defaults
 * of a 256-bit key, 128-bit block, CBC mode and no padding. generateKey and generateIv read
 * keySize and blockSize when they are called, so any size changed beforehand changes the byte
 * count.
 */
package CyvoVel;

public class AesCipherEngine
        extends CipherEngineBase
{
  public AesCipherEngine()
  {
    this.legalBlockSizes = new KeySizeRange[] { new KeySizeRange(128, 256, 64) };
    this.legalKeySizes = new KeySizeRange[] { new KeySizeRange(128, 256, 64) };

    this.blockSize = 128;
    this.feedbackSize = 128;
    this.keySize = 256;
    this.cipherMode = BlockEncryptor.CBC;
    this.paddingMode = BlockEncryptor.NO_PADDING;
  }

  @Override
  public void generateKey()
          throws CryptoException
  {
    setKey(CryptoUtil.randomBytes(this.keySize / 8));
  }

  @Override
  public void generateIv() throws CryptoException
  {
    // blockSize is in bits, so the default of 128 yields a 16-byte IV.
    setIv(CryptoUtil.randomBytes(this.blockSize / 8));
  }

  @Override
  public CipherTransform createEncryptor(byte[] key, byte[] iv)
          throws CryptoException
  {
    return new AesEncryptTransform(key, iv,
            this.cipherMode, this.paddingMode,
            this.blockSize / 8, this.feedbackSize);
  }

  @Override
  public CipherTransform createDecryptor(byte[] key, byte[] iv) throws CryptoException
  {
    return new AesDecryptTransform(key, iv,
            this.cipherMode, this.paddingMode,
            this.blockSize / 8, this.feedbackSize);
  }
}
