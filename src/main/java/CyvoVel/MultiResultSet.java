/*
 * Chains several result sets behind one cursor. cursor indexes the active set, and currentRow
 * counts moves made across all of the sets. next and previous try the active set first. When it
 * runs out, they walk forward or back through the list until some set yields a row. Value reads
 * are refused while currentRow is -1, which is the state before the first successful next.
 */
package CyvoVel;

import java.util.Vector;

public class MultiResultSet implements DataResultSet {
	private Vector<DataResultSet> resultSets = new Vector<>();
	private int currentRow = -1;
	private int cursor = 0;

	public void addResultSet(DataResultSet newRS) throws DataException {
		if (newRS == null) { throw new DataException("MultipleResultSet",
				"The result set cannot be null"); }
		resultSets.add(newRS);
	}

	private DataResultSet nextResultSet() {
		DataResultSet rs = null;
		// cursor moves only if another set exists, so after the last set is exhausted it stays on
		// that set.
		if (cursor + 1 < resultSets.size()) {
			rs = resultSets.get(++cursor);
		}
		return rs;
	}

	private DataResultSet previousResultSet() {
		DataResultSet rs = null;
		if (cursor - 1 >= 0) {
			rs = resultSets.get(--cursor);
		}
		return rs;
	}

	public boolean previous() throws DataException {
		boolean hasMore = true;
		try {
			// With no sets added, get(cursor) throws, and the catch turns that into a
			// DataException.
			hasMore = resultSets.get(cursor).previous();
			// if no more records are left then step back through the earlier result sets...
			if (hasMore == false) {
				DataResultSet rs = null;
				while ((rs = previousResultSet()) != null) {
					hasMore = rs.previous();
					// if there is a record, we're done.
					if (hasMore == true) {
						break;
					}
				}
			}
			if (hasMore) {
				currentRow--;
			}
		} catch(Exception e) {
			throw new DataException("MultipleResultSet",
			ExceptionUtil.getMessage(e));
		}
		return hasMore;
	}

	public boolean next() throws DataException {
		boolean hasMore = true;
		try {
			// when empty, resultSets will be nothing
			hasMore = resultSets.size() > 0 && resultSets.get(cursor).next();
			// if no more records are left then check whether there are more result sets...
			if (hasMore == false) {
				DataResultSet rs = null;
				while ((rs = nextResultSet()) != null) {
					hasMore = rs.next();
					// if there is a record, we're done.
					if (hasMore == true) {
						break;
					}
				}
			}
			if (hasMore) {
				currentRow++;
			}
		} catch(Exception e) {
			throw new DataException("MultipleResultSet",
			ExceptionUtil.getMessage(e));
		}
		return hasMore;
	}

	public boolean absolute(int rowNo) throws DataException{
		boolean moved = false;
		try {
			// Moves only within the active set and sets currentRow to rowNo, so currentRow then
			// counts rows of that set alone.
			moved = resultSets.get(cursor).absolute(rowNo);
			if (moved) {
				currentRow = rowNo;
			}
		} catch(Exception ex) {
			throw new DataException("WrapperResultSet", ExceptionUtil.getMessage(ex));
		}
		return moved;
	}

	public void close() throws DataException {
		try {
			// An exception from any set ends the loop and is rethrown as a DataException.
			for (DataResultSet rs : resultSets) {
				rs.close();
			}
		}
		catch (Exception ex) {
			throw new DataException("WrapperResultSet",ExceptionUtil.getMessage(ex));
		}
	}

	public Column[] getColumns() throws DataException {
		try {
			if (resultSets.size() > 0) {
				return resultSets.get(cursor).getColumns();
			}
			// No sets added gives an empty column array.
			return new Column[0];
		}
		catch (Exception ex) {
			throw new DataException("WrapperResultSet",ExceptionUtil.getMessage(ex));
		}
	}

	public Object getValue(int index) throws DataException{
		if(currentRow == -1){
			throw new DataException("WrapperResultSet", Messages.translate("You must iterate through the result set and check for the next row before reading from it."));
		}
		try {
			return resultSets.get(cursor).getValue(index);
		}
		catch (Exception ex) {
			throw new DataException("WrapperResultSet",ExceptionUtil.getMessage(ex));
		}
	}

	public Object getValue(int rowNo, int column) throws Exception{
		if(currentRow == -1){
			throw new DataException("WrapperResultSet", Messages.translate("You must iterate through the result set and check for the next row before reading from it."));
		}
		try {
			return resultSets.get(cursor).getValue(rowNo, column);
		}
		catch (Exception ex) {
			throw new DataException("WrapperResultSet",ExceptionUtil.getMessage(ex));
		}
	}

	/**
	 * Both values come from the active set, not from the running total in currentRow.
	 */
	public int getCurrentRow() {
		return resultSets.get(cursor).getCurrentRow();
	}

	public int getRowCount() throws Exception {
		return resultSets.get(cursor).getRowCount();
	}

	/**
	 * The listener is not stored, so no callbacks are ever made.
	 */
	public void setListener(ResultSetListener cblistener) {}
}
