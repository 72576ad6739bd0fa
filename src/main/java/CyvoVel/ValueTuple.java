package CyvoVel;

/**
 * The values of a row (or of some of its columns), equal to another tuple of equal values.
 */
public interface ValueTuple {
}
