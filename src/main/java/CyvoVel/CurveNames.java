package CyvoVel;

/** Names of the DhKeyPair curve ids. */
class CurveNames {

  /** The SSH name of a NIST curve: 0 nistp256, 1 nistp384, 2 nistp521. */
  static String sshName(int curve) {
    // Ids 3 to 5 and any other id have no NIST name and give "".
    return curve == 0 ? "nistp256" : curve == 1 ? "nistp384" : curve == 2 ? "nistp521" : "";
  }

  /** The JDK name of a curve id. */
  static String jdkName(int curve) {
    // Indexed by curve id, so an id outside 0..5 throws ArrayIndexOutOfBoundsException.
    return new String[] {"secp256r1", "secp384r1", "secp521r1", "Ed25519", "Ed448", "X25519"}[curve];
  }
}
