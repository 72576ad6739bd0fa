package CyvoVel;

import java.security.interfaces.ECKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.EdECKey;
import java.security.interfaces.EdECPrivateKey;
import java.security.interfaces.EdECPublicKey;

/** Turns JDK elliptic-curve keys into the SSH layer's DhKeyPair; either half may be null. */
class KeyConverter {

  static DhKeyPair fromEc(ECPrivateKey privateKey, ECPublicKey publicKey) {
    // The public half is preferred for reading the curve; with both halves null, getParams throws
    // NullPointerException.
    ECKey key = publicKey != null ? publicKey : privateKey;
    int bits = key.getParams().getCurve().getField().getFieldSize();
    // The field size picks the code: up to 256 bits gives 0, up to 384 gives 1, and anything
    // larger, such as 521, gives 2.
    return new DhKeyPair(bits <= 256 ? 0 : bits <= 384 ? 1 : 2, privateKey, publicKey);
  }

  static DhKeyPair fromEd(EdECPrivateKey privateKey, EdECPublicKey publicKey) {
    EdECKey key = publicKey != null ? publicKey : privateKey;
    // Only the name Ed448, in any case, gives 4; every other EdDSA parameter name gives 3.
    return new DhKeyPair("Ed448".equalsIgnoreCase(key.getParams().getName()) ? 4 : 3, privateKey, publicKey);
  }
}
