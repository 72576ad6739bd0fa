package CyvoVel;

import java.util.ArrayList;

/**
 * kintoneadoInsert and kintoneadoUpdate: the bodies KintoneRecordBuilder builds from the statement,
 * sent one by one. A record of an app table is POSTed (insert) or PUT (update) to record.json, a
 * comment POSTed to record/comment.json, a subtable row written by a PUT of its parent record with
 * the whole subtable; the rows of an INSERT ... SELECT go in batches to records.json. Each response
 * (the new record's id and revision, an update's revision, a comment's id) is a row of the output,
 * after the row that gives the number of rows written.
 */
public class WriteOperation extends KintoneRecordBuilder implements Operation, RecordHandler {

  @Override
  public void run(ExecutionContext context) throws CatalogException {
    initialize(context);
    boolean insert = query.getStatementType() == StatementType.INSERT;
    // Every column is checked before any request, so an unknown column fails with nothing written.
    for (SortItem field : query.getStatement().getFields()) {
      if (fieldMap.getColumn(field.getName()) == null) {
        throw new CatalogException("ColumnNotFound", "The column '" + field.getName() + "' was not found in the table "
            + tableName + ".");
      }
    }
    // Batch mode applies when the statement has a sub-select: INSERT ... SELECT, or UPDATE ...
    // WHERE ... IN (SELECT ...).
    batchMode = (insert ? query.getInsert().getSelect() : query.getUpdate().getSelect()) != null;
    httpMethod = insert ? "POST" : "PUT";
    ArrayList<String> requests = buildRequests(insert ? "insert" : "update");
    // A single body has the record.json shape; batches go to the records.json of the table kind.
    String path = !batchMode ? statementSettings.itemPath
        : !OsUtils.isNullOrEmpty(statementSettings.subtableCode) ? statementSettings.pageSourcePath
        : insert ? statementSettings.listPath : statementSettings.updatePath;
    params.set("url", buildUrl(tableName, path));
    params.set("repeatElementXpath", "/json");
    params.set("requesttype", httpMethod);
    // One call is made per body. Only postdata changes between calls.
    for (String request : requests) {
      params.set("postdata", request);
      context.execute(new KintoneJsonRequest(), params, this);
    }
    // Batch results are appended after the responses that handleRecord collected directly.
    responses.addAll(results);
    writeResponse();
  }

  @Override
  public void handleRecord(ParameterRecord response) throws CatalogException {
    // Batch answers go through addRecordResults, and single answers are kept as they come.
    if (batchMode) {
      addRecordResults(response);
    } else {
      responses.add(response);
    }
  }
}
