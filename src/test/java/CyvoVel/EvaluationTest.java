package CyvoVel;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Types;
import java.time.Clock;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class EvaluationTest {

  /**
   * A column of table t with the given name and java.sql.Types code. The other arguments are the
   * same for every column here.
   */
  private static Column column(String name, int type) {
    return new Column(-1, "", "", "", "", "t", name, type, 0, 0, 0, 0, false, false, false, true, true, false,
      false, null, null, null);
  }

  private static SelectStatement select(String sql) throws Exception {
    return (SelectStatement) SqlParser.parse(sql).getStatement();
  }

  /** Each select item's value for each row of Name values. */
  private static List<Object> selectValues(String sql, Object... names) throws Exception {
    SelectStatement select = select(sql);
    // A one-column schema, so each value passed in is one row.
    RowCursor cursor = new RowCursor(new RowSchema(new Column[] { column("Name", Types.VARCHAR) }));
    QueryEvaluator evaluator = new QueryEvaluator(new EvaluationContext(), null);
    List<Object> values = new ArrayList<Object>();
    for (Object name : names) {
      // Values are added row by row, each select item in turn. For two items over "x" and "y" that
      // is [item1(x), item2(x), item1(y), item2(y)].
      cursor.next(new Object[] { name });
      for (SortItem item : select.getColumns()) {
        values.add(evaluator.evaluate(item, cursor));
      }
    }
    return values;
  }

  /** The rows of (Name, Amount, Created) that pass the statement's WHERE. */
  private static List<Object> filter(String sql, Object[] parameters, Object[]... rows) throws Exception {
    RowFilter filter = new RowFilter(select(sql).getCriteria(), parameters);
    // The order must match the row arrays: Name, Amount, Created.
    Column[] columns = { column("Name", Types.VARCHAR), column("Amount", Types.INTEGER), column("Created", Types.TIMESTAMP) };
    List<Object> passed = new ArrayList<Object>();
    for (Object[] row : rows) {
      if (filter.matches(columns, row)) {
        passed.add(row[0]);
      }
    }
    return passed;
  }

  @Test
  void scalarFunctionsThroughTheParserAndTheRegistry() throws Exception {
    List<Object> v = selectValues("SELECT CHARINDEX('a', 'bab'), CHARINDEX('b', Name, 3), ATN2(1, 1), "
      + "DAYOFWEEK('2024-01-07'), DAYOFYEAR({d '2024-02-01'}), [NCHAR](65), [NCHAR](NULL), REPEAT('ab', 2) FROM t", "abcb");
    // CHARINDEX is 1-based: 'a' in "bab" is 2. The search for 'b' in "abcb" starts at 3 and finds
    // 4. 2024-01-07 is a Sunday, which gives 1, and February 1 is day 32.
    assertEquals(Arrays.asList(2, 4, Math.atan2(1, 1), 1, 32, "A", null, "abab"), v);
  }

  @Test
  void rowNumberCountsTheRows() throws Exception {
    assertEquals(Arrays.asList(1, "x", 2, "y"), selectValues("SELECT _ROW_NUMBER_, Name FROM t", "x", "y"));
  }

  @Test
  void whereFilterAppliesWhatKintoneCannot() throws Exception {
    Object[] a = { "axe", 5, null }, b = { "box", 1, null }, c = { "yy", 9, null }, d = { null, 9, null };
    // Only "axe" has an 'x' and Amount >= 3. In the next query, "box" passes through LIKE 'B%', so
    // LIKE ignores case. "yy" passes through IN, "axe" fails the NOT, and the null Name fails
    // because NOT of unknown is still unknown.
    assertEquals(Arrays.asList("axe"), filter("SELECT * FROM t WHERE CHARINDEX('x', Name) > 0 AND Amount >= ?",
      new Object[] { 3 }, a, b, c, d));
    // NULL makes a comparison unknown: neither it nor its NOT passes; OR, LIKE and IN
    assertEquals(Arrays.asList("box", "yy"), filter("SELECT * FROM t WHERE NOT Name = 'axe' AND (Name LIKE 'B%' OR Amount IN (9, NULL))",
      null, a, b, c, d));
    assertEquals(Arrays.asList((Object) null), filter("SELECT * FROM t WHERE Name IS NULL", null, a, d));
  }

  @Test
  void dateRangesForAFixedDate() throws Exception {
    // The clock is static and shared, so the finally block must restore it.
    CalendarDate.clock = Clock.fixed(LocalDateTime.of(2024, 5, 15, 10, 0).atZone(ZoneId.systemDefault()).toInstant(),
      ZoneId.systemDefault());
    try {
      DateRangeFunction year = FunctionRegistry.findRange("this_year", new EvaluationContext());
      assertEquals("2024-01-01 00:00:00", year.getStart().getValue().getValue());
      // The end is exclusive: the year's range stops at the next year's first instant.
      assertEquals("2025-01-01 00:00:00", year.getEnd().getValue().getValue());
      // Created is given both as text and as a Timestamp, and both must compare.
      Object[] june = { "june", 0, "2024-06-30 23:59:59" }, july = { "july", 0, "2024-07-01 00:00:00" },
        dec = { "dec", 0, java.sql.Timestamp.valueOf("2024-12-31 23:00:00") }, jan = { "jan", 0, "2025-01-01 00:00:00" };
      assertEquals(Arrays.asList("june", "july", "dec"),
        filter("SELECT * FROM t WHERE Created = THIS_YEAR()", null, june, july, dec, jan));
      // From May 15 the next two quarters are July 1 up to January 1. So june falls before the
      // range and jan at its exclusive end.
      assertEquals(Arrays.asList("july", "dec"),
        filter("SELECT * FROM t WHERE Created = NEXT_N_QUARTERS(2)", null, june, july, dec, jan));
      assertEquals(Arrays.asList("jan"), filter("SELECT * FROM t WHERE NEXT_N_QUARTERS(2) < Created", null, june, july, dec, jan));
    } finally {
      CalendarDate.clock = Clock.systemDefaultZone();
    }
  }

  @Test
  void hoppingWindowGroupsOverlappingRows() throws Exception {
    FunctionCall call = (FunctionCall) select("SELECT HoppingWindow([second], 4, 2) FROM t").getColumns().get(0);
    WindowFunctionBase window = FunctionRegistry.createWindow(call, new EvaluationContext());
    // A window of 4 that hops by 2 over 1..6 gives [1-4], [3-6], and a last, shorter [5,6].
    assertEquals(Arrays.asList(Arrays.asList(1, 2, 3, 4), Arrays.asList(3, 4, 5, 6), Arrays.asList(5, 6)),
      window.group(new RowCursor(new RowSchema(new Column[0])), Arrays.asList(1, 2, 3, 4, 5, 6)));
  }

  @Test
  void wrongCallsGiveSqlErrors() throws Exception {
    CatalogException e = assertThrows(CatalogException.class, () -> selectValues("SELECT CHARINDEX('a') FROM t", "x"));
    // The argument count and its allowed range appear in the message.
    assertEquals("The function CHARINDEX takes 2 to 3 arguments; 1 given.", e.getMessage());
    e = assertThrows(CatalogException.class, () -> selectValues("SELECT NOSUCH(Name) FROM t", "x"));
    assertEquals("The function 'NOSUCH' is not supported.", e.getMessage());
    e = assertThrows(CatalogException.class, () -> filter("SELECT * FROM t WHERE Nope = 1", null, new Object[] { "a", 1, null }));
    assertEquals("Unable to find the 'Nope' column in the ResultSet.", e.getMessage());
    assertThrows(CatalogException.class, () -> selectValues("SELECT DAYOFYEAR('soon') FROM t", "x"));
  }
}
