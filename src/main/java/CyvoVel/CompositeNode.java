package CyvoVel;

import java.util.Vector;

/**
 * The definition of a segment: its tag, its elements in order (fields, SchemaTypes) and the rules
 * that relate them. The base name is the segment tag a schema's segment name stands for ("N1" for
 * "N1_2").
 */
public class CompositeNode extends Segment {

  private String baseName;
  private final Vector<SchemaType> fields = new Vector<SchemaType>();
  private final Vector<ValidationRule> rules = new Vector<ValidationRule>();

  /** The base name, or the name when none was set. */
  public String getBaseName() {
    // Without setBaseName, the segment name itself is returned, so "N1_2" stays "N1_2".
    return baseName == null ? getName() : baseName;
  }

  public void setBaseName(String baseName) {
    this.baseName = baseName;
  }

  /** A segment is described by its notes. */
  public String getDescription() {
    return getValue();
  }

  public void addField(SchemaType field) {
    fields.add(field);
  }

  public void addRule(ValidationRule rule) {
    rules.add(rule);
  }

  /**
   * This is the live Vector, so rules added through it belong to the segment.
   */
  public Vector<ValidationRule> getRules() {
    return rules;
  }

  /**
   * Adds a simple element: its name, data type code, length range, whether it may be left out,
   * and a text about it, kept as its notes.
   */
  public void addSimpleElement(String name, int type, int minLength, int maxLength, boolean optional, String text) {
    SimpleSchemaType element = new SimpleSchemaType();
    element.setName(name);
    element.setBaseType(type);
    element.setMinLength(minLength);
    element.setMaxLength(maxLength);
    // optional gives minOccurs 0; otherwise the element must occur at least once.
    element.setMinOccurs(optional ? 0 : 1);
    element.setNotes(text);
    fields.add(element);
  }

  /** The element at the position, or null past the last. */
  public SchemaType getChildNode(int index) {
    // Only a position past the end gives null; a negative index still throws.
    return index < fields.size() ? fields.get(index) : null;
  }

  /** The number of elements. */
  public int size() {
    return fields.size();
  }

  /** Removes the elements and the rules. */
  public void clear() {
    // The name and base name are kept; only the elements and rules go.
    fields.clear();
    rules.clear();
  }

  @Override
  public int getSchemaKind() {
    return 1;
  }
}
