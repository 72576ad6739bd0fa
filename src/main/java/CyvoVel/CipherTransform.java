package CyvoVel;

/**
 * Encrypts or decrypts data a block at a time: transformBlock takes whole blocks, and
 * transformFinalBlock the rest of the message, padded or unpadded as the transform's padding mode says.
 */
public interface CipherTransform {

  /** Transforms the whole blocks of the input into out and returns the number of bytes written. */
  int transformBlock(byte[] in, int off, int len, byte[] out, int outOff) throws Exception;

  /** Transforms the last part of the message and returns its output. */
  byte[] transformFinalBlock(byte[] in, int off, int len) throws Exception;
}
