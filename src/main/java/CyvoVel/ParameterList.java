package CyvoVel;

import java.util.ArrayList;

/**
 * The values of a statement's {@code ?} parameters, in order.
 */
public class ParameterList extends ArrayList<Value2> {
}
