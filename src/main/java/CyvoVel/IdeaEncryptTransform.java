package CyvoVel;

/**
 * IDEA encryption in CBC or ECB mode over IdeaCipher's block function. The feedback size matters to
 * feedback modes only, which are not run here.
 */
class IdeaEncryptTransform extends BlockEncryptor {

  private final short[] keys = new short[52];

  IdeaEncryptTransform(byte[] key, byte[] iv, int cipherMode, int paddingMode, int feedbackSize)
          throws CryptoException {
    super(iv, 8, 8, cipherMode, paddingMode, 8);
    // IDEA keys are 128 bits, so exactly 16 bytes.
    if (key == null || key.length != 16) {
      throw new CryptoException("Invalid IDEA key size.");
    }
    checkChaining();
    IdeaCipher.expandKey(key, keys);
    canTransformMultipleBlocks = true;
    canReuseTransform = true;
  }

  @Override
  protected void transformBlock() {
    // CBC: the plaintext is XORed with the previous ciphertext, the IV first; the new ciphertext
    // then becomes the chain.
    if (cipherMode == CBC) xor(block, chain, 8);
    IdeaCipher.cipherBlock(block, keys);
    if (cipherMode == CBC) System.arraycopy(block, 0, chain, 0, 8);
  }
}
