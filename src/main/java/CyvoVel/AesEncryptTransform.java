package CyvoVel;

/**
 * AES encryption in CBC or ECB mode over BlockOps. Only the 128-bit block of AES is run; the feedback
 * size matters to feedback modes only, which are not run here.
 */
class AesEncryptTransform extends BlockEncryptor {

  private final int[] schedule = new int[64];
  private final int rounds;

  AesEncryptTransform(byte[] key, byte[] iv, int cipherMode, int paddingMode, int blockSize, int feedbackSize)
          throws CryptoException {
    super(iv, blockSize, blockSize, cipherMode, paddingMode, blockSize);
    if (blockSize != 16) {
      throw new CryptoException("Unsupported block size: " + blockSize * 8 + " bits.");
    }
    checkChaining();
    // The first schedule argument is the encryption one; the decryption schedule is thrown away.
    rounds = BlockOps.expandKey(key, 0, key.length, schedule, new int[64]);
    canTransformMultipleBlocks = true;
    canReuseTransform = true;
  }

  @Override
  protected void transformBlock() {
    // In CBC the plaintext is XORed with the previous ciphertext (the IV at first), and the result
    // becomes the next chain value.
    if (cipherMode == CBC) xor(block, chain, 16);
    BlockOps.encryptBlock(block, schedule, rounds);
    if (cipherMode == CBC) System.arraycopy(block, 0, chain, 0, 16);
  }
}
