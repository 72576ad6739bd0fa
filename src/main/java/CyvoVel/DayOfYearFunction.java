package CyvoVel;

public class DayOfYearFunction extends ScalarFunction {

   public DayOfYearFunction()
   {
      super("DAYOFYEAR", 4, 1, 1);
   }

   @Override
   public Object evaluate(EvalContext context, Object[] args) throws Exception
   {
      checkArguments(args);
      if (isNull(args[0]))
         return null;
      // Returns null for a null argument rather than throwing. checkArguments runs first so that a
      // wrong argument count fails before args[0] is read.
      return converter.toDate(args[0], new ConversionOptions()).getDayOfYear();
   }
}
