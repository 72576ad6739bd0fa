package CyvoVel;

import java.util.Vector;

/**
 * A list of indexes into another list.
 */
public class IndexList extends Vector<Integer> {
}
