package CyvoVel;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ScriptEngineTest {
  private final List<String> calls = new ArrayList<>();

  private ScriptEngine engine() throws CatalogException {
    ScriptEngine engine = new ScriptEngine(KintoneScriptCatalog.forKintone());
    for (String op : new String[] { "kintoneadoSelect", "kintoneadoInsert", "kintoneadoUpdate", "kintoneadoDelete", "kintoneadoExecuteOperation" }) {
      engine.getOperations().register(op, ctx -> {
        calls.add(op + " " + ctx.getObject("connection") + " " + ctx.getInputValue("Table") + " " + ctx.getInputValue("RepeatElementXPath")
            + " " + ctx.getInputValue("operationname") + " " + ctx.getInputValue("RecordId"));
        ctx.setOutputValue("Success", "true");
        ctx.flushRow();
      });
    }
    return engine;
  }

  private static List<String> names(ColumnRegistry r) {
    return r.getColumns().stream().map(Column::getColumnName).collect(Collectors.toList());
  }

  @Test
  void metadataFromTheScripts() throws Exception {
    ScriptEngine engine = engine();
    TableInfo apps = engine.getTableInfo("apps");
    assertEquals("Apps", apps.getTableName());
    assertEquals(List.of("AppId", "Code", "Name", "Description", "SpaceId", "ThreadId", "CreatedAt", "CreatorCode",
        "CreatorName", "ModifiedAt", "ModifierCode", "ModifierName", "Alias"), names(apps.getColumns()));
    Column appId = apps.getColumns().getColumn("APPID");
    assertTrue(appId.isKey());
    assertEquals(Types.INTEGER, appId.getDataType());
    assertEquals("ids", appId.getAttribute("other:urlname"));
    assertEquals("=,IN", appId.getAttribute("other:supportedoperators"));
    assertEquals(1, apps.getColumns().getColumns().stream().filter(Column::isKey).count());
    assertEquals(64, apps.getColumns().getColumn("Code").getColumnSize());
    assertEquals(Types.TIMESTAMP, apps.getColumns().getColumn("CreatedAt").getDataType());
    assertEquals("json/apps/creator/code", apps.getColumns().getColumn("CreatorCode").getAttribute("other:xpath"));
    Column commentId = engine.getTableInfo("Comments").getColumns().getColumn("Id");
    assertTrue(commentId.isReadOnly() && commentId.isNullable());
    assertFalse(engine.getTableInfo("Comments").getColumns().getColumn("RecordId").isNullable());

    TableInfo status = engine.getProcedureInfo("UpdateStatus");
    assertEquals(List.of("AppId", "RecordId#", "Action#", "Assignee#", "Revision#", "GuestSpaceId"), names(status.getInputs()));
    assertFalse(status.getInputs().getColumn("Action#").isNullable());
    assertTrue(status.getInputs().getColumn("Assignee#").isNullable());
    assertEquals(List.of("Success", "Id", "Revision"), names(status.getColumns()));
    assertEquals("false", engine.getProcedureInfo("DeployApps").getInputs().getColumn("Revert").getAttribute("default"));
    assertEquals(Types.BOOLEAN, engine.getProcedureInfo("DeployApps").getInputs().getColumn("Revert").getDataType());
    assertEquals("true", engine.getProcedureInfo("SYS_ACTIVATELICENSE").getAttribute("other:ishidden"));
  }

  @Test
  void listingsLeaveOutHiddenAndInternalEntries() throws Exception {
    ScriptEngine engine = engine();
    List<String> tables = engine.listTables().stream().map(TableInfo::getTableName).collect(Collectors.toList());
    assertEquals(List.of("Apps", "Comments", "Sys_Connect", "Sys_Data", "Sys_Indexes", "Sys_TableColumns", "Sys_Tables"), tables);
    List<String> procs = engine.listProcedures().stream().map(TableInfo::getTableName).collect(Collectors.toList());
    assertEquals(List.of("AppsDeployStatus", "CreateApp", "DeployApps", "DownloadFile", "UpdateAssignees", "UpdateStatus", "UploadFile"), procs);
  }

  @Test
  void statementKindChoosesTheMethodScript() throws Exception {
    ScriptEngine engine = engine();
    Map<String, Object> objects = Map.of("connection", "conn1");
    List<ParameterRecord> rows = engine.execute("Apps", "SELECT", new ParameterRecord(), objects);
    engine.execute("Comments", "INSERT", new ParameterRecord(), objects);
    engine.execute("Comments", "DELETE", new ParameterRecord(), objects);
    engine.execute("Orders", "UPDATE", new ParameterRecord(), objects);
    assertEquals(List.of("kintoneadoSelect conn1 null /json/apps null null", "kintoneadoInsert conn1 null null null null",
        "kintoneadoDelete conn1 null null null null", "kintoneadoUpdate conn1 Orders null null null"), calls);
    assertEquals(1, rows.size());
    assertEquals("true", rows.get(0).get("Success"));
  }

  @Test
  void aStatementKindWithoutAScriptIsRefused() throws Exception {
    ScriptEngine engine = engine();
    for (String[] t : new String[][] { { "Apps", "UPDATE" }, { "Apps", "INSERT" }, { "Comments", "UPDATE" }, { "Sys_Tables", "DELETE" } }) {
      CatalogException e = assertThrows(CatalogException.class, () -> engine.execute(t[0], t[1], new ParameterRecord(), null));
      assertEquals("NotSupported", e.getCode());
    }
    assertTrue(calls.isEmpty());
  }

  @Test
  void proceduresRunWithTheirInputs() throws Exception {
    ScriptEngine engine = engine();
    ParameterRecord in = new ParameterRecord();
    in.set("AppId", "5");
    in.set("Action", "Approve");
    assertEquals("MissingInput", assertThrows(CatalogException.class, () -> engine.executeProcedure("UpdateStatus", in, null)).getCode());
    in.set("RecordId#", "7");
    assertEquals(1, engine.executeProcedure("UpdateStatus", in, null).size());
    assertEquals(List.of("kintoneadoExecuteOperation null null null UpdateStatus 7"), calls);

    ParameterRecord key = new ParameterRecord();
    key.set("ProductKey", "x");
    key.set("FileLocation", "y");
    assertEquals("License", assertThrows(CatalogException.class, () -> engine.executeProcedure("SYS_ACTIVATELICENSE", key, null)).getCode());
  }

  @Test
  void sysIndexesListsTheKeyColumns() throws Exception {
    ParameterRecord in = new ParameterRecord();
    in.set("TableName", "Comments");
    List<ParameterRecord> rows = engine().execute("Sys_Indexes", "SELECT", in, null);
    assertEquals(List.of("Id", "AppId", "RecordId"), rows.stream().map(r -> r.get("ColumnName")).collect(Collectors.toList()));
    assertEquals("Comments", rows.get(0).get("TableName"));
  }
}
