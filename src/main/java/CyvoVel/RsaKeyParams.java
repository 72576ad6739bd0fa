package CyvoVel;

/** RSA key values as unsigned big-endian bytes; the private ones are null for a public key. */
class RsaKeyParams {
  byte[] modulus;
  byte[] publicExponent;
  /**
   * This field and those below it are null for a public key.
   */
  byte[] privateExponent;
  byte[] primeP;
  byte[] primeQ;
  byte[] primeExponentP;
  byte[] primeExponentQ;
  byte[] crtCoefficient;
}
