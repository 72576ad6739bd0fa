package CyvoVel;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * kintoneadoSelect: the rows of Apps, Comments or an app (or subtable) table. The request body is
 * StatementJsonBuilder's (the part of the WHERE it can send, the page size); pages are read by
 * offset until one comes back short, or with UseCursor through a cursor (made, read to its end,
 * deleted when left before). Every row gives each column of the table: the response's value at the
 * column's other:xpath, else under the column's name. The session then applies the whole WHERE,
 * ORDER BY, OFFSET and LIMIT to the rows, so paging stops at the statement's LIMIT only when the
 * statement has no WHERE and no ORDER BY.
 */
public class SelectOperation extends KintoneRecordBuilder implements Operation, RecordHandler {
  private static final ObjectMapper JSON = new ObjectMapper();

  private String appId;
  private int rows;
  private int pageRows;

  @Override
  public void run(ExecutionContext context) throws CatalogException {
    initialize(context);
    Integer app = getAppId();
    // An app id of 0 or less leaves appId null, so an AppId column the response lacks gets null.
    appId = app > 0 ? app.toString() : null;
    collectFieldNames();
    SelectStatement select = (SelectStatement) query.getStatement();
    // The rows needed before paging may stop: OFFSET 20 LIMIT 10 needs 30. With a WHERE or ORDER
    // BY the session filters or sorts all rows, so -1 reads every page.
    int wanted = select.getCriteria() == null && select.getOrderBy().isEmpty() && select.getLimit() >= 0
        ? Math.max(select.getOffset(), 0) + select.getLimit() : -1;
    // A cursor is used only for a dynamic table, and only when UseCursor is true.
    boolean cursor = statementSettings.dynamicMode && OsUtils.parseBoolean(params.get("usecursor"), false);
    if (cursor) {
      // The cursor body carries size in place of limit and offset.
      statementBuilder.setCountOnly(true);
      statementBuilder.setSizeValue(statementSettings.pageSize.toString());
    }
    ObjectNode body = parse(statementBuilder.buildStatement());
    params.set("url", buildUrl(tableName, statementSettings.listPath));
    params.set("IsSubtable", OsUtils.isNullOrEmpty(statementSettings.subtableCode) ? "false" : "true");
    params.set("subrepeatelement", statementSettings.subrepeatElement);
    if (cursor) {
      readCursor(body, wanted);
      return;
    }
    if (apiTokenAuth && KintoneApiHelper.parseApiScope(tableName) == KintoneApiHelper.ApiScope.APPS) {
      // Under an API token Apps is read from app.json, which gives the one app its URL names:
      // each app of the AppId property in turn.
      params.set("isAppIdRequest", "true");
      params.set("requesttype", "GET");
      params.set("repeatElementXpath", statementSettings.rootPath);
      params.remove("postdata");
      for (String id : OsUtils.tokenize(connection.getProperty("AppId"), ",")) {
        params.set("url", buildUrl(tableName, statementSettings.listPath) + "?id=" + id.trim());
        context.execute(new KintoneJsonRequest(), params, this);
      }
      return;
    }
    // The page size is the limit the body asks for; a dynamic table's query ends with it.
    String query = body.path("query").asText("");
    // The last " limit " is taken, so the word inside the criteria does not split them.
    int limitAt = query.lastIndexOf(" limit ");
    String criteria = limitAt < 0 ? query : query.substring(0, limitAt);
    int size = statementSettings.dynamicMode
        ? Integer.parseInt(query.substring(limitAt + 7).trim().split(" ")[0]) : body.path("limit").asInt();
    for (int offset = 0; ; offset += size) {
      if (statementSettings.dynamicMode) {
        body.put("query", (criteria + " limit " + size + " offset " + offset).trim());
      } else if (offset > 0) {
        body.put("offset", offset);
      }
      fetch(body, "GET", statementSettings.rootPath);
      // A subtable table's rows are the rows of the records read, so its pages end on an empty one.
      boolean more = OsUtils.isNullOrEmpty(statementSettings.subtableCode) ? pageRows == size : pageRows > 0;
      if (!more || (wanted >= 0 && rows >= wanted)) {
        break;
      }
    }
  }

  /**
   * The cursor protocol: POST records/cursor.json makes it (body without limit and offset, with
   * size) and gives its id and totalCount; each GET gives the next size records; a cursor not read
   * to its end is deleted.
   */
  private void readCursor(ObjectNode body, int wanted) throws CatalogException {
    params.set("postdata", body.toString());
    params.set("requesttype", "POST");
    params.set("repeatElementXpath", "/json");
    ParameterRecord made = context.execute(new KintoneJsonRequest(), params)[0];
    ObjectNode id = JSON.createObjectNode().put("id", made.get("id"));
    int total = OsUtils.parseInt(made.get("totalCount"), 0);
    // read counts the records asked for, not rows given: a total of 1200 with size 500 takes three
    // GETs.
    int size = body.path("size").asInt();
    int read = 0;
    while (read < total && (wanted < 0 || rows < wanted)) {
      fetch(id, "GET", statementSettings.rootPath);
      read += size;
    }
    // Reading to the end leaves nothing to delete; stopping at wanted does.
    if (read < total) {
      fetch(id, "DELETE", "/json");
    }
  }

  private void fetch(ObjectNode body, String method, String rootPath) throws CatalogException {
    params.set("postdata", body.toString());
    params.set("requesttype", method);
    params.set("repeatElementXpath", rootPath);
    // Reset per request so handleRecord counts only this page's rows.
    pageRows = 0;
    context.execute(new KintoneJsonRequest(), params, this);
  }

  private static ObjectNode parse(String body) throws CatalogException {
    try {
      return (ObjectNode) JSON.readTree(body);
    } catch (Exception e) {
      throw new CatalogException("ParseStatement", "The request body is not valid JSON: " + body, e);
    }
  }

  /** A response row: each column set to its value, a column the response lacks to what the request named. */
  @Override
  public void handleRecord(ParameterRecord record) throws CatalogException {
    rows++;
    pageRows++;
    for (Column column : fieldMap.getColumns()) {
      String value = record.get(column.getColumnName());
      context.setOutputValue(column.getColumnName(), value != null ? value : requestValue(column));
    }
    context.flushRow();
  }

  /**
   * The value a row's column has without the response giving it: the value the request sent for
   * it (Comments' AppId and RecordId), or an app table's app id.
   */
  private String requestValue(Column column) {
    Object sent = statementBuilder.getParameters().get(OsUtils.ifNull(column.getAttribute(URL_NAME_KEY), ""));
    // A value sent as a list or a quoted string is not taken as the column's value.
    if (sent instanceof String && !((String) sent).startsWith("[") && !((String) sent).startsWith("\"")) {
      return (String) sent;
    }
    return OsUtils.equalsIgnoreCase(column.getColumnName(), "AppId") ? appId : null;
  }
}
