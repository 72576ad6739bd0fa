package CyvoVel;

/**
 * REPLICATE(text, n): the text n times over; null if either argument is null or n is negative.
 * REPEAT(text, n) is translated into it (RepeatFunction).
 */
public class ReplicateFunction extends ScalarFunction {

  public ReplicateFunction() {
    super("REPLICATE", 12, 2, 2);
  }

  @Override
  public Object evaluate(EvaluationContext context, Object[] args) throws Exception {
    validateArguments(args);
    // A null or unconvertible count falls back to -1, which the check below turns into a null
    // result.
    int times = converter.toInt(args[1], -1);
    // A negative count returns null here because String.repeat would throw for it.
    if (isNull(args[0]) || isNull(args[1]) || times < 0) {
      return null;
    }
    return converter.asString(args[0], null).repeat(times);
  }
}
