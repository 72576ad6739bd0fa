/*
 * Computes the two-argument arctangent, first argument over second, after converting both to
 * double, and returns null if either argument is null.
 */
package CyvoVel;

public class Atan2Function extends ScalarFunction{
	
	public Atan2Function(){
		super("ATN2",8,2,2);
	}
	
	@Override
	public Object evaluate(EvaluationContext context,Object[] args)throws Exception
	{
	   validateArguments(args);
	   if (!isNull(args[0]) && !isNull(args[1]))
	   {
	      return toResult(Math.atan2(converter.toDouble(args[0], 0.0), converter.toDouble(args[1], 0.0)));
	   }
	   return null;
	}

}
