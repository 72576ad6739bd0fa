package CyvoVel;

/** An elliptic-curve Diffie-Hellman agreement on one DhKeyPair curve (0-2 NIST ECDH, 5 X25519). */
class EcKeyAgreement {
  /**
   * Defaults to curve 0, the first NIST ECDH curve.
   */
  int curve = 0;
}
