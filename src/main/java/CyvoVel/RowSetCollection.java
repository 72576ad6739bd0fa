/*
 * Holds distinct rows as value tuples built under one schema, so adding a row can report whether
 * it was new.
 */
package CyvoVel;

import java.util.HashSet;

class RowSetCollection
  extends HashSet<ValueTuple>
{
  private TupleSchema schema;
  
  public RowSetCollection(TupleSchema tupleSchema)
  {
    schema = tupleSchema;
  }
  
  private ValueTuple buildRow(DataRow row, int[] mask)
    throws Exception
  {
    Column[] columns = row.getColumns();
    ValueTupleList tuple = new ValueTupleList(schema);
    if (mask == null) {
      tuple.ensureCapacity(columns.length);
    }
    for (int i = 0; i < columns.length; i++) {
      // A mask entry of 0 drops that column, while columns past the mask's end are kept. So mask
      // {1,0} over three columns keeps columns 0 and 2.
      if ((mask == null) || (i >= mask.length) || (mask[i] != 0)) {
        tuple.addValue(new TupleValue(row.getValue(i), columns[i].getDataType(), schema.getSettings()));
      }
    }
    return tuple;
  }
  
  ValueTuple createRow(DataRow row)
    throws Exception
  {
    return buildRow(row, null);
  }
  
  ValueTuple addRow(DataRow row, int[] mask)
    throws Exception
  {
    ValueTuple candidate = buildRow(row, mask);
    int previousSize = size();
    add(candidate);
    // An unchanged size means an equal tuple was already present, so null signals a duplicate. A
    // new row is returned with all columns, even when only the masked ones were compared.
    if (previousSize == size()) {
      return null;
    }
    return mask == null ? candidate : buildRow(row, null);
  }
}
