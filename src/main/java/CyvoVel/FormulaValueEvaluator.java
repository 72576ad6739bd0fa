/*
 * Yields a constant value taken from the stored Value2, formatted over the row span it covers.
 * evaluate takes that span from getSize. For numbers it uses a NumberValueFormatter created on
 * first use; for other types it uses the context's formatter.
 */
package CyvoVel;

/**
 * Evaluates a formula value against a result set.
 */
final class FormulaValueEvaluator extends ValueEvaluator {

	public static final FormulaValueEvaluator INSTANCE = new FormulaValueEvaluator(
			Value2.createDefault());

	private final Value2 metadata;
	private ValueSize cachedResult;
	private ValueFormatter numberFormatter;

	public FormulaValueEvaluator(Value2 metadata) {
		this.metadata = metadata;
	}

	public Object evaluate(EvaluationContext context, DataResultSet resultSet) throws Exception {
		if (metadata == null) { return null;
		}

		ValueType type = metadata.getType();
		if (ValueType.NULL == type) { return null; }
		ValueSize resultSize = getSize(context);

		ValueFormatter format;
		if (type == ValueType.NUMBER) {
			if (numberFormatter == null) {
				numberFormatter = new NumberValueFormatter();
			}
			format = numberFormatter;
		}
		else {
			format = context.getFormatter();
		}
		return format.format(metadata.getValue(), resultSize.firstRow, resultSize.lastRow, null);
	}

	public ValueSize getSize(EvaluationContext context) throws Exception {
		// Computed once per instance: an explicit metadata size wins, otherwise RangeHelper
		// resolves getRowCount rows against the context's result set. Later calls with other
		// contexts get the cached first answer.
		if (cachedResult == null) {
			if (metadata.getSize() != null) {
				cachedResult = metadata.getSize();
			}
			else {
				int reqRows = metadata.getRowCount();
				int[] range = RangeHelper.resolve(context.getResultSet(), reqRows, null, null, null, false);
				cachedResult = new ValueSize(reqRows, range[0], range[1], range[2]);
			}
		}
		return cachedResult;
	}

	/**
	 * Always true, whatever the metadata holds.
	 */
	public boolean isConstant() throws Exception {
		return true;
	}
}
