package CyvoVel;

import java.util.Arrays;

/**
 * Runs a block function over data a block at a time. A subclass ciphers the field block in place in
 * transformBlock(); CBC subclasses chain through chain, which starts as the IV and starts over after
 * each final block when the transform can be reused. The final block is padded (encryptor) or
 * unpadded (decryptor) by the padding mode.
 */
abstract class BlockEncryptor implements CipherTransform {

  static final int CBC = 1;
  static final int ECB = 2;
  static final int NO_PADDING = 1;
  static final int PKCS7 = 2;

  protected final byte[] iv;
  protected byte[] chain;
  protected byte[] block;
  protected int blockSize;
  protected int inputBlockSize;
  protected int outputBlockSize;
  protected int cipherMode;
  protected int paddingMode;
  protected boolean canTransformMultipleBlocks;
  protected boolean canReuseTransform;
  protected boolean fullBlocksOnly;
  private final boolean encrypting;

  public BlockEncryptor(byte[] iv, int blockSize, int inputBlockSize, int cipherMode, int paddingMode,
          int outputBlockSize) throws CryptoException {
    this(iv, blockSize, inputBlockSize, cipherMode, paddingMode, outputBlockSize, true);
  }

  BlockEncryptor(byte[] iv, int blockSize, int inputBlockSize, int cipherMode, int paddingMode,
          int outputBlockSize, boolean encrypting) throws CryptoException {
    // Both are copies, so later changes to the caller's array do not reach them; subclasses
    // advance chain, while iv stays fixed for resets.
    this.iv = iv == null ? null : iv.clone();
    this.chain = iv == null ? null : iv.clone();
    this.block = new byte[blockSize];
    this.blockSize = blockSize;
    this.inputBlockSize = inputBlockSize;
    this.outputBlockSize = outputBlockSize;
    this.cipherMode = cipherMode;
    this.paddingMode = paddingMode;
    this.encrypting = encrypting;
  }

  /** Ciphers the field block in place. */
  protected abstract void transformBlock() throws Exception;

  @Override
  public int transformBlock(byte[] in, int off, int len, byte[] out, int outOff) throws Exception {
    // Only with fullBlocksOnly is a partial tail an error; otherwise the tail is left unprocessed
    // and is not counted in the return value.
    if (fullBlocksOnly && len % blockSize != 0) {
      throw new CryptoException("Input is not a whole number of blocks.");
    }
    // Rounds len down to whole blocks: with blockSize 16, len 40 gives 32.
    int whole = len / blockSize * blockSize;
    for (int i = 0; i < whole; i += blockSize) {
      System.arraycopy(in, off + i, block, 0, blockSize);
      transformBlock();
      System.arraycopy(block, 0, out, outOff + i, blockSize);
    }
    return whole;
  }

  @Override
  public byte[] transformFinalBlock(byte[] in, int off, int len) throws Exception {
    if (paddingMode != NO_PADDING && paddingMode != PKCS7) {
      throw new CryptoException("Unsupported padding mode: " + paddingMode);
    }
    byte[] data = Arrays.copyOfRange(in, off, off + len);
    if (encrypting && paddingMode == PKCS7) {
      // PKCS7 always adds 1 to blockSize bytes, each holding the count: with blockSize 16, len 20
      // gets 12 bytes of 12, and len 32 gets a full block of 16s.
      int pad = blockSize - len % blockSize;
      data = Arrays.copyOf(data, len + pad);
      Arrays.fill(data, len, len + pad, (byte) pad);
    }
    if (data.length % blockSize != 0) {
      throw new CryptoException("Input is not a whole number of blocks.");
    }
    byte[] out = new byte[data.length];
    transformBlock(data, 0, data.length, out, 0);
    // The next message then chains from the IV again instead of from this message's last block.
    if (canReuseTransform && iv != null) {
      chain = iv.clone();
    }
    if (!encrypting && paddingMode == PKCS7) {
      // Empty output is read as pad 0, which the check below rejects.
      int pad = out.length == 0 ? 0 : out[out.length - 1] & 0xFF;
      // The count must be from 1 to blockSize, and every pad byte must equal it.
      if (pad == 0 || pad > blockSize) {
        throw new CryptoException("Invalid padding.");
      }
      for (int i = out.length - pad; i < out.length; i++) {
        if ((out[i] & 0xFF) != pad) throw new CryptoException("Invalid padding.");
      }
      out = Arrays.copyOf(out, out.length - pad);
    }
    return out;
  }

  /** Checks the cipher mode, and that a CBC transform has an IV of one block. */
  protected void checkChaining() throws CryptoException {
    if (cipherMode != CBC && cipherMode != ECB) {
      throw new CryptoException("Unsupported cipher mode: " + cipherMode);
    }
    if (cipherMode == CBC && (iv == null || iv.length != blockSize)) {
      throw new CryptoException("CBC needs an IV of " + blockSize + " bytes.");
    }
  }

  /** XORs the first n bytes of b into a. */
  protected static void xor(byte[] a, byte[] b, int n) {
    for (int i = 0; i < n; i++) a[i] ^= b[i];
  }
}
