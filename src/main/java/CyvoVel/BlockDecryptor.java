package CyvoVel;

/**
 * The decrypting side of BlockEncryptor: the final block has its padding removed instead of added.
 */
abstract class BlockDecryptor extends BlockEncryptor {

  public BlockDecryptor(byte[] iv, int blockSize, int inputBlockSize, int cipherMode, int paddingMode,
          int outputBlockSize) throws CryptoException {
    // false makes transformFinalBlock remove PKCS7 padding after deciphering instead of adding it
    // before.
    super(iv, blockSize, inputBlockSize, cipherMode, paddingMode, outputBlockSize, false);
  }
}
