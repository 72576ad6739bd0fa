package CyvoVel;

/**
 * A block mode that ciphers data in whole blocks, the last part going through doFinal.
 */
interface BlockProcessor {

  boolean isFullBlock();

  int getBlockSize();

  int getUpdateSize();

  /** Ciphers the whole blocks of nBytes of input into out and returns the number of bytes done. */
  int processBlocks(byte[] in, int off, int nBytes, byte[] out, int outOff) throws Exception;

  /** Ciphers the last len bytes of the data and returns them. */
  byte[] doFinal(byte[] in, int off, int len) throws Exception;
}
