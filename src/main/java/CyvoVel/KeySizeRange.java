package CyvoVel;

/**
 * A range of legal sizes in bits: from min to max in steps of skip. A skip of 0 allows min only.
 */
public class KeySizeRange {

  private final int min;
  private final int max;
  private final int skip;

  public KeySizeRange(int min, int max, int skip) {
    this.min = min;
    this.max = max;
    this.skip = skip;
  }

  /** Whether bits is a legal size in any of the ranges. */
  static boolean contains(KeySizeRange[] ranges, int bits) {
    // A null array allows no size.
    if (ranges == null) return false;
    for (KeySizeRange r : ranges) {
      // With skip 0, max is ignored. For example, (128, 256, 64) accepts 128, 192 and 256 only.
      if (r.skip == 0 ? bits == r.min : bits >= r.min && bits <= r.max && (bits - r.min) % r.skip == 0) {
        return true;
      }
    }
    return false;
  }
}
