package CyvoVel;

public class DayOfYearFunction extends ScalarFunction {

   public DayOfYearFunction()
   {
      super("DAYOFYEAR", 4, 1, 1);
   }

   @Override
   public Object evaluate(EvaluationContext context, Object[] args) throws Exception
   {
      validateArguments(args);
      if (isNull(args[0]))
         return null;
      // Returns null for a null argument rather than throwing. validateArguments runs first so that a
      // wrong argument count fails before args[0] is read.
      return converter.toDate(args[0], new CalendarDate()).getDayOfYear();
   }
}
