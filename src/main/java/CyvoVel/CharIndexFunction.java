/*
 * CHARINDEX scalar function: the second argument is the text searched, and the first, with an
 * optional third, forms the search terms for StringSearchUtil.find.
 */
package CyvoVel;

public class CharIndexFunction extends ScalarFunction
{
  private static final StringSearchUtil helper = new StringSearchUtil();

  public CharIndexFunction()
  {
    super("CHARINDEX", 4, 2, 3);
  }


  @Override
  public Object evaluate(EvaluationContext context, Object[] args) throws Exception
  {
    String text;

    validateArguments(args);
    // Only the first two arguments are null-checked, and either being null gives null.
    if (isNull(args[0]) || isNull(args[1]))
    {
      return null;
    }

    if (args.length == 2)
    {
      text = helper.find(converter.asString(args[1], null), new String[] { converter.asString(args[0], null) });
    }
    else
    {
      text = helper.find(converter.asString(args[1], null), new String[] { converter.asString(args[0], null), converter.asString(args[2], null) });
    }

    return converter.toValue(text, -1);
  }

}
