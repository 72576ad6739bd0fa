package CyvoVel;

/**
 * A statement text and the values of its {@code ?} parameters, in order, and the most rows to give
 * (0: all).
 */
public class Query {
  private final String text;
  private final Object[] parameters;
  private final int maxRows;

  public Query(String text, Object[] parameters, int maxRows) {
    this.text = text;
    // The array is kept as given, not copied, so later changes to it by the caller show here.
    this.parameters = parameters;
    this.maxRows = maxRows;
  }

  public String getText() {
    return text;
  }

  public Object[] getParameters() {
    return parameters;
  }

  public int getMaxRows() {
    return maxRows;
  }
}
