package cdata.jdbc.kintone;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import kintone.KintoneStandIn;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Reading and writing Apps, Comments, app and subtable tables through the driver, against the stand-in. */
class KintoneDataTest {
  private HttpServer standIn;
  private Connection c;

  /**
   * Tests write data, so each one starts a new server from sample-data.json.
   */
  @BeforeEach
  void start() throws Exception {
    standIn = KintoneStandIn.start(0, Path.of("stubs/kintone/sample-data.json"));
    c = open("User=alice;Password=alice-pass");
  }

  @AfterEach
  void stop() throws SQLException {
    c.close();
    standIn.stop(0);
  }

  private Connection open(String settings) throws SQLException {
    // CheckForSubtablesIn=* exposes subtable tables such as Orders_Lines.
    return DriverManager.getConnection("jdbc:kintone:URL=http://127.0.0.1:" + standIn.getAddress().getPort()
        + ";CheckForSubtablesIn=*;" + settings);
  }

  /** Each row's values joined by '|'. */
  private static List<String> rows(Connection c, String sql) throws SQLException {
    // A null value is appended as "null".
    ResultSet rs = c.createStatement().executeQuery(sql);
    List<String> rows = new ArrayList<>();
    while (rs.next()) {
      StringBuilder row = new StringBuilder();
      for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
        row.append(i > 1 ? "|" : "").append(rs.getString(i));
      }
      rows.add(row.toString());
    }
    return rows;
  }

  private int update(String sql) throws SQLException {
    return c.createStatement().executeUpdate(sql);
  }

  @Test
  void appsWithTheirFilters() throws Exception {
    assertEquals(List.of("1|Customers|alice", "2|Orders|bob"), rows(c, "SELECT AppId, Name, CreatorCode FROM Apps"));
    assertEquals(List.of("2"), rows(c, "SELECT AppId FROM Apps WHERE AppId IN (2, 3)"));
    // LIKE ignores case: '%ORD%' finds Orders.
    assertEquals(List.of("Orders"), rows(c, "SELECT Name FROM Apps WHERE Name LIKE '%ORD%'"));
    assertEquals(List.of("Customers", "Orders"), rows(c, "SELECT Name FROM Apps WHERE Name LIKE '%'"));
    // A value holding a double quote must still give a working filter. Only ORDERS matches.
    assertEquals(List.of("Orders"), rows(c, "SELECT Name FROM Apps WHERE Code IN ('ORDERS', 'x\"y')"));
    // API-token connection naming two apps. Filtering by AppId still finds app 1.
    try (Connection token = open("AuthScheme=APIToken;APIToken=orders-token,customers-token;AppId=2,1")) {
      assertEquals(List.of("1|Customers"), rows(token, "SELECT AppId, Name FROM Apps WHERE AppId = 1"));
    }
  }

  @Test
  void whereSentOrAppliedHere() throws Exception {
    // The bracketed name is needed for the space and parentheses. The multi-value Tags field comes
    // back as a JSON array.
    assertEquals(List.of("1|Acme Corp|120|1999-04-01|[\"VIP\"]"),
        rows(c, "SELECT RecordId, Company, [Employees (people)], Founded, Tags FROM Customers WHERE Company = 'Acme Corp'"));
    assertEquals(List.of("2"), rows(c, "SELECT RecordId FROM Customers WHERE Company LIKE 'B%'"));
    assertEquals(List.of("3"), rows(c, "SELECT RecordId FROM Customers WHERE Company LIKE '%r%s'"));
    // The literal may stand on the left of the comparison.
    assertEquals(List.of("1", "3"), rows(c, "SELECT RecordId FROM Customers WHERE 40 < [Employees (people)] ORDER BY RecordId"));
    assertEquals(List.of("3", "2"), rows(c, "SELECT RecordId FROM Customers WHERE NOT (Company = 'Acme Corp' AND Rank IN ('A'))"));
    assertEquals(List.of("2"), rows(c, "SELECT RecordId FROM Customers WHERE RecordId > 1 AND NOT Company LIKE '%Crane%'"));
    // Subtable rows are filtered by parent id, a field and row Id together.
    assertEquals(List.of("Nut"), rows(c, "SELECT Item FROM Orders_Lines WHERE OrdersId = 1 AND Qty = 100 AND Id > 1"));
  }

  @Test
  void orderByAndLimitOverPages() throws Exception {
    // One record per page, by offset and by cursor. Results must not depend on paging.
    for (String paging : new String[] { "PageSize=1", "PageSize=1;UseCursor=true" }) {
      try (Connection paged = open("User=alice;Password=alice-pass;" + paging)) {
        // DESC gives Crane Works, Bolt & Nut Ltd, Acme Corp. OFFSET 1 skips the first, and LIMIT 2
        // keeps the other two.
        assertEquals(List.of("2|Bolt & Nut Ltd", "1|Acme Corp"),
            rows(paged, "SELECT RecordId AS r, Company FROM Customers ORDER BY Company DESC LIMIT 2 OFFSET 1"), paging);
        assertEquals(List.of("1"), rows(paged, "SELECT RecordId FROM Customers LIMIT 1 OFFSET 2"), paging);
        // Subtable rows from all parent records, read across pages.
        assertEquals(List.of("2|Cable", "1|Bolt", "1|Nut"), rows(paged, "SELECT OrdersId, Item FROM Orders_Lines"), paging);
      }
    }
  }

  @Test
  void functionsAndRowNumberInSelectList() throws Exception {
    // CHARINDEX counts from 1, so 'an' in 'banana' is at 2. ATN2(1, 1) is pi/4. 2024-01-07 is a
    // Sunday, giving 1.
    assertEquals(List.of("2|0.7853981633974483|1"), rows(c, "SELECT CHARINDEX('an', 'banana'), ATN2(1, 1), DAYOFWEEK('2024-01-07')"));
    assertEquals(java.sql.Types.DOUBLE, c.createStatement().executeQuery("SELECT ATN2(1, 1)").getMetaData().getColumnType(1));
    // _ROW_NUMBER_ follows ORDER BY. DAYOFYEAR of 1999-04-01 is 31 + 28 + 31 + 1 = 91.
    assertEquals(List.of("1|Acme Corp|91", "2|Bolt & Nut Ltd|258", "3|Crane Works|60"),
        rows(c, "SELECT _ROW_NUMBER_, Company, DAYOFYEAR(Founded) FROM Customers ORDER BY Company"));
    // Numbering starts at 1 after OFFSET, so record 2 is row 1.
    assertEquals(List.of("1|2", "2|3"), rows(c, "SELECT _ROW_NUMBER_ AS n, RecordId FROM Customers ORDER BY RecordId LIMIT 2 OFFSET 1"));
    assertEquals("The function 'NOSUCH' is not supported.",
        assertThrows(SQLException.class, () -> rows(c, "SELECT NOSUCH(Company) FROM Customers")).getMessage());
  }

  @Test
  void insertSeveralAndReadThemBack() throws Exception {
    Statement s = c.createStatement();
    // Aliases map the Orders columns onto Customers. Two orders give records 4 and 5, each at
    // revision 1.
    assertEquals(2, s.executeUpdate("INSERT INTO Customers (Company, [Last contact]) SELECT Customer AS Company, "
        + "[Created datetime] AS [Last contact] FROM Orders", Statement.RETURN_GENERATED_KEYS));
    assertEquals(List.of("4|1", "5|1"), rows(s.getGeneratedKeys()));
    assertEquals(List.of("5|Acme Corp|2024-03-04 01:00:00.0", "4|Crane Works|2024-03-06 05:20:00.0"),
        rows(c, "SELECT RecordId, Company, [Last contact] FROM Customers WHERE RecordId > 3"));
  }

  /**
   * Generated keys as RecordId|RevisionId.
   */
  private static List<String> rows(ResultSet keys) throws SQLException {
    List<String> rows = new ArrayList<>();
    while (keys.next()) {
      rows.add(keys.getString("RecordId") + "|" + keys.getString("RevisionId"));
    }
    return rows;
  }

  @Test
  void updateByRecordId() throws Exception {
    Statement s = c.createStatement();
    // A multi-value field is set as comma-separated quoted items. The revision goes from 1 to 2.
    assertEquals(1, s.executeUpdate("UPDATE Customers SET Rank = 'C', Tags = '\"VIP\",\"Partner\"' WHERE RecordId = 1",
        Statement.RETURN_GENERATED_KEYS));
    ResultSet keys = s.getGeneratedKeys();
    assertTrue(keys.next());
    // The key column is found as "revision" in lower case.
    assertEquals("2", keys.getString("revision"));
    assertEquals(List.of("2|C|[\"VIP\",\"Partner\"]"), rows(c, "SELECT Revision, Rank, Tags FROM Customers WHERE RecordId = 1"));
  }

  @Test
  void deleteByRecordIdAndBySelect() throws Exception {
    assertEquals(1, update("DELETE FROM Customers WHERE RecordId = 2"));
    // After record 2 is gone, '%r%' matches Acme Corp and Crane Works, so the last two go.
    assertEquals(2, update("DELETE FROM Customers WHERE RecordId IN (SELECT RecordId FROM Customers WHERE Company LIKE '%r%')"));
    assertEquals(List.of(), rows(c, "SELECT RecordId FROM Customers"));
    assertEquals(2, update("DELETE FROM Orders WHERE RecordId IN (1, 2)"));
    assertEquals(List.of(), rows(c, "SELECT RecordId FROM Orders"));
  }

  @Test
  void subtableRowsInsertedUpdatedDeleted() throws Exception {
    // Double quotes and a backslash must survive the round trip. The new row gets Id 4.
    assertEquals(1, update("INSERT INTO Orders_Lines (OrdersId, Item, Qty) VALUES (1, 'Nut \"M4\" \\ A', 10)"));
    assertEquals(1, update("UPDATE Orders_Lines SET Qty = 5 WHERE OrdersId = 1 AND Id = 2"));
    assertEquals(1, update("DELETE FROM Orders_Lines WHERE OrdersId = 1 AND Id = 1"));
    assertEquals(List.of("2|Nut|5", "4|Nut \"M4\" \\ A|10"), rows(c, "SELECT Id, Item, Qty FROM Orders_Lines WHERE OrdersId = 1"));
  }

  @Test
  void commentsSelectInsertDelete() throws Exception {
    assertEquals(1, update("INSERT INTO Comments (AppId, RecordId, Text) VALUES (1, 2, 'First')"));
    assertEquals(1, update("INSERT INTO Comments (AppId, RecordId, Text) VALUES (1, 2, 'Second')"));
    String list = "SELECT Id, AppId, RecordId, Text, CreatorName FROM Comments WHERE AppId = 1 AND RecordId = 2";
    // Comments come back newest first.
    assertEquals(List.of("2|1|2|Second|Alice Archer", "1|1|2|First|Alice Archer"), rows(c, list));
    assertEquals(1, update("DELETE FROM Comments WHERE AppId = 1 AND RecordId = 2 AND Id = 2"));
    assertEquals(List.of("1|1|2|First|Alice Archer"), rows(c, list));
  }

  @Test
  void preparedValuesAndBatchOfInserts() throws Exception {
    PreparedStatement ps = c.prepareStatement("INSERT INTO Customers (Company, [Employees (people)], Founded) VALUES (?, ?, ?)");
    ps.setString(1, "Delta");
    ps.setInt(2, 3);
    ps.setDate(3, java.sql.Date.valueOf("2021-02-03"));
    ps.addBatch();
    ps.setString(1, "Echo");
    ps.setBigDecimal(2, new java.math.BigDecimal("12.5"));
    // Founded is left empty and reads back as null.
    ps.setNull(3, java.sql.Types.DATE);
    ps.addBatch();
    assertArrayEquals(new int[] { 1, 1 }, ps.executeBatch());
    // LIKE ignores case here too, so '%e%' matches Echo. Echo's 12.5 and Delta's 3 are both below
    // 20.
    PreparedStatement q = c.prepareStatement("SELECT Company, Founded FROM Customers WHERE [Employees (people)] < ? AND Company LIKE ?");
    q.setInt(1, 20);
    q.setString(2, "%e%");
    ResultSet rs = q.executeQuery();
    List<String> found = new ArrayList<>();
    while (rs.next()) {
      found.add(rs.getString(1) + "|" + rs.getDate(2));
    }
    assertEquals(List.of("Echo|null", "Delta|2021-02-03"), found);
  }

  @Test
  void unknownColumnsAndUnsupportedStatementsRefused() {
    // The WHERE message names no table, and the INSERT message does.
    assertEquals("The column 'Nope' was not found.",
        assertThrows(SQLException.class, () -> rows(c, "SELECT RecordId FROM Customers WHERE Nope = 1")).getMessage());
    assertEquals("The column 'Nope' was not found in the table Customers.",
        assertThrows(SQLException.class, () -> update("INSERT INTO Customers (Nope) VALUES (1)")).getMessage());
    assertEquals("UPDATE statement is not supported by the table Apps.",
        assertThrows(SQLException.class, () -> update("UPDATE Apps SET Name = 'x' WHERE AppId = 1")).getMessage());
  }
}
