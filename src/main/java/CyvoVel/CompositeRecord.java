package CyvoVel;

import java.util.Vector;

/**
 * An element of a segment. It holds one or more repeats; each repeat is a simple value or a list
 * of components. One repeat is the current one (the first to begin with, or the one added last
 * or set by setRepeat): the value and component methods work on it.
 */
public class CompositeRecord {

  private String name = "";
  private SchemaType schema;
  private boolean trim;
  private final Vector<String> values = new Vector<String>();
  private final Vector<Vector<ElementRecord>> components = new Vector<Vector<ElementRecord>>();
  /**
   * The index of the current repeat. setRepeat stores it unchecked, so an index outside the
   * repeats makes the value and component methods throw from Vector.
   */
  private int current;

  public CompositeRecord() {
    // There is always at least one repeat, so current 0 is valid from the start and
    // getAllRepeatCount is never 0.
    addRepeat();
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    // null is kept as "", so getName never returns null.
    this.name = name == null ? "" : name;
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

  /** Adds an empty repeat and makes it the current one. */
  public void addRepeat() {
    // values and components always grow together: index i in both is the same repeat.
    values.add("");
    components.add(new Vector<ElementRecord>());
    current = values.size() - 1;
  }

  public void setRepeat(int index) {
    current = index;
  }

  /** The number of repeats up to the last one that is not empty. */
  public int getRepeatCount() {
    int count = values.size();
    // Only trailing empty repeats are dropped: repeats "", "a", "" count 2, and the empty first
    // one still counts.
    while (count > 0 && isEmptyRepeat(count - 1)) {
      count--;
    }
    return count;
  }

  public int getAllRepeatCount() {
    return values.size();
  }

  /** Whether the element is made of components: its schema says so, or a repeat has some. */
  public boolean isComposite() {
    if (schema != null && schema.isComposite()) {
      return true;
    }
    for (Vector<ElementRecord> list : components) {
      if (!list.isEmpty()) {
        return true;
      }
    }
    return false;
  }

  /** The simple value of the current repeat, without surrounding spaces when trimming is on. */
  public String getValue() {
    String value = values.get(current);
    return trim ? value.trim() : value;
  }

  public void setValue(String value) {
    values.set(current, value == null ? "" : value);
  }

  /** The first character of the value, or 0 when it is empty. */
  public char getFirstChar() {
    String value = getValue();
    return value.length() == 0 ? 0 : value.charAt(0);
  }

  /** The number of components of the current repeat up to the last one that is not empty. */
  public int getComponentCount() {
    Vector<ElementRecord> list = components.get(current);
    int count = list.size();
    // As with repeats, only trailing empty components are dropped: components "x", "", "" count 1.
    while (count > 0 && list.get(count - 1).isEmpty()) {
      count--;
    }
    return count;
  }

  public int getAllComponentCount() {
    return components.get(current).size();
  }

  public ElementRecord getComponent(int index) {
    return components.get(current).get(index);
  }

  public void addComponent(ElementRecord component) {
    components.get(current).add(component);
  }

  /** Whether no repeat holds text. */
  public boolean isEmpty() {
    // True even though one repeat always exists, as long as every repeat is empty.
    return getRepeatCount() == 0;
  }

  private boolean isEmptyRepeat(int index) {
    if (values.get(index).length() > 0) {
      return false;
    }
    for (ElementRecord component : components.get(index)) {
      if (!component.isEmpty()) {
        return false;
      }
    }
    return true;
  }
}
