package CyvoVel;

/** DSA domain values p, q, g, public y and private x (null for a public key), unsigned big-endian. */
class DsaKeyParams {
  byte[] p;
  byte[] q;
  byte[] g;
  byte[] y;
  /**
   * Plain fields with no checks; users set and read them directly.
   */
  byte[] x;
}
