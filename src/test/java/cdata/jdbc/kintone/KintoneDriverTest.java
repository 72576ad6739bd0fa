package cdata.jdbc.kintone;

import static org.junit.jupiter.api.Assertions.*;

import CyvoVel.KintoneSession;
import CyvoVel.JdbcConnection;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import com.sun.net.httpserver.HttpServer;
import java.nio.file.Path;
import kintone.KintoneStandIn;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class KintoneDriverTest {
  private static HttpServer standIn;
  private static String URL;

  /**
   * One server for every test in this class.
   */
  @BeforeAll
  static void startStandIn() throws Exception {
    standIn = KintoneStandIn.start(0, Path.of("stubs/kintone/sample-data.json"));
    URL = "jdbc:kintone:URL=http://127.0.0.1:" + standIn.getAddress().getPort() + ";User=alice;Password=alice-pass";
  }

  @AfterAll
  static void stopStandIn() {
    standIn.stop(0);
  }

  private static List<String> column(ResultSet rs, String name) throws SQLException {
    List<String> values = new ArrayList<>();
    while (rs.next()) {
      values.add(rs.getString(name));
    }
    return values;
  }

  @Test
  void connectRefusesMissingSettings() throws Exception {
    // Each URL lacks one setting. Connecting itself sends no request: the Properties case below
    // opens a connection to port 9.
    String[][] cases = {
        { "jdbc:kintone:URL=http://127.0.0.1:9;User=u", "password connection property is required." },
        { "jdbc:kintone:URL=http://127.0.0.1:9;Password=p", "user connection property is required." },
        { "jdbc:kintone:User=u;Password=p", "url connection property is required." },
        { "jdbc:kintone:URL=http://127.0.0.1:9;AuthScheme=APIToken;APIToken=t", "AppId connection property is required." },
        { "jdbc:kintone:URL=http://127.0.0.1:9;AuthScheme=APIToken;User=u;Password=p", "ApiToken connection property is required." } };
    for (String[] c : cases) {
      SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(c[0]), c[0]);
      assertEquals(c[1], e.getMessage());
    }
    Properties credentials = new Properties();
    credentials.setProperty("user", "u");
    credentials.setProperty("password", "p");
    // A lower-case url key works, and user and password may come from Properties.
    try (Connection c = DriverManager.getConnection("jdbc:kintone:url=http://127.0.0.1:9", credentials)) {
      assertFalse(c.isClosed());
    }
    // A URL for another driver yields null, as JDBC requires, so DriverManager can try other
    // drivers.
    assertNull(new KintoneDriver().connect("jdbc:other:x", credentials));
  }

  @Test
  void metadataOfCatalogTablesAndProcedures() throws Exception {
    try (Connection c = DriverManager.getConnection(URL)) {
      DatabaseMetaData md = c.getMetaData();
      // Apps and Comments sort first among the tables.
      assertEquals(List.of("Apps", "Comments"), column(md.getTables(null, null, "%", new String[] { "TABLE" }), "TABLE_NAME").subList(0, 2));
      assertTrue(column(md.getTables(null, null, "Sys%", null), "TABLE_TYPE").stream().allMatch("SYSTEM TABLE"::equals));
      // "%Id" matches column names ending in Id. AppId comes first.
      ResultSet cols = md.getColumns(null, null, "Apps", "%Id");
      assertTrue(cols.next());
      assertEquals("AppId", cols.getString("COLUMN_NAME"));
      assertEquals(Types.INTEGER, cols.getInt("DATA_TYPE"));
      assertEquals(List.of("SpaceId", "ThreadId"), column(cols, "COLUMN_NAME"));
      assertEquals(List.of("AppId"), column(md.getPrimaryKeys(null, null, "Apps"), "COLUMN_NAME"));
      // The Comments key is composite, in this order.
      assertEquals(List.of("Id", "AppId", "RecordId"), column(md.getPrimaryKeys(null, null, "Comments"), "COLUMN_NAME"));
      assertTrue(column(md.getProcedures(null, null, "%"), "PROCEDURE_NAME").containsAll(List.of("UpdateStatus", "CreateApp")));
      ResultSet params = md.getProcedureColumns(null, null, "UpdateStatus", "%");
      List<String> rows = new ArrayList<>();
      while (params.next()) {
        // COLUMN_TYPE 1 is procedureColumnIn and 3 is procedureColumnResult. Revision appears as
        // both.
        rows.add(params.getString("COLUMN_NAME") + ":" + params.getShort("COLUMN_TYPE") + ":" + params.getString("IS_NULLABLE"));
      }
      assertEquals(List.of("AppId:1:NO", "RecordId:1:NO", "Action:1:NO", "Assignee:1:YES", "Revision:1:YES", "GuestSpaceId:1:YES",
          "Success:3:YES", "Id:3:YES", "Revision:3:YES"), rows);
      assertTrue(column(md.getTypeInfo(), "TYPE_NAME").containsAll(List.of("varchar", "int", "datetime")));
      // An unknown catalog yields no tables.
      assertEquals(0, column(md.getTables("Other", null, "%", null), "TABLE_NAME").size());
    }
  }

  @Test
  void propertyInfoFromTheDriverTable() throws Exception {
    // Values come from the URL passed here, not the one registered. AuthScheme defaults to
    // Password.
    DriverPropertyInfo[] info = DriverManager.getDriver(URL).getPropertyInfo("jdbc:kintone:url=http://h", null);
    DriverPropertyInfo url = Arrays.stream(info).filter(p -> p.name.equals("URL")).findFirst().get();
    DriverPropertyInfo scheme = Arrays.stream(info).filter(p -> p.name.equals("AuthScheme")).findFirst().get();
    assertEquals("http://h", url.value);
    assertTrue(url.required);
    assertEquals("Password", scheme.value);
    assertEquals(List.of("Password", "APIToken"), Arrays.asList(scheme.choices));
    assertEquals(22, DriverManager.getDriver(URL).getMajorVersion());
  }

  @Test
  void statementsRunThroughParserAndEngine() throws Exception {
    try (Connection c = DriverManager.getConnection(URL)) {
      ResultSet rs = c.createStatement().executeQuery("SELECT 12 AS n, 'x' AS s, NULL AS z");
      assertTrue(rs.next());
      // Column labels match without regard to case.
      assertEquals(12, rs.getInt("N"));
      assertEquals("12", rs.getString(1));
      assertNull(rs.getString("z"));
      assertTrue(rs.wasNull());
      assertFalse(rs.next());
      PreparedStatement ps = c.prepareStatement("SELECT ? AS v");
      ps.setString(1, "it's");
      rs = ps.executeQuery();
      assertTrue(rs.next());
      assertEquals("it's", rs.getString("v"));
      java.sql.Statement s = c.createStatement();
      // The statement stays usable for the next query after closeOnCompletion.
      s.closeOnCompletion();
      s.executeQuery("SELECT 1");
      assertTrue(s.executeQuery("SELECT 2").next());
      SQLException e = assertThrows(SQLException.class, () -> c.createStatement().execute("SELEC 1"));
      // The message starts with the error position.
      assertTrue(e.getMessage().startsWith("Syntax error at line 1, column 1"), e.getMessage());
      e = assertThrows(SQLException.class, () -> c.createStatement().executeQuery("SELECT Nope FROM Apps"));
      assertEquals("The column 'Nope' was not found in the table Apps.", e.getMessage());
    }
  }

  @Test
  void callRunsTheProcedureScript() throws Exception {
    try (Connection c = DriverManager.getConnection(URL)) {
      // Registers an operation under the name the UpdateStatus script calls. The call then runs
      // without a request to the server.
      KintoneSession session = (KintoneSession) c.unwrap(JdbcConnection.class).getSession().getDelegate();
      session.getEngine().getOperations().register("kintoneadoExecuteOperation", ctx -> {
        // operationname carries the procedure's name.
        ctx.setOutputValue("Success", ctx.getInputValue("operationname"));
        ctx.setOutputValue("Id", ctx.getInputValue("RecordId") + "/" + ctx.getInputValue("Action"));
        ctx.flushRow();
      });
      CallableStatement cs = c.prepareCall("{call UpdateStatus(?, ?, ?)}");
      cs.setInt(1, 3);
      cs.setString(2, "7");
      cs.setString(3, "Start");
      ResultSet rs = cs.executeQuery();
      assertTrue(rs instanceof KintoneSPResultSet);
      assertTrue(rs.next());
      assertEquals("UpdateStatus", rs.getString("Success"));
      assertEquals("7/Start", rs.getString("Id"));
      // No placeholders, so inputs are set by name.
      cs = c.prepareCall("{call UpdateStatus}");
      cs.setString("AppId", "3");
      cs.setString("RecordId", "8");
      cs.setString("Action", "Stop");
      rs = cs.executeQuery();
      assertTrue(rs.next());
      assertEquals("8/Stop", rs.getString("Id"));
      // clearParameters drops RecordId and Action, and the first missing input is named.
      cs.clearParameters();
      cs.setString("AppId", "3");
      assertEquals("The input RecordId# is required.", assertThrows(SQLException.class, cs::executeQuery).getMessage());
    }
  }

  @Test
  void batchRunsEachStatementAndReportsCounts() throws Exception {
    try (Connection c = DriverManager.getConnection(URL)) {
      List<String> texts = new ArrayList<>();
      KintoneSession session = (KintoneSession) c.unwrap(JdbcConnection.class).getSession().getDelegate();
      session.getEngine().getOperations().register("kintoneadoInsert", ctx -> {
        // In the parsed query the value is still "?", with the bound string as its literal value.
        CyvoVel.SqlNode value = ((CyvoVel.SqlQuery) ctx.getObject("query")).getInsert().getColumns().get(0).getValueNode();
        String text = value.toSql() + "=" + ((CyvoVel.LiteralValue) value).getValue().getValue();
        texts.add(text + "/" + ctx.getInputValue("Text"));
        ctx.setOutputValue("Id", String.valueOf(texts.size()));
        ctx.flushRow();
      });
      PreparedStatement ps = c.prepareStatement("INSERT INTO Comments (Text) VALUES (?)");
      ps.setString(1, "a");
      ps.addBatch();
      ps.setString(1, "b");
      ps.addBatch();
      assertArrayEquals(new int[] { 1, 1 }, ps.executeBatch());
      assertEquals(List.of("?=a/a", "?=b/b"), texts);
      java.sql.Statement s = c.createStatement();
      s.addBatch("INSERT INTO Comments (Text) VALUES ('c')");
      s.addBatch("DELETE FROM Comments WHERE Id = 1");
      // The DELETE fails, so the counts are 1 for the INSERT and EXECUTE_FAILED for the DELETE.
      java.sql.BatchUpdateException e = assertThrows(java.sql.BatchUpdateException.class, s::executeBatch);
      assertArrayEquals(new int[] { 1, java.sql.Statement.EXECUTE_FAILED }, e.getUpdateCounts());
      // A SELECT is refused when added to a batch.
      assertThrows(SQLException.class, () -> s.addBatch("SELECT * FROM Apps"));
    }
  }
}
