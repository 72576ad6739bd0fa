package CyvoVel;

import java.util.LinkedList;

/**
 * The elements XmlWriter has open. push, pop and peek work at index 0, so get(0) is the innermost
 * element and get(size() - 1) the root.
 */
class ElementStack extends LinkedList<OpenElement> {
}
