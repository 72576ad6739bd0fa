package CyvoVel;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * A keyed hash (HMAC) over javax.crypto.Mac, in the block-transform style: update also copies its
 * input to the output range, and doFinal keeps the result for CryptoUtil.macResult.
 */
class MacAlgorithm {

  final Mac mac;
  byte[] result;

  MacAlgorithm(Mac mac) {
    this.mac = mac;
  }

  void init(byte[] key) throws java.security.InvalidKeyException {
    mac.init(new SecretKeySpec(key, mac.getAlgorithm()));
  }

  void reset() {
    mac.reset();
  }

  /** Adds length bytes of in and copies them to out at outOffset. */
  int update(byte[] in, int offset, int length, byte[] out, int outOffset) {
    mac.update(in, offset, length);
    if (out != null && (out != in || outOffset != offset)) {
      System.arraycopy(in, offset, out, outOffset, length);
    }
    return length;
  }

  /** Adds the last bytes and completes the MAC. */
  void doFinal(byte[] in, int offset, int length) {
    mac.update(in, offset, length);
    result = mac.doFinal();
  }
}
