package CyvoVel;

import java.util.Vector;

/**
 * A composite element: its components in order, and the rules that relate them.
 */
public class ComplexSchemaType extends SchemaType {

  private final Vector<SchemaType> fields = new Vector<SchemaType>();
  private final Vector<ValidationRule> rules = new Vector<ValidationRule>();

  public void addField(SchemaType field) {
    fields.add(field);
  }

  public void addRule(ValidationRule rule) {
    rules.add(rule);
  }

  /** The component at the position, or null past the last. */
  public SchemaType getField(int index) {
    // Only a position past the end gives null; a negative index still throws
    // ArrayIndexOutOfBoundsException.
    return index < fields.size() ? fields.get(index) : null;
  }

  @Override
  public boolean isComposite() {
    return true;
  }
}
