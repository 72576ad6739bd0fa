package CyvoVel;

/**
 * IDEA decryption in CBC or ECB mode; the counterpart of IdeaEncryptTransform.
 */
class IdeaDecryptTransform extends BlockDecryptor {

  private final short[] keys = new short[52];

  IdeaDecryptTransform(byte[] key, byte[] iv, int cipherMode, int paddingMode, int feedbackSize)
          throws CryptoException {
    super(iv, 8, 8, cipherMode, paddingMode, 8);
    if (key == null || key.length != 16) {
      throw new CryptoException("Invalid IDEA key size.");
    }
    checkChaining();
    // The 52 decryption subkeys, computed once from the 16-byte key.
    IdeaCipher.computeDecryptKey(key, keys);
    canTransformMultipleBlocks = true;
    canReuseTransform = true;
  }

  @Override
  protected void transformBlock() {
    // The ciphertext is kept because the block is decrypted in place and CBC needs it as the next
    // chain value.
    byte[] cipherText = block.clone();
    IdeaCipher.cipherBlock(block, keys);
    if (cipherMode == CBC) {
      xor(block, chain, 8);
      chain = cipherText;
    }
  }
}
