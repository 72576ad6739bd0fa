/*
 * Picks a converter for a pair of columns by their java.sql.Types codes, looking at the first
 * column's type and then at the second. Each converter returned turns a numeric, date, time,
 * timestamp or type-66647 value into a string, and only when the other column is VARCHAR.
 */
package CyvoVel;

import java.sql.Types;

class ColumnTypeFactory {

	public static TypeConverter create(Column column_, Column otherColumn)
			throws Exception {

		int type = column_.getType();
		int othertype = otherColumn.getType();

		switch (type) {
		// Numeric

		case Types.BIGINT:
		case Types.DECIMAL:
		case Types.DOUBLE:
		case Types.FLOAT:
		case Types.INTEGER:
		case Types.NUMERIC:
		case Types.SMALLINT:
		case Types.TINYINT:
			if (othertype == Types.VARCHAR) {
				return new NumberToStringConverter();
			}

			break;

			// Date and times
		case Types.DATE:
			if (othertype == Types.VARCHAR) {
				return new DateToStringConverter();
			}

			break;
		case Types.TIME:
			if (othertype == Types.VARCHAR) {
				return new TimeToStringConverter();
			}

			break;
		case Types.TIMESTAMP:
			if (othertype == Types.VARCHAR) {
				return new TimestampToStringConverter();
			}

			break;
		case 66647:
			if (othertype == Types.VARCHAR) {
				return new TimestampTzToStringConverter();
			}

			break;
		}

		// Null means no converter: the other column is not VARCHAR, or the first column's type has
		// no case above.
		return null;
	}

}
