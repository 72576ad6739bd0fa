/*
 * Virtual column named _ROW_NUMBER_ whose value is the current row's number. Its expression, a
 * RowNumberCursor, remembers the row set when prepared and, on each evaluation, wraps the cursor's
 * row number as an INTEGER together with that row set's index base.
 */
package CyvoVel;

import java.sql.Types;
import java.util.List;

class RowNumberColumn extends VirtualColumn
{
	private int rowNumber;

	public RowNumberColumn(TableReference table, RowProvider cursor)
	{
		super(table, "_ROW_NUMBER_", cursor);
		// Integer.MAX_VALUE stays as the length until setLength is called while the column has no
		// source; once a source is set, setLength is ignored.
		rowNumber = Integer.MAX_VALUE;
		setExpressions(null, new RowNumberCursor(this));
	}

	@Override
	protected Column buildMetadata(EvaluationContext context)
			throws Exception
	{
		return new Column(-1, "", "", "", "", this.getTableName(), this.getName(), Types.INTEGER, 0, 11, 0, 0, false, false, false, true, true, false, false, null, null, null);
	}

	@Override
	protected Value resolveValue(List<Value> row, Object context)
			throws Exception
	{
		return row.get(0);
	}

	@Override
	protected Value resolveDefault(List<Value> row)
			throws Exception
	{
		return row.get(0);
	}

	@Override
	public void setLength(int rowNumber)
	{
		if (this.getSource() == null)
		{
			this.rowNumber = rowNumber;
		}
	}

	@Override
	public int getLength()
	{
		return this.rowNumber;
	}

	public static class RowNumberCursor extends ColumnExpression
	{
		private RowSet source;

		public RowNumberCursor(RowProvider source)
		{
			super(new LiteralValue(ValueType.NULL, null), source, null);
		}

		private RowNumberCursor(RowNumberCursor original)
				throws Exception
		{
			// A copy does not carry source over, so each copy needs prepare before evaluate.
			super(original);
		}

		@Override
		public void prepare(EvaluationContext context)
				throws Exception
		{
			super.prepare(context);

			source = context.getRowSet();
		}

		@Override
		public Value evaluate(RowCursor cursor)
				throws Exception
		{
			return new TypedValue(cursor.getRowNumber(), Types.INTEGER, this.source.getIndexBase());
		}

		@Override
		protected Expression copy()
				throws Exception
		{
			return new RowNumberCursor(this);
		}
	}
}
