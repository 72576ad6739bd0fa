package CyvoVel;

import java.util.Vector;

/**
 * A component of a composite element: a name, a value, and, for a component that is itself
 * composite, its sub-elements.
 */
public class ElementRecord {

  private String name = "";
  private String value = "";
  private SchemaType schema;
  private boolean trim;
  private final Vector<ElementRecord> subElements = new Vector<ElementRecord>();

  public String getName() {
    return name;
  }

  public void setName(String name) {
    // Null is stored as "", so getName never gives null.
    this.name = name == null ? "" : name;
  }

  /** The value, without surrounding spaces when trimming is on. */
  public String getValue() {
    // Trimming applies only on read: isEmpty still sees the stored spaces, so "  " reads as ""
    // with trim on but is not empty.
    return trim ? value.trim() : value;
  }

  public void setValue(String value) {
    this.value = value == null ? "" : value;
  }

  public SchemaType getSchema() {
    return schema;
  }

  public void setSchema(SchemaType schema) {
    this.schema = schema;
  }

  public void setTrim(boolean trim) {
    this.trim = trim;
  }

  public void addSubElement(ElementRecord element) {
    subElements.add(element);
  }

  public ElementRecord getSubElement(int index) {
    return subElements.get(index);
  }

  /** The number of sub-elements up to the last one that is not empty. */
  public int getSubElementCount() {
    int count = subElements.size();
    // Trailing empty sub-elements are not counted, and emptiness is tested recursively. Example:
    // "a", "", "" gives 1.
    while (count > 0 && subElements.get(count - 1).isEmpty()) {
      count--;
    }
    return count;
  }

  public int getAllSubElementCount() {
    // Counts every sub-element, trailing empty ones included.
    return subElements.size();
  }

  /** Whether neither the value nor any sub-element holds text. */
  public boolean isEmpty() {
    return value.length() == 0 && getSubElementCount() == 0;
  }
}
