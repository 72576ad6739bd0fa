/*
 * canTranslate picks out calls named REPEAT. translate then renames a two-argument call to
 * REPLICATE, keeping its arguments, and returns a call of any other arity unchanged.
 */
package CyvoVel;

/**
 * Translates REPEAT with two arguments into REPLICATE.
 */
class RepeatFunction
  extends FunctionTranslator
  implements FunctionMapping
{
  private static final String REPEAT_NAME = "REPEAT";

  @Override
  public SqlNode translate(SortItem scalarFunction)
    throws Exception
  {
    // translate expects a node that canTranslate accepted; anything other than a FunctionCall
    // fails this cast.
    FunctionCall sqlScalarFunction = (FunctionCall)scalarFunction;

    ExpressionList expressions = sqlScalarFunction.getArguments();

    if (expressions.size() == 2) {
      return renameFunction("REPLICATE", expressions, sqlScalarFunction);
    }

    return scalarFunction;
  }

  @Override
  public boolean canTranslate(SortItem scalarFunction)
  {
    return isFunctionNamed("REPEAT", scalarFunction);
  }
}
