package CyvoVel;

/**
 * The text of a statement to run.
 */
public class SqlText {
  private final String text;

  /**
   * toString returns exactly this text, null included.
   */
  public SqlText(String text) {
    this.text = text;
  }

  @Override
  public String toString() {
    return text;
  }
}
