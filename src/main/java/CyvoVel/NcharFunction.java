package CyvoVel;

/**
* NCHAR numeric value to string function
*/

public class NcharFunction extends ScalarFunction {
  /**
* Constructor with required parameters
*/

  public NcharFunction() {
    super("NCHAR", 12, 1, 1);
  }
  /**
* Returns the character for the given code, or null when the code is outside 0..65535
*/

  @Override
  public Object evaluate(EvaluationContext context, Object[] args) throws Exception {
    validateArguments(args);
    if (isNull(args[0])) return null;
    int iv = converter.toInt(args[0], -1);
    return ((iv < 0) || (iv > 65535)) ? null : (Object) ("" + (char) iv);
  }
}
