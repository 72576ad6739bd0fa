/*
 * Runs a DELETE statement as JSON requests through the context, with this object receiving each
 * response record through handleRecord. run picks the endpoint and the mode. A DELETE that carries
 * a select runs in batch mode, where setAuthentication executes the select and sends the matching
 * records in groups. A DELETE without one is sent as a single request body. fetchSubtableData
 * sends one body and then writes either the collected batch results or the stored responses.
 */
package CyvoVel;

import java.util.Hashtable;
import java.util.Vector;

public class DeleteOperation
        extends KintoneRecordBuilder
        implements RecordHandler, Operation
{
  private String url;

  @Override
  public void run(ExecutionContext operationContext)
          throws CatalogException
  {
    initialize(operationContext);

    getAppId();

    this.httpMethod = "DELETE";
    // Batch mode also decides how handleRecord stores responses and which xpath marks each
    // repeated record.
    this.batchMode = (this.query.getDelete().getSelect() != null);

    // Only a batch delete inside a subtable uses the page source path; every other delete goes to
    // the update path.
    if ((this.batchMode) && (!PlatformUtils.isNullOrEmpty(this.statementSettings.subtableCode))) {
      this.url = buildUrl(this.tableName, this.statementSettings.pageSourcePath);
    } else {
      this.url = buildUrl(this.tableName, this.statementSettings.updatePath);
    }
    this.params.set("repeatElementXpath", this.batchMode ? "/json/records" : "/json");

    if (this.batchMode) {
      this.selectSql = this.query.getDelete().getSelect().toSql();
      setAuthentication();
    } else {
      String requestBody = null;
      if (PlatformUtils.isNullOrEmpty(this.statementSettings.subtableCode)) {
        requestBody = this.statementBuilder.buildStatement();
      } else {
        requestBody = buildUpdateRequest();
      }

      fetchSubtableData(requestBody);
    }
  }

  @SuppressWarnings("unchecked")
  protected void setAuthentication()
          throws CatalogException
  {
    // Inside a subtable, buildBatches turns the select into request bodies, and each body is sent
    // on its own.
    if (!PlatformUtils.isNullOrEmpty(this.statementSettings.subtableCode)) {
      java.util.List<String> reqs = buildBatches(this.selectSql);

      for (String req : reqs)
        fetchSubtableData(req);
    }
    else
    {
      // Outside a subtable, the matching rows are selected first and their ids are sent in
      // requests of at most 100.
      Vector successRecords = new Vector();
      ParameterRecord[] rsCursors = null;
      try
      {
        rsCursors = PlatformUtils.isNullOrEmpty(this.selectSql) ? null : this.dbSession.executeQuery(this.selectSql);
      } catch (Exception e) {
        throw new DataAccessException(ExceptionUtil.getMessage(e));
      }
      Hashtable recordIds = new Hashtable();
      int batchCount = 0;

      // Each entry has the form column|label: the row must have a value in the column, and the
      // label names it in the error.
      String[] keyColumns = this.statementSettings.deleteFieldSpecs;

      if ((rsCursors != null) && (rsCursors.length > 0)) {
        for (int i = 0; i < rsCursors.length; i++) {
          // Each id maps to its revision, or to -1 when the row has none.
          recordIds.put(rsCursors[i].get("RecordId"), PlatformUtils.defaultIfEmpty(rsCursors[i].get("Revision"), "-1"));
          successRecords.add(rsCursors[i]);

          if ((keyColumns != null) && (keyColumns.length > 0)) {
            for (int idx = 0; idx < keyColumns.length; idx++) {
              String[] columns = PlatformUtils.split(keyColumns[idx], "|");
              if (PlatformUtils.isNullOrEmpty(rsCursors[i].get(columns[0])))
              {
                throw ErrorMessages.create("StatementError", "{0} column is required in {1} statement.", new Object[] { columns[1], StatementType.DELETE });
              }
            }

          }

          // send the ids in batches of at most 100 records
          if ((++batchCount == 100) || (i == rsCursors.length - 1)) {
            // With 250 rows, requests go out after rows 100, 200 and 250, carrying 100, 100 and 50
            // ids. A missing key value throws before its own batch is sent, and batches sent
            // earlier stay sent.
            fetchSubtableData(buildIdsRequest(recordIds));
            batchCount = 0;
            recordIds = new Hashtable();
          }
        }

      }

      // Every selected row is marked successful and written only after all batches have been sent.
      for (ParameterRecord record : (Vector<ParameterRecord>) successRecords) {
        record.set("Success", "true");
      }

      StatementNames.writeRecords(null, this.dbSession, successRecords);
    }
  }

  private void fetchSubtableData(String reqBody)
          throws CatalogException
  {
    // The url, body and method are set again before each call because the same params object
    // serves every request.
    this.params.set("url", this.url);

    this.params.set("postdata", reqBody);
    this.params.set("requesttype", this.httpMethod);

    this.context.execute(new KintoneJsonRequest(), this.params, this);

    // A subtable's batch results are written as records. Otherwise the collected response is
    // written.
    if ((this.results.size() > 0) && (!PlatformUtils.isNullOrEmpty(this.statementSettings.subtableCode)))
      StatementNames.writeRecords(null, this.dbSession, this.results);
    else
      writeResponse();
  }

  @Override
  public void handleRecord(ParameterRecord response)
          throws CatalogException
  {
    // Batch responses become per-record results; responses to a single request are kept for
    // writeResponse.
    if (this.batchMode) {
      addRecordResults(response);
    }
    else
      this.responses.add(response);
  }

  public String getOutput()
  {
    return getNullValue();
  }
}
