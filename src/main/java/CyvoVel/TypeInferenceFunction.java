/*
 * Resolves a scalar function's result metadata from the column of its first argument, keeping that
 * column's size and naming the result after the function. When the first argument has no column,
 * no type is resolved and null is returned.
 */
package CyvoVel;

import java.sql.Types;

class TypeInferenceFunction extends ScalarFunctionBase
{
  public TypeInferenceFunction()
  {
    super(DEFAULT_NAME);
  }

  protected TypeInferenceFunction(String functionName)
  {
    super(functionName);
  }

  @Override
  protected PhysicalExpression resolveType(PhysicalExpression[] physicalExpressions)
  {
    Column column = physicalExpressions[0].getColumn();

    if (column == null)
    {
      return null;
    }

    int dataType = column.getDataType();

    // DECIMAL is kept, every other type is reported as DOUBLE
    switch (dataType)
    {
      case Types.DECIMAL:
        break;

      default:
        dataType = Types.DOUBLE;
        break;
    }

    // The function name fills both the name and label slots, and precision and scale are set to
    // zero whatever the source column had.
    Column metaData = new Column(-1, "", "", "", "", getFunctionName(), getFunctionName(), dataType, 0, column.getColumnSize(),
            0, 0, false, false, false, true, true, false, false, null, null,
            null);

    return new MetadataExpression(metaData, null);
  }
}
