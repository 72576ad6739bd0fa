package CyvoVel;

import java.util.Arrays;
import javax.crypto.Mac;

/**
 * A keyed hash run as a transform: transformBlock hashes its input and copies it to the output,
 * transformFinalBlock hashes the last part and ends the hash. It is the MAC of the zip stream and of
 * the SSH packets. CryptoUtil creates it, sets its key and gives its hash.
 */
class HmacTransform implements CipherTransform {

  final Mac mac;
  byte[] hash;

  HmacTransform(Mac mac) {
    this.mac = mac;
  }

  /** Starts a new hash under the same key. */
  public void initialize() {
    // The key stays set; only the running hash and the last result are cleared.
    mac.reset();
    hash = null;
  }

  @Override
  public int transformBlock(byte[] in, int off, int len, byte[] out, int outOff) {
    mac.update(in, off, len);
    // Nothing is copied when out is the same region as the input, or null.
    if (out != null && (out != in || outOff != off)) {
      System.arraycopy(in, off, out, outOff, len);
    }
    return len;
  }

  @Override
  public byte[] transformFinalBlock(byte[] in, int off, int len) {
    mac.update(in, off, len);
    // hash is set only here and cleared by initialize.
    hash = mac.doFinal();
    // A new array holding the last part unchanged.
    return Arrays.copyOfRange(in, off, off + len);
  }
}
