package CyvoVel;

/**
 * The name of a row of a property table: a fixed name, or one the user may edit. It shows as its
 * text.
 */
class PropertyLabel {
  /**
   * Public and set directly; an EditableLabel starts with null text, so toString gives null.
   */
  public String text;

  @Override
  public String toString() {
    return text;
  }

  static class FixedLabel extends PropertyLabel {
    FixedLabel(String text) {
      this.text = text;
    }
  }

  static class EditableLabel extends PropertyLabel {
  }
}
