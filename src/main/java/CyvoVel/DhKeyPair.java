package CyvoVel;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.XECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.NamedParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.security.spec.XECPublicKeySpec;

/**
 * An elliptic-curve key (pair) on one of the curves the SSH layer uses: curve 0 P-256, 1 P-384,
 * 2 P-521 (ECDSA and ECDH), 3 Ed25519, 4 Ed448 (EdDSA), 5 X25519 (ECDH). The JDK keys do the work;
 * the raw forms are kept for the wire: edPublicKey for EdDSA, rawPublicKey (32 bytes,
 * little-endian u) for X25519.
 */
class DhKeyPair {

  /** X.509 SubjectPublicKeyInfo prefixes of raw Ed25519 and Ed448 public keys (RFC 8410). */
  private static final byte[] ED25519_PREFIX = StringUtil.fromHex("302a300506032b6570032100");
  private static final byte[] ED448_PREFIX = StringUtil.fromHex("3043300506032b6571033a00");

  int curve;
  byte[] edPublicKey;
  byte[] rawPublicKey;
  PrivateKey privateKey;
  PublicKey publicKey;

  DhKeyPair(int curve, PrivateKey privateKey, PublicKey publicKey) {
    this.curve = curve;
    this.privateKey = privateKey;
    this.publicKey = publicKey;
    // An X25519 key keeps u as 32 little-endian bytes for the wire.
    if (publicKey instanceof XECPublicKey) {
      rawPublicKey = toLittleEndian(((XECPublicKey) publicKey).getU(), 32);
    } else if (isEdwards() && publicKey != null) {
      // The raw EdDSA key is the last field-size bytes of the X.509 encoding: 32 for Ed25519, 57
      // for Ed448.
      byte[] encoded = publicKey.getEncoded();
      edPublicKey = StringUtil.subArray(encoded, encoded.length - getFieldSize(), getFieldSize());
    }
  }

  /**
   * The peer's public key from its wire form: an uncompressed point (0x04, X, Y) for the NIST
   * curves, the raw key for EdDSA and X25519.
   */
  DhKeyPair(int curve, byte[] peerPoint) {
    this.curve = curve;
    try {
      if (curve == 5) {
        // Cloned, so masking the top bit leaves the peer's bytes untouched; rawPublicKey keeps
        // them as received.
        byte[] u = peerPoint.clone();
        u[31] &= 0x7f; // RFC 7748 5: the top bit is masked
        // Reversed because the wire form is little-endian and BigInteger reads big-endian; signum
        // 1 keeps the value non-negative.
        BigInteger value = new BigInteger(1, reverse(u));
        publicKey = KeyFactory.getInstance("X25519").generatePublic(new XECPublicKeySpec(NamedParameterSpec.X25519, value));
        rawPublicKey = peerPoint;
      } else if (isEdwards()) {
        // The SubjectPublicKeyInfo is the fixed prefix followed by the raw key bytes.
        byte[] prefix = curve == 3 ? ED25519_PREFIX : ED448_PREFIX;
        byte[] spki = new byte[prefix.length + peerPoint.length];
        System.arraycopy(prefix, 0, spki, 0, prefix.length);
        System.arraycopy(peerPoint, 0, spki, prefix.length, peerPoint.length);
        publicKey = KeyFactory.getInstance(CurveNames.jdkName(curve)).generatePublic(new X509EncodedKeySpec(spki));
        edPublicKey = peerPoint;
      } else {
        int size = getFieldSize();
        // Only the uncompressed form is accepted: 65 bytes for P-256 (1 + 2 * 32), 97 for P-384,
        // 133 for P-521.
        if (peerPoint.length != 1 + 2 * size || peerPoint[0] != 4) {
          throw new CryptoException("Invalid or compressed EC point of " + peerPoint.length + " bytes.");
        }
        // X and Y are unsigned big-endian, each exactly field-size bytes.
        ECPoint point = new ECPoint(new BigInteger(1, StringUtil.subArray(peerPoint, 1, size)),
            new BigInteger(1, StringUtil.subArray(peerPoint, 1 + size, size)));
        publicKey = KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(point, params(curve)));
      }
    } catch (java.security.GeneralSecurityException e) {
      throw new CryptoException("Invalid public key: " + e.getMessage(), e);
    }
  }

  /** The JDK parameters of a NIST curve. */
  static ECParameterSpec params(int curve) throws java.security.GeneralSecurityException {
    AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
    parameters.init(new ECGenParameterSpec(CurveNames.jdkName(curve)));
    return parameters.getParameterSpec(ECParameterSpec.class);
  }

  boolean isEdwards() {
    return curve == 3 || curve == 4;
  }

  /** Bytes of a field element: 32, 48, 66 for the NIST curves, 32 and 57 for Ed25519 and Ed448. */
  int getFieldSize() {
    // Indexed by curve id; an id outside 0..5 throws.
    return new int[] {32, 48, 66, 32, 57, 32}[curve];
  }

  /** The NIST curve point: 0x04, X, Y (uncompressed) or 0x02/0x03, X (compressed). */
  byte[] getEncodedPublicKey(boolean compressed) {
    // Only for the NIST curves; for an EdDSA or X25519 key the cast throws ClassCastException.
    ECPoint point = ((ECPublicKey) publicKey).getW();
    // toByteArray may add a sign byte or drop leading zeros; padding fixes the length, e.g. a
    // 33-byte X of P-256 becomes 32 bytes.
    byte[] x = padToLength(point.getAffineX().toByteArray(), getFieldSize());
    ByteBuffer out = new ByteBuffer();
    if (compressed) {
      // The prefix is 3 when Y is odd and 2 when it is even.
      out.append(new byte[] {(byte) (point.getAffineY().testBit(0) ? 3 : 2)});
      out.append(x);
    } else {
      out.append(new byte[] {4});
      out.append(x);
      out.append(padToLength(point.getAffineY().toByteArray(), getFieldSize()));
    }
    return out.toByteArray();
  }

  /** An unsigned big-endian number at exactly length bytes: leading zeros dropped or added. */
  static byte[] padToLength(byte[] value, int length) {
    int start = 0;
    // Drops only leading zero bytes beyond length, e.g. the sign byte of 33 bytes 00 ab ... when
    // length is 32.
    while (start < value.length - length && value[start] == 0) {
      start++;
    }
    byte[] out = new byte[length];
    int count = Math.min(length, value.length - start);
    // Right-aligned, so a shorter value gets leading zeros: 31 bytes in 32 gain one zero byte.
    System.arraycopy(value, value.length - count, out, length - count, count);
    return out;
  }

  private static byte[] reverse(byte[] data) {
    byte[] out = new byte[data.length];
    for (int i = 0; i < data.length; i++) {
      out[i] = data[data.length - 1 - i];
    }
    return out;
  }

  private static byte[] toLittleEndian(BigInteger value, int length) {
    // Padded big-endian first and then reversed, so the zero padding ends up at the high end of
    // the little-endian form.
    return reverse(padToLength(value.toByteArray(), length));
  }
}
