package CyvoVel;

import java.util.ArrayList;

/**
 * A list of nodes of a statement, in statement order.
 */
public class NodeList<T> extends ArrayList<T> {
}
