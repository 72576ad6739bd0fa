package CyvoVel;

/**
 * What the rows or a column of the rows come from: a row source, or a virtual column whose values
 * its expressions compute.
 */
public interface RowProvider {
}
