/*
 * Returns the day of week of its single argument, converted to a date, plus one, or null when that
 * argument is null.
 */
package CyvoVel;

public class DayOfWeekFunction extends ScalarFunction{

	public DayOfWeekFunction(){
		super("DAYOFWEEK",4,1,1);
	}
	@Override
	public Object evaluate(EvaluationContext context, Object[] objs) throws Exception
	{ 
	  validateArguments(objs);
	  if (isNull(objs[0]))
	   return null;
	  return converter.toDate(objs[0], new CalendarDate()).getDayOfWeek() + 1;
	}

}
