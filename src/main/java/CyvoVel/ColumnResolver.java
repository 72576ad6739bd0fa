/*
 * Evaluates a column reference against result rows. On first use it finds the column's position in
 * the row's column array and caches it in index, so later rows reuse that position without
 * matching again. The result type is also looked up once, through the schema's findColumn, and
 * cached. The normalized name is cached the same way. A column that cannot be found throws instead
 * of yielding null.
 */
package CyvoVel;

class ColumnResolver
  extends ComputedExpression
{
  private final SortItem column;
  private int index;
  private DataTypeInfo returnType;
  private String name;

  public ColumnResolver(SortItem column)
  {
    this.column = column;
    this.index = -1;
  }

  @Override
  public Object evaluate(RowSchema table, DataRow record)
    throws Exception
  {
    // The index found for the first record is reused for every later record, whatever that
    // record's columns are.
    return record.getValue(findIndex(record.getColumns()));
  }

  @Override
  public DataTypeInfo getResultType(RowSchema table)
    throws Exception
  {
    if (this.returnType == null) {
      Column found = table.findColumn(this.column);
      if (found == null) {
        throw ErrorMessages.create("", "The column '{0}' was not found.", new Object[] { this.column.hasAlias() ? this.column.getAlias() : this.column.getName() });
      }

      // Only the type, size, precision and scale of the found column are kept.
      this.returnType = new DataTypeInfo(found.getDataType(), found.getColumnSize(), found.getPrecision(), found.getScale());
    }

    return this.returnType;
  }

  public String getNormalizedName()
  {
    if (this.name == null) {
      // The lowercased name is computed once; a null column name would throw here.
      this.name = this.column.getName().toLowerCase();
    }
    return this.name;
  }

  /**
   * Matches on the candidate's label equalling this column's alias (its name when it has none),
   * ignoring case. The table alias is compared only when both sides have one.
   */
  private int findIndex(Column[] columns) throws Exception {
    if (this.index == -1) {
      if (columns != null) {
        TableReference table = this.column.getTable();
        String alias = this.column.hasAlias() ? this.column.getAlias() : this.column.getName();

        for (int j = 0; j < columns.length; j++) {
          Column candidate = columns[j];
          String tableAlias;

          if (((table == null) || ((tableAlias = table.getAlias()) == null) || (candidate.getTableAlias() == null) || (PlatformUtils.equalsIgnoreCase(tableAlias, candidate.getTableAlias())))
                  && (PlatformUtils.equalsIgnoreCase(alias, candidate.getLabel())))
          {
            this.index = j;
            break;
          }
        }

      }

      // index is still -1 both when columns is null and when nothing matched, so both cases raise
      // the same error.
      if (this.index == -1)
        throw ErrorMessages.create("Formula", "Unable to find the '{0}' column in the ResultSet.", new Object[] { this.column
          .hasAlias() ? this.column.getAlias() : this.column.getName() });
    }
    return this.index;
  }
}
