package CyvoVel;

/**
 * A SQL function evaluated on this side, one row at a time. It names itself, its java.sql.Types
 * result type and how many arguments it takes; FunctionRegistry finds it by that name.
 */
public abstract class ScalarFunction {
  /** Reads the arguments as numbers, text and dates. */
  protected final ValueConversions converter = new ValueConversions();
  private final String name;
  private final int returnType;
  private final int minArgs;
  private final int maxArgs;

  public ScalarFunction(String name, int returnType, int minArgs, int maxArgs) {
    this.name = name;
    this.returnType = returnType;
    this.minArgs = minArgs;
    this.maxArgs = maxArgs;
  }

  public String getName() {
    return name;
  }

  /** The function's value for the argument values; null is SQL NULL. */
  public abstract Object evaluate(EvaluationContext context, Object[] args) throws Exception;

  /** Fails unless the number of arguments is within the function's range. */
  protected void validateArguments(Object[] args) throws CatalogException {
    // A null argument array counts as zero arguments.
    int count = args == null ? 0 : args.length;
    if (count < minArgs || count > maxArgs) {
      // Min 1 and max 3 give "1 to 3"; min 2 and max 2 give "2".
      String wanted = minArgs == maxArgs ? String.valueOf(minArgs) : minArgs + " to " + maxArgs;
      throw new CatalogException("FunctionArguments", "The function " + name + " takes " + wanted
        + " arguments; " + count + " given.");
    }
  }

  protected boolean isNull(Object value) {
    return value == null;
  }

  /** A computed number as a value of the function's result type. */
  protected Object toResult(double value) {
    // The converter gets Java's double text, so 3 arrives as "3.0" and ten billion as "1.0E10",
    // whatever the result type.
    return converter.toValue(String.valueOf(value), returnType);
  }
}
