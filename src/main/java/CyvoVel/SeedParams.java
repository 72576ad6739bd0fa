package CyvoVel;

/**
 * Parameters of a random source: seed bytes to mix into it.
 */
public class SeedParams {

  public final byte[] seed;

  public SeedParams(byte[] seed) {
    // The copy means later changes to the caller's array do not reach these parameters; null stays
    // null.
    this.seed = seed == null ? null : seed.clone();
  }
}
