package CyvoVel;

/**
 * The value of a row of a property table, as a table's editor makes it from the text typed (the
 * editor needs a public class with a public String constructor). It shows as its text.
 */
public class PropertyValue {
  private final String text;

  /**
   * Kept as typed, with no parsing or trimming.
   */
  public PropertyValue(String text) {
    this.text = text;
  }

  @Override
  public String toString() {
    return text;
  }
}
