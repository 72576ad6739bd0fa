package CyvoVel;

import java.util.Vector;

/**
 * A list of strings.
 */
public class StringList extends Vector<String> {
}
