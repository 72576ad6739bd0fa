package CyvoVel;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * A session's result (not java.sql.ResultSet): its columns and its rows, held in memory.
 */
public class ResultSet implements DataResultSet {
  private final Column[] columns;
  private final List<Object[]> rows = new ArrayList<Object[]>();
  /**
   * -1 stands before the first row and rows.size() after the last.
   */
  private int current = -1;

  public ResultSet(Column[] columns) {
    this.columns = columns;
  }

  public void addRow(Object[] values) {
    rows.add(values);
  }

  @Override
  public boolean next() {
    return absolute(current + 1);
  }

  @Override
  public boolean previous() {
    return absolute(current - 1);
  }

  @Override
  public boolean absolute(int rowNo) {
    // Clamped to -1..size, so with 3 rows absolute(7) leaves current at 3 and returns false; a
    // following previous() then lands on row 2.
    current = Math.max(-1, Math.min(rowNo, rows.size()));
    return current >= 0 && current < rows.size();
  }

  @Override
  public void close() {
    rows.clear();
    current = -1;
  }

  @Override
  public Column[] getColumns() {
    return columns;
  }

  @Override
  public Object getValue(int index) throws DataException {
    if (current < 0 || current >= rows.size()) {
      throw new DataException("ResultSet", "The cursor is not on a row.");
    }
    return rows.get(current)[index];
  }

  @Override
  public Object getValue(int rowNo, int column) {
    // There is no cursor check here; rowNo counts from 0.
    return rows.get(rowNo)[column];
  }

  @Override
  public int getCurrentRow() {
    return current;
  }

  @Override
  public int getRowCount() {
    return rows.size();
  }

  /**
   * A text value as a value of the java.sql.Types type: numbers, booleans, dates and times are
   * parsed (an empty text is null for them; a timestamp with a zone or Z is that instant); a text
   * that does not parse stays text.
   */
  public static Object toValue(String text, int type) {
    if (text == null) {
      return null;
    }
    String s = text.trim();
    // Empty text stays text for the character types and is null for all others.
    if (s.length() == 0 && type != Types.VARCHAR && type != Types.CHAR && type != Types.LONGVARCHAR) {
      return null;
    }
    try {
      switch (type) {
        case Types.BIT:
        case Types.BOOLEAN:
          return s.equalsIgnoreCase("true") || s.equals("1") ? Boolean.TRUE
              : s.equalsIgnoreCase("false") || s.equals("0") ? Boolean.FALSE : text;
        case Types.TINYINT:
        case Types.SMALLINT:
        case Types.INTEGER:
          return Integer.valueOf(s);
        case Types.BIGINT:
          return Long.valueOf(s);
        case Types.REAL:
          return Float.valueOf(s);
        case Types.FLOAT:
        case Types.DOUBLE:
          return Double.valueOf(s);
        case Types.NUMERIC:
        case Types.DECIMAL:
          return new BigDecimal(s);
        case Types.DATE:
          // Keeps the first 10 characters, so a timestamp text gives its date.
          return Date.valueOf(LocalDate.parse(s.length() > 10 ? s.substring(0, 10) : s));
        case Types.TIME:
          // For example, 12:30 becomes 12:30:00 and 12:30:45.5 becomes 12:30:45; text shorter than
          // 8 throws and stays text.
          return Time.valueOf(s.length() == 5 ? s + ":00" : s.substring(0, 8));
        case Types.TIMESTAMP:
          if (s.length() == 10) {
            // A bare date is midnight of that day.
            return Timestamp.valueOf(LocalDate.parse(s).atStartOfDay());
          }
          s = s.replace(' ', 'T');
          if (s.endsWith("Z") || s.matches(".*[+-]\\d\\d:?\\d\\d$")) {
            // OffsetDateTime.parse needs a colon in the offset, so +0530 is rewritten to +05:30.
            return Timestamp.from(OffsetDateTime.parse(s.endsWith("Z") ? s : s.replaceAll("([+-]\\d\\d)(\\d\\d)$", "$1:$2")).toInstant());
          }
          return Timestamp.valueOf(LocalDateTime.parse(s));
        default:
          return text;
      }
    } catch (RuntimeException e) {
      // Number and date parse failures are RuntimeExceptions and give back the untrimmed text.
      return text;
    }
  }
}
