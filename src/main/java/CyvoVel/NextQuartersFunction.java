/*
 * Computes a date range of whole calendar quarters, starting at midnight on the first day of the
 * next quarter. The end lies count quarters after that start, and both ends are formatted with the
 * evaluation context's date format as DATETIME literals.
 */
package CyvoVel;

class NextQuartersFunction extends DateRangeFunction {
	public NextQuartersFunction(EvaluationContext context) {
		super(context);
	}

	@Override
	public String getName() {
		return "NEXT_N_QUARTERS";
	}

	@Override
	public LiteralValue getStart() {
		CalendarDate date = new CalendarDate();
		// Moves to the month that opens the next quarter; if getMonth gives 1 for January, May (5)
		// gives (5-1)%3 = 1, so 3-1 = 2 months are added, reaching July, and March (3) adds 1 to
		// reach April.
		date.addMonths(3 - ((date.getMonth() - 1) % 3));

		// Rebuilding the date drops the current day and time, so the start is always day 1 at
		// 00:00:00.
		date = new CalendarDate(date.getYear(),
				date.getMonth(), 1, 0, 0, 0);

		return new LiteralValue(ValueType.DATETIME, this.context.getDateFormat()
				.format(date));
	}

	@Override
	public LiteralValue getEnd() {
		CalendarDate date = new CalendarDate();
		// Adds the same step as getStart plus 3*count months; from May with count 2 this is 2 + 6
		// = 8 months, giving January 1 of the next year.
		date.addMonths(3 - ((date.getMonth() - 1) % 3) + (3 * this.count));

		date = new CalendarDate(date.getYear(),
				date.getMonth(), 1, 0, 0, 0);

		return new LiteralValue(ValueType.DATETIME, this.context.getDateFormat()
				.format(date));
	}
}
