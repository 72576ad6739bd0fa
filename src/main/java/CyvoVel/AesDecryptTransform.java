package CyvoVel;

/**
 * AES decryption in CBC or ECB mode over BlockOps; the counterpart of AesEncryptTransform.
 */
class AesDecryptTransform extends BlockDecryptor {

  private final int[] schedule = new int[64];
  private final int rounds;

  AesDecryptTransform(byte[] key, byte[] iv, int cipherMode, int paddingMode, int blockSize, int feedbackSize)
          throws CryptoException {
    super(iv, blockSize, blockSize, cipherMode, paddingMode, blockSize);
    if (blockSize != 16) {
      throw new CryptoException("Unsupported block size: " + blockSize * 8 + " bits.");
    }
    checkChaining();
    // expandKey fills both schedules; only the second, the decryption schedule, is kept.
    rounds = BlockOps.expandKey(key, 0, key.length, new int[64], schedule);
    canTransformMultipleBlocks = true;
    canReuseTransform = true;
  }

  @Override
  protected void transformBlock() {
    // The ciphertext is saved before it is decrypted in place, because CBC XORs it into the next
    // block.
    byte[] cipherText = block.clone();
    BlockOps.decryptBlock(block, schedule, rounds);
    if (cipherMode == CBC) {
      xor(block, chain, 16);
      chain = cipherText;
    }
  }
}
