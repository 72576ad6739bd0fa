package CyvoVel;

import java.math.BigInteger;
import java.security.KeyFactory;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.DHPrivateKeySpec;
import javax.crypto.spec.DHPublicKeySpec;

/** The finite-field Diffie-Hellman secret y^x mod p through the JDK's DH key agreement. */
class DhSecretCalculator {

  /** The shared secret of private x and the peer's public y in the group (p, g), big-endian. */
  static byte[] compute(BigInteger x, BigInteger y, BigInteger p, BigInteger g) throws Exception {
    KeyFactory factory = KeyFactory.getInstance("DH");
    KeyAgreement agreement = KeyAgreement.getInstance("DH");
    // Both keys are built on the same (p, g), so the agreement accepts them together.
    agreement.init(factory.generatePrivate(new DHPrivateKeySpec(x, p, g)));
    // true marks the last phase, since there is only one peer.
    agreement.doPhase(factory.generatePublic(new DHPublicKeySpec(y, p, g)), true);
    return agreement.generateSecret();
  }
}
