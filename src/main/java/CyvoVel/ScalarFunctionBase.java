package CyvoVel;

/**
 * A function whose result type is worked out from its arguments when a query is planned.
 */
public abstract class ScalarFunctionBase {
  /** The name of a function given none, which is also the label of its result column. */
  public static final String DEFAULT_NAME = "EXPR";

  private final String functionName;

  /**
   * A function given no name is named DEFAULT_NAME, which then also labels its result column.
   */
  public ScalarFunctionBase(String functionName) {
    this.functionName = functionName;
  }

  public String getFunctionName() {
    return functionName;
  }

  /** The result, as an expression carrying its column metadata, of a call with these arguments. */
  protected abstract PhysicalExpression resolveType(PhysicalExpression[] arguments);
}
