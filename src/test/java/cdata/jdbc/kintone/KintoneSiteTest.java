package cdata.jdbc.kintone;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import kintone.KintoneStandIn;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Connecting to a Kintone site (the stand-in) and listing its tables and columns, through the driver. */
class KintoneSiteTest {
  private static final String PASSWORD = "User=alice;Password=alice-pass";
  private static HttpServer standIn;
  private static String url;

  @BeforeAll
  static void start() throws Exception {
    // Port 0 lets the system pick any free port. The sample data path is resolved against the
    // working directory.
    standIn = KintoneStandIn.start(0, Path.of("stubs/kintone/sample-data.json"));
    // The trailing slash matters. The refusal test appends "x" to this URL, and the driver then
    // asks for /x/k/v1/apps.json.
    url = "jdbc:kintone:URL=http://127.0.0.1:" + standIn.getAddress().getPort() + "/";
  }

  @AfterAll
  static void stop() {
    standIn.stop(0);
  }

  private static Connection open(String settings) throws SQLException {
    // These settings come before the caller's, so every test connects at once and looks for
    // subtables in all apps.
    return DriverManager.getConnection(url + ";ConnectOnOpen=true;CheckForSubtablesIn=*;" + settings);
  }

  private static List<String> tables(String settings) throws SQLException {
    try (Connection c = open(settings)) {
      ResultSet rs = c.getMetaData().getTables(null, null, "%", new String[] { "TABLE" });
      List<String> names = new ArrayList<>();
      while (rs.next()) {
        names.add(rs.getString("TABLE_NAME"));
      }
      return names;
    }
  }

  private static String columns(Connection c, String table) throws SQLException {
    ResultSet rs = c.getMetaData().getColumns(null, null, table, null);
    List<String> columns = new ArrayList<>();
    while (rs.next()) {
      // DATA_TYPE is a java.sql.Types code, shown by its name (4 gives INTEGER). A code JDBCType
      // does not know throws IllegalArgumentException.
      columns.add(rs.getString("COLUMN_NAME") + ":" + JDBCType.valueOf(rs.getInt("DATA_TYPE")));
    }
    return String.join(", ", columns);
  }

  @Test
  void connectsWithPasswordOrApiToken() throws Exception {
    try (Connection c = open(PASSWORD)) {
      assertFalse(c.isClosed());
    }
    try (Connection c = open("AuthScheme=APIToken;APIToken=customers-token;AppId=1")) {
      assertFalse(c.isClosed());
    }
  }

  @Test
  void refusesWrongCredentialsOrUrlWithKintonesMessage() {
    // open() itself must throw here. The test relies on ConnectOnOpen=true in open() to make the
    // first request at connect time.
    SQLException e = assertThrows(SQLException.class, () -> open("User=alice;Password=wrong"));
    assertEquals("Password authentication failed.", e.getMessage());
    assertEquals("401", e.getSQLState());
    e = assertThrows(SQLException.class, () -> open("AuthScheme=APIToken;APIToken=nope;AppId=1"));
    assertEquals("The specified API token does not match any app's API token.", e.getMessage());
    e = assertThrows(SQLException.class, () -> DriverManager.getConnection(url + "x;ConnectOnOpen=true;" + PASSWORD));
    assertEquals("The API (/x/k/v1/apps.json) is not found.", e.getMessage());
  }

  @Test
  void tablesAreTheCatalogsAppsAndSubtables() throws Exception {
    // The list comparison is order-sensitive, so the driver's listing order is part of what is
    // checked.
    List<String> all = List.of("Apps", "Comments", "Customers", "Orders", "Orders_Lines");
    assertEquals(all, tables(PASSWORD));
    // Two comma-separated tokens with two AppIds must give the same tables as the password login.
    assertEquals(all, tables("AuthScheme=APIToken;APIToken=customers-token,orders-token;AppId=1,2"));
    // With a guest space, its own app replaces the ordinary ones, while Apps and Comments stay.
    assertEquals(List.of("Apps", "Comments", "Partner tasks"), tables(PASSWORD + ";GuestSpaceId=2"));
  }

  @Test
  void columnsOfAnAppAndASubtableWithTheirTypes() throws Exception {
    try (Connection c = open(PASSWORD)) {
      assertEquals("RecordId:INTEGER, Revision:INTEGER, AppId:INTEGER, Company:VARCHAR, Employees (people):DECIMAL, "
          + "Founded:DATE, Last contact:TIMESTAMP, Rank:VARCHAR, Tags:VARCHAR, Owner Aggregate:VARCHAR, "
          + "Logo Aggregate:VARCHAR, Created by Code:VARCHAR, Created by Name:VARCHAR, Created datetime:TIMESTAMP, "
          + "Updated by Code:VARCHAR, Updated by Name:VARCHAR, Updated datetime:TIMESTAMP, Status:VARCHAR, "
          + "Assignee Code:VARCHAR, Assignee Name:VARCHAR, Assignee Aggregate:VARCHAR", columns(c, "Customers"));
      // A subtable's columns start with the id of its parent record (OrdersId for Orders), then
      // the row's own fields.
      assertEquals("OrdersId:INTEGER, Id:INTEGER, Revision:INTEGER, AppId:INTEGER, Item:VARCHAR, Qty:DECIMAL, "
          + "Price:DECIMAL", columns(c, "Orders_Lines"));
    }
  }
}
