package CyvoVel;

/**
 * Something that holds named data elements, such as a segment, for ValidationRule to check.
 */
public interface ElementContainer {

  /** Whether an element of this name is present with a value. */
  boolean containsElement(String name);
}
