package cdata.jdbc.kintone;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import kintone.KintoneStandIn;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The procedures (*.RSB) through CallableStatements against the stand-in, with an app that has a process and a FILE field. */
class KintoneProceduresTest {
  /**
   * One app whose process runs Open, Doing, Done, with a FILE field and three records.
   */
  private static final String DATA = "{\"users\":[{\"code\":\"alice\",\"name\":\"Alice\",\"password\":\"alice-pass\"},"
      + "{\"code\":\"bob\",\"name\":\"Bob\",\"password\":\"bob-pass\"}],\"apps\":[{\"appId\":\"1\",\"name\":\"Tasks\","
      + "\"createdAt\":\"2024-01-10T09:00:00Z\",\"creator\":\"alice\",\"process\":{\"states\":[\"Open\",\"Doing\",\"Done\"],"
      + "\"actions\":[{\"name\":\"Start\",\"from\":\"Open\",\"to\":\"Doing\"},{\"name\":\"Finish\",\"from\":\"Doing\",\"to\":\"Done\"}]},"
      + "\"properties\":{\"Title\":{\"type\":\"SINGLE_LINE_TEXT\"},\"Attachment\":{\"type\":\"FILE\"},"
      + "\"Status\":{\"type\":\"STATUS\"},\"Assignee\":{\"type\":\"STATUS_ASSIGNEE\"}},"
      + "\"records\":[{\"Title\":\"a\"},{\"Title\":\"b\"},{\"Title\":\"c\"}]}]}";
  private static HttpServer standIn;
  private static String base;

  /**
   * Static, so one directory holds data.json and the downloaded files for all tests.
   */
  @TempDir
  static Path dir;

  @BeforeAll
  static void start() throws Exception {
    standIn = KintoneStandIn.start(0, Files.writeString(dir.resolve("data.json"), DATA));
    base = "http://127.0.0.1:" + standIn.getAddress().getPort();
  }

  @AfterAll
  static void stop() {
    standIn.stop(0);
  }

  private static Connection open() throws SQLException {
    return DriverManager.getConnection("jdbc:kintone:URL=" + base + ";User=alice;Password=alice-pass");
  }

  /** The rows of the call's result set, each as its columns' values joined with '/'. */
  private static List<String> rows(CallableStatement cs, String... columns) throws SQLException {
    ResultSet rs = cs.executeQuery();
    assertTrue(rs instanceof KintoneSPResultSet);
    List<String> rows = new ArrayList<>();
    while (rs.next()) {
      List<String> values = new ArrayList<>();
      for (String c : columns) {
        values.add(rs.getString(c));
      }
      rows.add(String.join("/", values));
    }
    return rows;
  }

  private static List<String> exec(Connection c, String sql, String... columns) throws SQLException {
    return rows(c.prepareCall(sql), columns);
  }

  /** The record as the stand-in keeps it. */
  private static String record(int id) throws Exception {
    // Reads the record over REST with Base64 "user:password" in X-Cybozu-Authorization, without
    // the driver.
    HttpRequest r = HttpRequest.newBuilder(URI.create(base + "/k/v1/record.json?app=1&id=" + id))
        .header("X-Cybozu-Authorization", Base64.getEncoder().encodeToString("alice:alice-pass".getBytes())).build();
    return HttpClient.newHttpClient().send(r, HttpResponse.BodyHandlers.ofString()).body();
  }

  @Test
  void updateStatusOfTwoRecordsGivesTheirNewRevisions() throws Exception {
    try (Connection c = open()) {
      CallableStatement cs = c.prepareCall("{call UpdateStatus(?, ?, ?, ?)}");
      cs.setInt(1, 1);
      // Lists are comma-separated, and a space after the comma is allowed. Items pair up by
      // position across RecordId, Action and Assignee.
      cs.setString(2, "1, 2");
      cs.setString(3, "Start,Start");
      cs.setString(4, "alice,bob");
      // Each record starts at revision 1 and reports 3 after one action.
      assertEquals(List.of("1/3/true", "2/3/true"), rows(cs, "Id", "Revision", "Success"));
      assertTrue(record(2).contains("\"value\":\"Doing\""));
      // Revision 3 is the latest, so Finish goes through and reports 5.
      assertEquals(List.of("1/5"), exec(c, "EXEC UpdateStatus AppId=1, RecordId='1', Action='Finish', Revision='3'", "Id", "Revision"));
      // Record 2 is at 3, so revision 1 is stale. The HTTP status 409 becomes the SQLState.
      SQLException e = assertThrows(SQLException.class, () -> exec(c, "EXEC UpdateStatus AppId=1, RecordId=2, Action='Finish', Revision=1"));
      assertEquals("The revision is not the latest. Someone may update a record. (id: 2, revision: 3)", e.getMessage());
      assertEquals("409", e.getSQLState());
    }
  }

  @Test
  void updateAssigneesSetsThemAndCountsTheRevisionUp() throws Exception {
    try (Connection c = open()) {
      // Setting assignees moves revision 1 to 2.
      assertEquals(List.of("true/2"), exec(c, "EXEC UpdateAssignees AppId=1, RecordId=3, Assignees='alice, bob', Revision=1", "Success", "Revision"));
      assertTrue(record(3).contains("\"Assignee\":{\"type\":\"STATUS_ASSIGNEE\",\"value\":[{\"code\":\"alice\",\"name\":\"Alice\"},{\"code\":\"bob\""));
    }
  }

  @Test
  void createdAppGoesLiveWhenDeployed() throws Exception {
    try (Connection c = open()) {
      // The new app gets id 2 at revision 1. It is not a table until deployed.
      assertEquals(List.of("2/1/true"), exec(c, "EXEC CreateApp Name='Board'", "AppId", "Revision", "Success"));
      ResultSet tables = c.getMetaData().getTables(null, null, "Board", null);
      assertFalse(tables.next());
      assertEquals(List.of("true"), exec(c, "EXEC DeployApps AppId='2', Revision='1'", "Success"));
      assertEquals(List.of("1/SUCCESS", "2/SUCCESS"), exec(c, "EXEC AppsDeployStatus AppIds='1,2'", "AppId", "Status"));
      tables = c.getMetaData().getTables(null, null, "Board", null);
      assertTrue(tables.next());
    }
  }

  @Test
  void uploadedFileGoesIntoARecordAndComesBackByteForByte() throws Exception {
    byte[] bytes = new byte[600];
    for (int i = 0; i < bytes.length; i++) {
      bytes[i] = (byte) (i * 7);
    }
    try (Connection c = open()) {
      CallableStatement cs = c.prepareCall("{call UploadFile}");
      cs.setBinaryStream("Content", new ByteArrayInputStream(bytes));
      cs.setString("FileName", "logo.bin");
      cs.setString("AttachToApp", "true");
      cs.setString("AppId", "1");
      // AttachToApp with AppId adds record 4 at revision 1, holding the new file key.
      String[] row = rows(cs, "FileKey", "Id", "Revision", "Success").get(0).split("/");
      assertEquals(List.of("4", "1", "true"), List.of(row[1], row[2], row[3]));
      assertTrue(record(4).contains("{\"contentType\":\"application/octet-stream\",\"fileKey\":\"" + row[0] + "\",\"name\":\"logo.bin\",\"size\":\"600\"}"));
      cs = c.prepareCall("{call DownloadFile}");
      cs.setString("FileKey", row[0]);
      // LocalPath with FileName writes the download into the temp directory.
      cs.setString("LocalPath", dir.toString());
      cs.setString("FileName", "back.bin");
      assertEquals(List.of("true"), rows(cs, "Success"));
      assertArrayEquals(bytes, Files.readAllBytes(dir.resolve("back.bin")));

      // Uploads the downloaded file by path. It must then read back the same by stream and as
      // Base64 FileData.
      String key = exec(c, "EXEC UploadFile FullPath='" + dir.resolve("back.bin") + "'", "FileKey").get(0);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      cs = c.prepareCall("{call DownloadFile}");
      cs.setString("FileKey", key);
      cs.setObject("FileStream", out);
      assertEquals(List.of("true"), rows(cs, "Success"));
      assertArrayEquals(bytes, out.toByteArray());
      assertArrayEquals(bytes, Base64.getDecoder().decode(exec(c, "EXEC DownloadFile FileKey='" + key + "'", "FileData").get(0)));
    }
  }

  @Test
  void missingOrUnequalInputsAreRefused() throws Exception {
    try (Connection c = open()) {
      // The SQLState holds either the error kind or the HTTP status.
      String[][] cases = {
          { "EXEC DeployApps Revert='true'", "MissingInput", "The input AppId# is required." },
          { "EXEC UploadFile FileName='x'", "MissingInput", "The input FullPath, FileData or Content is required." },
          { "EXEC UploadFile AttachToApp='true', UploadedFileKey='file-1'", "MissingInput", "The input AppId is required when AttachToApp is true." },
          { "EXEC UpdateStatus AppId=1, RecordId='1,2', Action='Start'", "UpdateStatus", "'RecordId, Action' should have the same number of inputs" },
          { "EXEC DownloadFile FileKey='nope'", "404", "The specified file (id: nope) not found." } };
      for (String[] t : cases) {
        SQLException e = assertThrows(SQLException.class, () -> exec(c, t[0]), t[0]);
        assertEquals(t[2], e.getMessage(), t[0]);
        assertEquals(t[1], e.getSQLState(), t[0]);
      }
    }
  }
}
