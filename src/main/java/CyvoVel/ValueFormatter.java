package CyvoVel;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes a value as text for each row of a range of rows: a list value gives its items in turn,
 * any other value the same text on every row. Null stays null.
 */
public class ValueFormatter {

  public Object format(Object value, int firstRow, int lastRow, String pattern) {
    List<String> texts = new ArrayList<String>();
    for (int row = firstRow; row <= lastRow; row++) {
      // A list gives the item at row - firstRow. Example: rows 2 to 4 take items 0 to 2, so the
      // list needs that many items.
      Object item = value instanceof List ? ((List<?>) value).get(row - firstRow) : value;
      // A null item stays null rather than becoming text.
      texts.add(item == null ? null : text(item, pattern));
    }
    return texts;
  }

  /** The plain text of a value. */
  protected String text(Object value, String pattern) {
    return new ValueConversions().asString(value, null);
  }
}
