/*
 * Turns a parsed INSERT, UPDATE, DELETE or SELECT on an app table into URLs, parameters and JSON
 * request bodies for a REST API whose endpoints end in .json, and turns the API's replies back
 * into result rows. initialize reads the connection, copies the input parameters and sets
 * authentication, then prepareStatement derives per-table StatementSettings and a
 * StatementJsonBuilder that later steps read. buildRequests yields one body for a single
 * statement, or, in batch mode, one body per batchSize rows taken from a local query. Subtable
 * statements fetch the parent record's whole subtable into jsonTrees, edit that tree through
 * jsonRoot, and send it back in a PUT. writeResponse then reports the affected-row count and the
 * collected responses.
 */
package CyvoVel;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

public class KintoneRecordBuilder
{
  /**
   * Keys of column attributes (prefix other:) and of request parameters (suffix #); the methods
   * below use the same text as literals.
   */
  public static final String AGGREGATE_ATTR_KEY = "other:aggregate";
  public static final String AGGREGATE_XPATHS_KEY = "aggregatexpaths#";
  public static final String AGGREGATE_NAMES_KEY = "aggregatenames#";
  public static final String XPATH_KEY = "other:xpath";
  public static final String URL_NAME_KEY = "other:urlname";
  public static final String INTERNAL_DATA_TYPE_KEY = "other:internaldatatype";
  public static final String INTERNAL_TABLE_NAME_KEY = "other:internaltablename";
  public static final String IS_VALID_IN_WHERE_KEY = "other:isvalidinwhere";
  /**
   * Set by prepareStatement from the query; it stays null when there is no query, and most
   * builders compare against it.
   */
  private StatementType statementType;
  protected ParameterRecord params = null;
  protected ExecutionContext context = null;
  protected SqlQuery query = null;
  protected QueryNode parsedQuery;
  protected LocalStore dbSession;
  /**
   * Grows through addRecordResults, one record per id and revision pair found in a response.
   */
  protected Vector<ParameterRecord> results = new Vector();

  protected String tableName;
  /**
   * The default "_" is replaced in initialize by the SubtableSeparatorCharacter parameter.
   */
  protected String subtableSeparator = "_";
  /**
   * Read from the connection in initialize; buildUrl fills it from the table's spaceid when it is
   * empty, and the value then stays for every later URL.
   */
  protected String guestSpaceId = null;
  protected String baseUrl = null;
  protected String selectSql;
  protected ConnectionInfo connection = null;
  protected TableInfo tableInfo;
  protected StatementSettings statementSettings = null;
  protected ColumnRegistry fieldMap;
  protected StatementJsonBuilder statementBuilder = null;

  protected ArrayList<String> subtableNames;
  protected ArrayList<String> multiValueNames;
  protected ArrayList<String> textFieldNames;
  /**
   * writeResponse emits one output row per entry after the summary row.
   */
  protected ArrayList<ParameterRecord> responses = new ArrayList();
  /**
   * Switched to PUT for subtable statements, because those send back the parent record's whole
   * subtable.
   */
  protected String httpMethod = "GET";
  /**
   * Replaced by an empty vector on each getRecordIndex call; addFieldValues puts one subtable
   * row's values here before they are merged into the parent's tree.
   */
  protected Vector<TreeElement> jsonRoot = null;
  /**
   * Parent record id to parsed subtable tree. Each parent is fetched once and then edited in
   * place, so several rows for the same parent add up in one tree.
   */
  protected Hashtable<String, Vector<TreeElement>> jsonTrees = new Hashtable();
  /**
   * Record id to its position in the /json/records array of a batch body; the first position seen
   * is kept, so later rows for the same record reuse that entry.
   */
  protected Hashtable<Integer, Integer> recordIndexes = new Hashtable();
  protected ConnectionInfo connectionCopy = null;
  protected boolean batchMode = false;
  /**
   * Maximum number of rows put into one batch request body.
   */
  protected int batchSize = 100;
  /**
   * Set by setAuthentication; buildSettings reads it for the apps scope, which is why initialize
   * authenticates before prepareStatement.
   */
  protected boolean apiTokenAuth = false;
  /**
   * Raw connection text; buildSettings parses it and falls back to 500 for dynamic tables.
   */
  protected String pageSize;

  /**
   * Order matters: parameters and authentication are settled first, and prepareStatement runs last
   * because buildSettings needs apiTokenAuth and the table info.
   */
  protected void initialize(ExecutionContext context)
    throws CatalogException
  {
    this.context = context;
    this.connection = ((ConnectionInfo)context.getObject("connection"));
    this.query = ((SqlQuery)this.context.getObject("query"));
    if (this.query != null) {
      this.parsedQuery = this.query.getStatement();
    }
    this.guestSpaceId = connection.getProperty("GuestSpaceId");
    this.pageSize = connection.getProperty("PageSize");
    this.baseUrl = this.connection.getProperty("url");
    String basicAuthUser = this.connection.getProperty(KintoneConnectionSettings.BASIC_AUTH_USER_KEY);
    String basicAuthPassword = this.connection.getProperty(KintoneConnectionSettings.BASIC_AUTH_PASSWORD_KEY);

    // A params record that is already set is kept and filled further, not replaced.
    if (this.params == null) {
      this.params = context.createRecord();
    }

    OsUtils.copyParameters(context.getInputRecord(), this.params, false);
    KintoneConnectionSettings.applyConnection(context, params);
    setAuthentication();
    this.subtableSeparator = this.params.get("SubtableSeparatorCharacter");
    // Both values are needed; for user "u" and password "p" the parameter holds the Base64 of
    // "u:p".
    if ((!OsUtils.isNullOrEmpty(basicAuthUser)) && (!OsUtils.isNullOrEmpty(basicAuthPassword))) {
      this.params.set("BasicAuthentication", 
        OsUtils.base64Encode(basicAuthUser + ":" + basicAuthPassword));
    }

    // The input tablename is a fallback; prepareStatement overwrites tableName from the query's
    // own table whenever a query is present.
    if (!OsUtils.isNullOrEmpty(context.getInputValue("tablename"))) {
      this.tableName = context.getInputValue("tablename");
    }
    // Local store that buildBatches queries for the rows of a batch INSERT or UPDATE.
    dbSession = connection.getStore();
    prepareStatement();
  }

  /**
   * Does nothing without a non-empty query, leaving statementSettings, fieldMap and
   * statementBuilder null; the request builders need all three.
   */
  private void prepareStatement()
    throws CatalogException
  {
    if ((this.query != null) && (!this.query.isEmpty())) {
      this.statementType = this.query.getStatementType();
      // Any statement type other than these four is rejected before the table is looked up.
      if (!((this.statementType.equals(StatementType.INSERT)) || 
        (this.statementType.equals(StatementType.UPDATE)) || 
        (this.statementType.equals(StatementType.SELECT)) || 
        (this.statementType.equals(StatementType.DELETE)))) {
        throw ErrorMessages.create("InvalidStatement", 
          "{0} statement is not supported.", new Object[] { 
          StatementNames.getName(this.statementType) });
      }
      this.tableName = this.query.getStatement().getTable().getName();
      // Loaded before buildSettings, whose dynamic case reads Subtablecode, ParentTable and
      // subrepeatelement from it.
      this.tableInfo = StatementNames.getTableInfo(this.context, this.tableName, true);

      this.statementSettings = buildSettings();

      this.fieldMap = StatementNames.getColumnRegistry(this.connection, 
        this.tableName);
      this.statementBuilder = new StatementJsonBuilder(this.query.getStatement(), 
        this.statementSettings, this.statementType);
      this.statementBuilder.setColumnRegistry(this.fieldMap);
    }
  }

  /**
   * Points params at the form-fields endpoint of the table's app. The space id goes into the URL
   * only when the table is marked IsGuestSpace, and the app id is inserted unquoted, so appid 12
   * gives postdata {"app":12}.
   */
  protected void configureFormRequest(TableInfo tableInfo)
    throws CatalogException
  {
    String appId = tableInfo.getAttribute("appid");
    String spaceId = tableInfo.getAttribute("spaceid");
    Boolean isGuestSpace = OsUtils.parseBoolean(tableInfo.getAttribute("IsGuestSpace"), false);

    String url = KintoneApiHelper.buildApiUrl(this.baseUrl, isGuestSpace.booleanValue() ? spaceId : null) + "app/form/fields.json";
    this.params.set("IsSubtable", tableInfo.getAttribute("IsSubtable"));
    this.params.set("repeatElementXpath", "/json/properties/*");
    this.params.set("url", url);
    this.params.set("postdata", "{\"app\":" + appId + "}");
    this.params.set("requesttype", "GET");
  }

  /**
   * Makes a column name unique within fields, a table of escaped lower-case names to counts. A
   * first "Name" records count 1 and comes back unchanged; a later "name" raises the count to 2
   * and returns "name2". Names that differ only in case or in escaped characters count as
   * duplicates, and the suffix goes on the unescaped name.
   */
  protected String makeUniqueName(String colName, Hashtable fields, Boolean translate)
    throws CatalogException
  {
    if (translate.booleanValue()) {
      colName = OsUtils.toSimpleName(colName);
    }

    String name = escapeSpecialChars(colName.toLowerCase());
    if (fields.containsKey(name)) {
      int fieldCount = ((Integer)fields.get(name)).intValue();
      fieldCount++;
      colName = colName + fieldCount;
      fields.remove(name);
      fields.put(name, fieldCount);
    } else {
      fields.put(name, 1);
    }
    return colName;
  }

  /**
   * A case-insensitive APIToken scheme sends the token as AuthorizationHeader. Any other value, an
   * empty one included, sends the Base64 of "User:Password" as PasswordAuthentication.
   */
  private void setAuthentication()
    throws CatalogException
  {
    if (OsUtils.equalsIgnoreCase(connection.getProperty("authScheme"), 
      "APIToken")) {
      params.set("AuthorizationHeader", 
        connection.getProperty("ApiToken"));
      apiTokenAuth = true;
    }
    else
    {
      params.set("PasswordAuthentication", 
        OsUtils.base64Encode(connection.getProperty("User") + ":" + connection.getProperty("Password")));
    }
  }

  /**
   * Gives a positive id only for dynamic tables with an appid attribute, and also hands it to
   * statementBuilder; otherwise -1 (a non-numeric appid also parses to -1). Callers use "> 0" to
   * decide whether to write /json/app.
   */
  protected Integer getAppId() throws CatalogException
  {
    if ((this.statementSettings.dynamicMode) && (!OsUtils.isNullOrEmpty(this.tableInfo.getAttribute("appid")))) {
      Integer appId = OsUtils.parseInt(this.tableInfo.getAttribute("appid"), -1);
      this.statementBuilder.setAppId(appId);
      return appId;
    }
    return Integer.valueOf(-1);
  }

  /**
   * Builds the API URL for an endpoint. A guest space id from the connection wins; otherwise the
   * table's spaceid is used when the table is a guest-space table.
   */
  protected String buildUrl(String tableName, String endPoint)
    throws CatalogException
  {
    TableInfo table = StatementNames.getTableInfo(this.context, tableName, true);
    if ((OsUtils.isNullOrEmpty(this.guestSpaceId)) && 
      (OsUtils.parseBoolean(table.getAttribute("IsGuestSpace"), false).booleanValue())) {
      this.guestSpaceId = table.getAttribute("spaceid");
    }

    String url = KintoneApiHelper.buildApiUrl(this.baseUrl, this.guestSpaceId) + endPoint;

    // With usecursor on a SELECT, a URL ending in ".../records.json" becomes
    // ".../records/cursor.json": the text up to the first ".json" is kept and "/cursor.json" is
    // added.
    if ((this.statementType == StatementType.SELECT) && 
      (OsUtils.parseBoolean(this.params.get("usecursor"), false).booleanValue()) && 
      (url.endsWith("records.json"))) {
      String orgPath = url.substring(0, url.indexOf(".json"));
      url = orgPath + "/cursor.json";
    }

    return url;
  }

  /**
   * Writes each writable operand into the request. Plain tables write into jsonRequest at the
   * column's xpath; subtable statements write into jsonRoot under row index. batchIndex is the
   * position inside /json/records in batch mode, and -1 otherwise.
   */
  private void addFieldValues(JsonWriter jsonRequest, ArrayList<StatementJsonBuilder.Operand> operands, int index, int batchIndex)
    throws CatalogException
  {
    for (int i = 0; i < operands.size(); i++) {
      StatementJsonBuilder.Operand operand = operands.get(i);

      // the parent table id column is only sent for non-subtable statements
      if ((!operand.column.isReadOnly()) && (
        (OsUtils.isNullOrEmpty(this.statementSettings.subtableCode)) || 
        (!OsUtils.equalsIgnoreCase(
        operand.column.getColumnName(), 
        this.tableInfo.getAttribute("ParentTable") + "id")))) {
        // The url name, or failing that the column name, is the default path; an other:xpath
        // attribute replaces it further down.
        String xpath = operand.column.getAttribute("other:urlname");
        if (OsUtils.isNullOrEmpty(xpath)) {
          xpath = operand.column.getColumnName();
        }
        int externalDataType = -1;
        int internalDataType = -1;
        Integer internalColumnType = operand.column.getDataType();
        String internalColumnTypeName = operand.column.getDataTypeName();

        // Aggregate columns are written as raw JSON text. A file field wraps its key, so value abc
        // becomes [{"fileKey":"abc"}].
        if (!OsUtils.isNullOrEmpty(operand.column.getAttribute(
          "other:aggregate"))) {
          if (
            KintoneApiHelper.parseFieldType(
            operand.column.getAttribute(
            "other:internaldatatype")) == 
            KintoneApiHelper.FieldType.FILE) {
            operand.value = ("[{\"fileKey\":\"" + operand.value + "\"}]");
          }

          externalDataType = ValueFormat.PLAIN;
          if (!OsUtils.isNullOrEmpty(this.statementSettings.subtableCode)) {
            internalDataType = TreeBuilder.TYPE_ARRAY;
            internalColumnType = Integer.valueOf(Types.INTEGER);
            internalColumnTypeName = "INTEGER";
          }
        }
        // Multi-value lists are also written raw, so their bracketed text is emitted as a JSON
        // array and not as a quoted string.
        if (isMultiValueField(operand.column)) {
          externalDataType = ValueFormat.PLAIN;
          if (!OsUtils.isNullOrEmpty(this.statementSettings.subtableCode)) {
            internalDataType = TreeBuilder.TYPE_ARRAY;
            internalColumnType = Integer.valueOf(Types.INTEGER);
            internalColumnTypeName = "INTEGER";
          }
        }
        if (!OsUtils.isNullOrEmpty(operand.column.getAttribute(
          "other:xpath"))) {
          xpath = operand.column.getAttribute("other:xpath");

          // In batch mode an xpath "/json/records/f" with batchIndex 2 becomes
          // "/json/records[2]/f" for INSERT and "/json/records[2]/record/f" for UPDATE or DELETE;
          // a single dynamic statement uses "/json/record/f".
          if ((this.batchMode) && (OsUtils.isNullOrEmpty(this.statementSettings.subtableCode)))
          {
            if (this.statementType.equals(StatementType.INSERT))
              xpath = OsUtils.replace(xpath, "/json/records", "/json/records[" + batchIndex + "]");
            else {
              xpath = OsUtils.replace(xpath, "/json/records", "/json/records[" + batchIndex + "]" + "/record");
            }
          }
          else if (this.statementSettings.dynamicMode)
            xpath = OsUtils.replace(xpath, "/json/records", "/json/record");
        }
        // With no choice made above, the wire format follows the column's SQL type.
        if (externalDataType == -1) {
          externalDataType = StatementNames.toExternalType(internalColumnType.intValue(), ValueFormat.TYPE_SYSTEM);
        }

        String value = "";
        // Empty input: date, time and choice types set operand.value to "NULL", and text-like
        // types set it to ""; in both cases the written value stays empty. Multi-value fields
        // become [] outside subtables, and any other type still goes through formatValue.
        if (OsUtils.isNullOrEmpty(operand.value)) {
          KintoneApiHelper.FieldType dataType = KintoneApiHelper.parseFieldType(operand.column.getAttribute("other:internaldatatype"));
          if ((dataType == KintoneApiHelper.FieldType.DATE) || (dataType == KintoneApiHelper.FieldType.TIME) || (dataType == KintoneApiHelper.FieldType.DROP_DOWN) || (dataType == KintoneApiHelper.FieldType.RADIO_BUTTON)) {
            operand.value = "NULL";
            if (!OsUtils.isNullOrEmpty(this.statementSettings.subtableCode)) {
              internalColumnTypeName = "INTEGER";
            }
          }
          else if ((dataType == KintoneApiHelper.FieldType.SINGLE_LINE_TEXT) || (dataType == KintoneApiHelper.FieldType.MULTI_LINE_TEXT) || (dataType == KintoneApiHelper.FieldType.RICH_TEXT) || (dataType == KintoneApiHelper.FieldType.NUMBER) || (dataType == KintoneApiHelper.FieldType.CALC) || (dataType == KintoneApiHelper.FieldType.LINK) || (dataType == KintoneApiHelper.FieldType.DATETIME) || (dataType == KintoneApiHelper.FieldType.STATUS))
          {
            operand.value = "";
          }
          else if (isMultiValueField(operand.column))
          {
            if (OsUtils.isNullOrEmpty(this.statementSettings.subtableCode))
              value = "[]";
          }
          else {
            value = formatValue(operand.value, internalColumnType);
          }
        }
        else
        {
          // Non-empty input is formatted by column type, and multi-value fields get brackets.
          value = applyArrayBrackets(formatValue(operand.value, internalColumnType), operand);
        }

        if (!OsUtils.isNullOrEmpty(this.statementSettings.subtableCode)) {
          // Falls back to element type 2 when no array type was chosen above.
          if (internalDataType == -1) {
            internalDataType = 2;
          }
          // For row 3 and url name qty the value lands at /json/value/[3]/value/qty/value in this
          // row's tree.
          TreeBuilder.addPath(this.jsonRoot, 
            OsUtils.tokenize("/json/value/[" + index + "]" + "/value/" + operand.column.getAttribute("other:urlname") + "/value", "/"), 
            internalColumnTypeName, value, internalDataType, 
            false, false, false);
        } else {
          // A bare xpath such as "title" is written at "/json/title".
          jsonRequest.put(xpath.contains("json/") ? xpath : 
            "/json/" + xpath, value, externalDataType);
        }
      }
    }
  }

  /**
   * Returns the request bodies for the statement. Batch mode runs the statement's source SELECT
   * and splits the rows; otherwise exactly one body comes back, built from the statement's values
   * and WHERE clause.
   */
  public ArrayList<String> buildRequests(String action)
    throws CatalogException
  {
    if (this.batchMode) {
      // Any action other than insert takes the SELECT of the UPDATE form.
      String selectSql = OsUtils.equalsIgnoreCase(action, "insert") ? this.query.getInsert().getSelect().toSql() : this.query.getUpdate().getSelect().toSql();
      this.selectSql = selectSql;
      return buildBatches(selectSql);
    }

    ArrayList operands = (ArrayList)this.statementBuilder.buildOperandList();
    // WHERE values, keyed by url name, are used both for the required-column check and for the ids
    // written below.
    Hashtable where = new Hashtable();
    statementBuilder.collectFilterValues(parsedQuery.getCriteria(), where);
    checkRequiredColumns(where, operands);

    JsonWriter jsonRequest = new JsonWriter();
    Integer appId = getAppId();
    String parentId = "";
    int rowIndex = -1;
    // For a subtable, the parent id comes from the inserted values or from the WHERE clause, and
    // rowIndex is where the row goes: the current row count for INSERT, or the matching row for
    // UPDATE and DELETE.
    if (!OsUtils.isNullOrEmpty(this.statementSettings.subtableCode)) {
      parentId = getParentId(where, operands);
      this.httpMethod = "PUT";
      rowIndex = getRecordIndex(parentId, getValueOrDefault(where, "Id", null));
    }

    if (appId.intValue() > 0) {
      jsonRequest.put("/json/app", appId + "", ValueFormat.NUMBER);
      if (this.statementType.equals(StatementType.UPDATE)) {
        // A plain table takes RecordId from WHERE; a subtable updates its parent record, so the
        // parent id is used. A missing or non-positive id stops the update.
        int recordId = OsUtils.isNullOrEmpty(this.statementSettings.subtableCode) ? OsUtils.parseInt(getValueOrDefault(where, "RecordId", "0"), 0) : OsUtils.parseInt(parentId, 0);
        if (recordId <= 0)
        {
          throw ErrorMessages.create(StatementNames.getName(this.statementType), 
            "'{0}' column is required in WHERE clause to update '{1}' table.", 
            new Object[] { "RecordId", this.tableName });
        }
        jsonRequest.put("/json/id", recordId + "", ValueFormat.NUMBER);
        // A revision is sent only when it is positive: "5" is written, while "0" or an absent
        // value is left out.
        String revision = getValueOrDefault(where, "Revision", "0");
        if (OsUtils.parseInt(revision, 0) > 0) {
          jsonRequest.put("/json/revision", revision, ValueFormat.NUMBER);
        }
      }
    }

    addFieldValues(jsonRequest, operands, rowIndex, -1);
    // jsonRoot is set by getRecordIndex, so this runs for subtable statements: the new row is
    // merged into the parent's cached tree, which is then normalized and serialized whole under
    // /json/record/<subtable code>.
    if (this.jsonRoot != null) {
      TreeBuilder.mergeElements((Vector)this.jsonTrees.get(parentId), this.jsonRoot, 1);
      normalizeJsonTrees();
      jsonRequest.put("/json/id", parentId);
      jsonRequest.put("/json/record/" + this.statementSettings.subtableCode, TreeBuilder.serializeJson((Vector)this.jsonTrees.get(parentId)), ValueFormat.PLAIN);
    }
    ArrayList requests = new ArrayList();
    requests.add(jsonRequest.toString());
    return requests;
  }

  /**
   * Looks up a WHERE value by column name through its url name. A column the registry does not
   * return yields the default, and an array-typed value loses its brackets, so "[7]" becomes "7".
   */
  private String getValueOrDefault(Hashtable where, String name, String defaultValue) throws CatalogException
  {
    Column field = this.fieldMap.getColumn(name);
    if (field == null) {
      return defaultValue;
    }
    String urlName = field.getAttribute("other:urlname");
    if (OsUtils.isNullOrEmpty(urlName)) {
      urlName = name;
    }
    if (where.containsKey(urlName)) {
      String value = (String)where.get(urlName);
      if (OsUtils.equalsIgnoreCase(field.getAttribute("other:jsontype"), 
        "array")) {
        value = OsUtils.replace(OsUtils.replace(value, "[", ""), "]", "");
      }
      return value;
    }
    return defaultValue;
  }

  /**
   * An empty value is always NULL, whatever the column type.
   */
  private StatementJsonBuilder.OperandType getFieldType(Column column, String value)
  {
    // VARCHAR maps to STRING, INTEGER to NUMBER and BOOLEAN to BOOLEAN; every other SQL type stays
    // UNKNOWN.
    StatementJsonBuilder.OperandType type = StatementJsonBuilder.OperandType.UNKNOWN;
    if (column.getDataType() == Types.VARCHAR) {
      type = StatementJsonBuilder.OperandType.STRING;
    }
    else if (column.getDataType() == Types.INTEGER) {
      type = StatementJsonBuilder.OperandType.NUMBER;
    }
    else if (column.getDataType() == Types.BOOLEAN) {
      type = StatementJsonBuilder.OperandType.BOOLEAN;
    }

    if (OsUtils.isNullOrEmpty(value)) {
      type = StatementJsonBuilder.OperandType.NULL;
    }
    return type;
  }

  /**
   * Tries the column registry first; only when that throws does it scan the query's columns by
   * exact, case-sensitive name. A null from the registry is returned as it is.
   */
  private Column findField(ColumnLookup lookup, String fieldName)
    throws CatalogException
  {
    try
    {
      return this.fieldMap.getColumn(fieldName);
    } catch (Exception e) {
      for (int i = 0; i < lookup.names.length; i++) {
        if (lookup.names[i].equals(fieldName))
          return lookup.columns[i];
      }
    }
    return null;
  }

  /**
   * Select list of the source SELECT, checked in INSERT, UPDATE, DELETE order; null when none of
   * the three is set.
   */
  private NodeList<SortItem> getQueryColumns(SqlQuery query)
  {
    if (query.getInsert() != null) {
      return query.getInsert().getSelect().getColumns();
    }
    if (query.getUpdate() != null) {
      return query.getUpdate().getSelect().getColumns();
    }
    if (query.getDelete() != null) {
      return query.getDelete().getSelect().getColumns();
    }
    return null;
  }

  /**
   * Runs the source SELECT on the local store and turns its rows into request bodies of at most
   * batchSize records, each record holding its id, its revision, and either field values or a
   * rewritten subtable. Store or lookup errors surface as DataAccessException.
   */
  protected ArrayList<String> buildBatches(String selectSql) throws CatalogException
  {
    ResultTable queryResultSet;
    ColumnLookup columnLookup;
    try {
      queryResultSet = this.dbSession.query(new SqlText(selectSql));
      QueryNode statement = this.query.getStatement();
      columnLookup = new ColumnLookup(queryResultSet, 
        getQueryColumns(this.query), statement.getColumns(), 
        statement.getTable(), this.connection);
    }
    catch (Exception e) {
      throw new DataAccessException(ExceptionUtil.getMessage(e));
    }

    Integer appId = getAppId();

    ArrayList<String> requests = new ArrayList();
    int recordCount = queryResultSet.getRowCount();
    // 250 rows with size 100 give batchCount 2, and passes 0 to 2 cover rows 0-100, 100-200 and
    // 200-250. With 200 rows the third pass has start equal to end and adds nothing; with no rows
    // no body is made.
    int batchCount = recordCount / this.batchSize;

    // one request per batch of at most batchSize rows
    for (int i = 0; i <= batchCount; i++) {
      int startIndex = i * this.batchSize;
      int endIndex = startIndex + this.batchSize > recordCount ? recordCount : startIndex + this.batchSize;

      if (startIndex < endIndex) {
        JsonWriter requestJson = new JsonWriter();

        for (int k = startIndex; k < endIndex; k++) {
          // The cursor moves one row per record, so the batches consume the rows in order.
          queryResultSet.next();

          ArrayList operands = new ArrayList();
          String[] columns = queryResultSet.getColumnNames();
          String revision = "";
          validateRequiredColumns(columns);
          for (int l = 0; l < columns.length; l++) {
            StatementJsonBuilder.Operand operand = this.statementBuilder.new Operand();
            String columnName = columns[l];

            // Result columns named with a "null:" prefix carry no field and are skipped.
            if (!columnName.startsWith("null:")) {
              operand.value = queryResultSet.getString(queryResultSet.findColumn(columnName));
              operand.column = findField(columnLookup, 
                columnName);
              operand.type = 
                getFieldType(operand.column, operand.value);
              // The Revision column is held back from the fields and written as the record entry's
              // revision.
              if (OsUtils.equalsIgnoreCase(operand.column.getColumnName(), 
                "Revision"))
                revision = operand.value;
              else {
                operands.add(operand);
              }
            }
          }
          String pid = "";
          int index = 0;
          int rid;
          // Subtable rows are keyed by the <ParentTable>id and id values; plain rows by recordid.
          if (!OsUtils.isNullOrEmpty(this.statementSettings.subtableCode)) {
            pid = findValueByName(operands, this.tableInfo.getAttribute("ParentTable") + "id");
            rid = OsUtils.parseInt(findValueByName(operands, "id"), 0);
            this.httpMethod = "PUT";
            index = getRecordIndex(pid, rid + "");
          }
          else {
            rid = OsUtils.parseInt(findValueByName(operands, "recordid"), 0);
          }

          if (appId.intValue() > 0) {
            requestJson.put("/json/app", appId + "", ValueFormat.NUMBER);

            // With an app id, a subtable row's entry is keyed by its parent record, and an UPDATE
            // without a nonzero id stops here.
            rid = OsUtils.isNullOrEmpty(this.statementSettings.subtableCode) ? rid : OsUtils.parseInt(pid, 0);
            if ((this.statementType.equals(StatementType.UPDATE)) && (rid == 0)) {
              throw ErrorMessages.create(StatementNames.getName(this.statementType), "'{0}' column is required in WHERE clause to update '{1}' table.", new Object[] { "RecordId", this.tableName });
            }
          }

          // A DELETE takes the row out of the parent's tree; other statements add the row's
          // values.
          if (this.statementType.equals(StatementType.DELETE))
          {
            removeRow(this.jsonTrees.get(pid), index);
          }
          else addFieldValues(requestJson, operands, index, k - startIndex);

          // Rows for the same record share its first position, for example two child rows of
          // parent 7 both write into records[0].
          if (!this.recordIndexes.containsKey(rid)) {
            this.recordIndexes.put(rid, k - startIndex);
          }
          requestJson.put("/json/records[" + this.recordIndexes.get(rid) + "]/id", rid + "");
          if (!OsUtils.isNullOrEmpty(revision)) {
            requestJson.put("/json/records[" + this.recordIndexes.get(rid) + "]/revision", revision);
          }
          // The whole accumulated subtable is written again for each row, so the last row of a
          // parent leaves the complete tree in its entry.
          if (this.jsonRoot != null) {
            TreeBuilder.mergeElements(
              (Vector)this.jsonTrees.get(pid), this.jsonRoot, 1);
            normalizeJsonTrees();
            requestJson.put("/json/records[" + this.recordIndexes.get(rid) + "]/record/" + this.statementSettings.subtableCode, TreeBuilder.serializeJson(
              (Vector)this.jsonTrees.get(pid)), ValueFormat.PLAIN);
          }

        }
        // Text pass that drops empty objects and arrays followed by a comma, so [{},{"id":"3"}]
        // becomes [{"id":"3"}]. add(i, ...) appends, because only the last pass can add nothing.
        requests.add(i, OsUtils.replace(
          OsUtils.replace(requestJson.toString(), "{}," , ""), "[],", ""));
      }

    }

    try
    {
      // Any failure while releasing the query is discarded, so the built bodies are still
      // returned.
      this.dbSession.release(selectSql);
    }
    catch (Exception ignored)
    {
    }
    return requests;
  }

  /**
   * Each spec reads "apiName|ColumnName", and only the part after "|" is checked against the
   * normalized result column names; "$id|RecordId" requires a RecordId column. A SELECT has no
   * specs, so nothing is checked.
   */
  private void validateRequiredColumns(String[] columns) throws CatalogException
  {
    String[] requiredColumns = null;
    if (this.statementType.equals(StatementType.UPDATE))
      requiredColumns = this.statementSettings.updateFieldSpecs;
    else if (this.statementType.equals(StatementType.INSERT))
      requiredColumns = this.statementSettings.insertFieldSpecs;
    else if (this.statementType.equals(StatementType.DELETE)) {
      requiredColumns = this.statementSettings.deleteFieldSpecs;
    }

    ArrayList provided = new ArrayList();
    for (String column : columns) {
      provided.add(OsUtils.normalizeName(column));
    }
    if ((requiredColumns != null) && (requiredColumns.length > 0)) {
      for (int i = 0; i < requiredColumns.length; i++) {
        String s = requiredColumns[i];
        String[] parts = OsUtils.split(s, "|");
        if (!provided.contains(OsUtils.normalizeName(parts[1]))) {
          throw ErrorMessages.create("StatementError", 
            "{0} column is required in {1} statement.", new Object[] { 
            parts[1], StatementNames.getName(this.statementType) });
        }
      }
    }
  }

  private String applyArrayBrackets(String value, StatementJsonBuilder.Operand operand)
  {
    // Outside subtables a multi-value value gets any missing bracket: "a","b" becomes ["a","b"];
    // the test uses the trimmed text, but the brackets are added to the untrimmed value.
    if ((OsUtils.isNullOrEmpty(this.statementSettings.subtableCode)) && (isMultiValueField(operand.column))) {
      String svalue = OsUtils.trim(value);
      if (!svalue.startsWith("[")) {
        value = "[" + value;
      }
      if (!svalue.endsWith("]")) {
        value = value + "]";
      }
    }
    return value;
  }

  /**
   * Takes the WHERE-matched row out of the parent record's subtable and builds a PUT that writes
   * the remaining rows back. The merge after removeRow adds the empty jsonRoot that getRecordIndex
   * just made, so no row is added.
   */
  public String buildUpdateRequest() throws CatalogException {
    Hashtable where = new Hashtable();
    this.statementBuilder.collectFilterValues(this.parsedQuery.getCriteria(), where);
    checkRequiredColumns(where, null);
    JsonWriter jsonRequest = new JsonWriter();
    Integer appId = getAppId();
    String parentId = getParentId(where, null);

    this.httpMethod = "PUT";
    int rowIndex = getRecordIndex(parentId, getValueOrDefault(where, "Id", null));
    removeRow(this.jsonTrees.get(parentId), rowIndex);
    normalizeJsonTrees();
    TreeBuilder.mergeElements((Vector)this.jsonTrees.get(parentId), this.jsonRoot, 1);
    jsonRequest.put("/json/app", appId + "", ValueFormat.NUMBER);
    jsonRequest.put("/json/id", parentId, ValueFormat.NUMBER);
    String revision = getValueOrDefault(where, "revision", null);
    if (!OsUtils.isNullOrEmpty(revision)) {
      jsonRequest.put("/json/revision", revision, ValueFormat.NUMBER);
    }
    jsonRequest.put("/json/record/" + this.statementSettings.subtableCode, TreeBuilder.serializeJson((Vector)this.jsonTrees.get(parentId)), ValueFormat.PLAIN);
    return OsUtils.replace(OsUtils.replace(jsonRequest.toString(), "{}," , ""), "[],", "");
  }

  /**
   * Writes parallel arrays: the key is the record id and the value its revision, so {"9":"3"}
   * gives ids[0]=9 and revisions[0]=3. Positions follow the Hashtable's iteration order.
   */
  public String buildIdsRequest(Hashtable<String, String> ids)
    throws CatalogException
  {
    JsonWriter requestJson = new JsonWriter();
    Integer appId = getAppId();
    requestJson.put("/json/app", appId + "", ValueFormat.NUMBER);
    int keyIndex = 0;
    for (String key : ids.keySet()) {
      String value = ids.get(key);
      requestJson.put("/json/ids[" + keyIndex + "]", key);
      requestJson.put("/json/revisions[" + keyIndex + "]", value);
      keyIndex++;
    }
    return requestJson.toString();
  }

  /**
   * INSERT reads the <ParentTable>id value from the inserted operands, while UPDATE and DELETE
   * read it from the WHERE clause; any other statement type throws.
   */
  private String getParentId(Hashtable where, ArrayList<StatementJsonBuilder.Operand> operands)
    throws CatalogException
  {
    if (this.statementType == StatementType.INSERT)
      return findValueByName(operands, this.tableInfo.getAttribute("ParentTable") + "id");
    if ((this.statementType == StatementType.DELETE) || (this.statementType == StatementType.UPDATE)) {
      return getValueOrDefault(where, this.tableInfo.getAttribute("ParentTable") + "id", null);
    }
    throw ErrorMessages.create("", 
      "{0} column is required in {1} statement.", new Object[] { 
      this.tableInfo.getAttribute("ParentTable") + "id", 
      StatementNames.getName(this.statementType) });
  }

  /**
   * A DELETE reports the records whose ids it sent ("ids": [9,10] gives two), one when it sent
   * none (a subtable row). Other statements report one per collected response.
   * A summary row is flushed before the per-response rows.
   */
  protected void writeResponse()
    throws CatalogException
  {
    this.context.getOutput().setSuccess(true);
    // The ids parameter is counted by its commas, so "9,10" gives 2.
    String ids = (String) this.statementBuilder.getParameters().get("ids");
    int affectedRows = this.query.getStatementType() == StatementType.DELETE ? (ids == null ? 1 : OsUtils.split(ids, ",").length)
      : this.responses.size();

    this.context.setOutputValue("@affectedrows", affectedRows + "");
    this.context.setOutputValue("Success", "true");

    // The first flush emits the summary row; each response then reuses the same output by setting
    // its index map and values before flushing.
    this.context.flushRow();
    for (ParameterRecord response : this.responses) {
      this.context.getOutput().setIndexMap(response.getIndexMap());
      this.context.getOutput().setValues(response.getValues());
      this.context.flushRow();
    }
  }

  /**
   * Returns where a subtable row sits in the parent's tree. The first call for a parent fetches
   * and parses its subtable into jsonTrees, and later calls reuse it. Each call starts a fresh
   * jsonRoot for the row being built.
   */
  private int getRecordIndex(String parentId, String childId)
    throws CatalogException
  {
    if (OsUtils.isNullOrEmpty(parentId)) {
      throw ErrorMessages.create(StatementNames.getName(this.statementType), 
        "{0} column is required in {1} statement.", new Object[] { 
        "Id", StatementNames.getName(this.statementType) });
    }
    int index = -1;
    if (!this.jsonTrees.containsKey(parentId)) {
      JsonParser parser = new JsonParser();

      if (OsUtils.isNullOrEmpty(parentId)) {
        throw ErrorMessages.create("", 
          "'{0}' column is required in WHERE clause to update '{1}' table.", 
          new Object[] { 
          this.tableInfo.getAttribute("ParentTable") + "Id", 
          this.tableName });
      }
      String response = fetchSubtableData(parentId);
      this.jsonTrees.put(parentId, 
        parser.parse("/json", "json", response, true));
      TreeBuilder.serializeJson((Vector)this.jsonTrees.get(parentId));
    }
    this.jsonRoot = new Vector();
    if (this.statementType == StatementType.INSERT) {
      // The second child of the root element holds the rows, so a subtable with 3 rows gives index
      // 3 and the new row is appended.
      index = this.jsonTrees.get(parentId).get(0).children.get(1).children.size();
    }
    else if ((this.statementType == StatementType.UPDATE) || (this.statementType == StatementType.DELETE)) {
      index = findRowIndex((Vector)this.jsonTrees.get(parentId), childId);
    }
    return index;
  }

  /**
   * Takes a row out of a parent's subtable tree. The rows after it move up one place, with the
   * paths of all their elements ("/json/value/[3]/..." becomes "/json/value/[2]/..."), so the array
   * written back has no gap.
   */
  private void removeRow(Vector<TreeElement> root, int index)
  {
    // Same tree shape as getRecordIndex: the rows are the children of the root element's second
    // child.
    Vector<TreeElement> rows = root.get(0).children.get(1).children;
    rows.remove(index);
    for (int i = index; i < rows.size(); i++) {
      String from = rows.get(i).path;
      String to = from.substring(0, from.lastIndexOf("[")) + "[" + i + "]";
      rows.get(i).name = "[" + i + "]";
      renamePaths(rows.get(i), from, to);
    }
  }

  /**
   * Swaps the prefix from for to in this element and all its descendants: from "/json/value/[3]"
   * and to "/json/value/[2]" turn "/json/value/[3]/value/x" into "/json/value/[2]/value/x". Every
   * descendant path has to begin with from, because the cut is made by length.
   */
  private void renamePaths(TreeElement element, String from, String to)
  {
    element.path = to + element.path.substring(from.length());
    for (TreeElement child : element.children) {
      renamePaths(child, from, to);
    }
  }

  // Clears the lookup details of user/group/organization and drop-down values so that only the values are sent back
  private void normalizeJsonTrees()
  {
    // Walks every cached parent, not just the current one. In each row with more than one child,
    // every field's first child holds the type and its second child holds the value.
    for (String key : this.jsonTrees.keySet()) {
      Vector root = (Vector)this.jsonTrees.get(key);
      for (int i = 0; i < ((TreeElement)root.get(0)).children.get(1).children.size(); i++) {
        if (((TreeElement)root.get(0)).children.get(1).children.get(i).children.size() > 1) {
          for (int j = 0; j < ((TreeElement)root.get(0)).children.get(1).children.get(i).children.get(1).children.size(); j++) {
            Vector children = ((TreeElement)root.get(0)).children.get(1).children.get(i).children.get(1).children.get(j).children;
            if (!OsUtils.isNullOrEmpty(((TreeElement)children.get(0)).value)) {
              String dataType = ((TreeElement)children.get(0)).value;
              if ((KintoneApiHelper.parseFieldType(dataType) == 
                KintoneApiHelper.FieldType.USER_SELECT) || 
                (KintoneApiHelper.parseFieldType(dataType) == 
                KintoneApiHelper.FieldType.GROUP_SELECT) || 
                (KintoneApiHelper.parseFieldType(dataType) == 
                KintoneApiHelper.FieldType.ORGANIZATION_SELECT))
              {
                // For user, group and organization fields whose value node has no text but has
                // entries, each entry loses its second child. A value node with text loses all its
                // children, and text "[]" becomes empty.
                if (OsUtils.isNullOrEmpty(((TreeElement)children.get(1)).value)) {
                  if (((TreeElement)children.get(1)).children.size() > 0)
                  {
                    for (int k = 0; 
                      k < ((TreeElement)children.get(1)).children.size(); k++)
                      if (((TreeElement)root.get(0)).children.get(1).children.get(i).children.get(1).children.get(j).children.get(1).children.get(k).children.size() > 1)
                      {
                        ((TreeElement)root.get(0)).children.get(1).children.get(i).children.get(1).children.get(j).children.get(1).children.get(k).children.remove(1);
                      }
                  }
                }
                else {
                  ((TreeElement)root.get(0)).children.get(1).children.get(i).children.get(1).children.get(j).children.get(1).children.clear();
                  if (OsUtils.equalsIgnoreCase(((TreeElement)children.get(1)).value, 
                    "[]"))
                    ((TreeElement)root.get(0)).children.get(1).children.get(i).children.get(1).children.get(j).children.get(1).value = "";
                }
              }
              else if ((KintoneApiHelper.parseFieldType(dataType) == 
                KintoneApiHelper.FieldType.DROP_DOWN) && (
                !OsUtils.isNullOrEmpty(((TreeElement)children.get(1)).value))) {
                // A drop-down value "null" with valueType 5 is emptied; drop-down children are
                // cleared in either case.
                if ((OsUtils.equalsIgnoreCase(((TreeElement)children.get(1)).value, "null")) && 
                  (((TreeElement)children.get(1)).valueType == 5)) {
                  ((TreeElement)root.get(0)).children.get(1).children.get(i).children.get(1).children.get(j).children.get(1).value = "";
                }
                ((TreeElement)root.get(0)).children.get(1).children.get(i).children.get(1).children.get(j).children.get(1).children.clear();
              }
            }
          }
        }
      }
    }
  }

  /**
   * Matches id case-insensitively against the first child's value of each row, returning the first
   * hit. A null id or no match throws.
   */
  private int findRowIndex(Vector<TreeElement> root, String id) throws CatalogException
  {
    if (id == null) {
      throw ErrorMessages.create("", "{0} column is required in {1} statement.", new Object[] { "Id", 
        StatementNames.getName(this.statementType) });
    }
    Vector records = root.get(0).children.get(1).children;
    for (int i = 0; i < records.size(); i++) {
      if (OsUtils.equalsIgnoreCase(((TreeElement)records.get(i)).children.get(0).value, id)) {
        return i;
      }
    }
    throw new NotFoundException("The resource you tried to access was not found");
  }

  /**
   * First operand whose column name matches case-insensitively; null when there is none.
   */
  private String findValueByName(ArrayList<StatementJsonBuilder.Operand> operands, String name) throws CatalogException
  {
    StatementJsonBuilder.Operand operand;
    for (int i = 0; i < operands.size(); i++) {
      operand = operands.get(i);
      if (OsUtils.equalsIgnoreCase(operand.column.getColumnName(), name)) {
        return operand.value;
      }
    }
    return null;
  }

  /**
   * A required column passes when it has a non-empty WHERE value (looked up through its url name)
   * or a non-empty operand value. For a plain dynamic table, "$id|RecordId" is met by WHERE
   * RecordId = 5.
   */
  private void checkRequiredColumns(Hashtable where, ArrayList<StatementJsonBuilder.Operand> operands)
    throws CatalogException
  {
    String[] requiredColumns = null;
    if (this.statementType.equals(StatementType.UPDATE))
      requiredColumns = this.statementSettings.updateFieldSpecs;
    else if (this.statementType.equals(StatementType.INSERT))
      requiredColumns = this.statementSettings.insertFieldSpecs;
    else if (this.statementType.equals(StatementType.DELETE)) {
      requiredColumns = this.statementSettings.deleteFieldSpecs;
    }
    if ((requiredColumns != null) && (requiredColumns.length > 0))
      for (int i = 0; i < requiredColumns.length; i++) {
        String s = requiredColumns[i];
        String[] parts = OsUtils.split(s, "|");

        boolean isValid = false;
        String name = parts[1];

        String value = getValueOrDefault(where, name, null);
        if (!OsUtils.isNullOrEmpty(value)) {
          isValid = true;
        }
        if ((!isValid) && (operands != null) && (operands.size() > 0)) {
          for (int j = 0; j < operands.size(); j++) {
            StatementJsonBuilder.Operand operand = operands.get(j);
            if ((OsUtils.equalsIgnoreCase(name, operand.column.getColumnName())) && (!OsUtils.isNullOrEmpty(operand.value)))
            {
              isValid = true;
              break;
            }
          }
        }
        if (!isValid)
          throw ErrorMessages.create("StatementError", 
            "{0} column is required in {1} statement.", new Object[] { 
            name, StatementNames.getName(this.statementType) });
      }
  }

  /**
   * Reads the parent record's id and subtable through the same request pipeline as a SELECT, using
   * a copy of params so the caller's settings stay unchanged. The subtable comes back as JSON text,
   * which is parsed again into a JSON tree.
   */
  private String fetchSubtableData(String id)
    throws CatalogException
  {
    if (id == null) {
      throw ErrorMessages.create("", 
        "'{0}' column is required in WHERE clause to update '{1}' table.", 
        new Object[] { 
        this.tableInfo.getAttribute("ParentTable") + "id", this.tableName });
    }

    ParameterRecord param = this.context.createRecord();
    OsUtils.copyParameters(this.params, param, false);
    // The request is limited by the postdata below to the parent's $id and the subtable field.
    param.set("url", buildUrl(this.tableName, "records.json"));
    param.set("repeatElementXpath", this.statementSettings.rootPath);
    param.set("isdynamic", this.statementSettings.dynamicMode + "");
    param.set("aggregatenames#", this.statementSettings.subtableCode);
    param.set("aggregatexpaths#", this.statementSettings.rootPath + "/" + this.statementSettings.subtableCode);
    param.set("postdata", buildQueryPostdata(id));
    param.set("requesttype", "GET");
    param.set("query:tablename", this.tableName);
    param.set("IsSubtable", 
      !OsUtils.isNullOrEmpty(this.statementSettings.subtableCode) ? "true" : "false");

    KintoneJsonRequest request = new KintoneJsonRequest();
    ParameterRecord[] responses = this.context.execute(request, param);

    // No rows means the parent record was not found; otherwise the first row's subtable column is
    // returned as JSON text.
    if (responses.length == 0) {
      throw new CatalogException("", this.tableName + " does not contain " + this.statementSettings.subtableCode);
    }
    return responses[0].get(this.statementSettings.subtableCode);
  }

  /**
   * For id 42 the body asks for fields $id and the subtable code, with query "$id = 42" and the
   * app id. The id is concatenated into the query text unquoted.
   */
  private String buildQueryPostdata(String id)
    throws CatalogException
  {
    JsonWriter jsonRequest = new JsonWriter();

    jsonRequest.put("/json/fields[0]", "$id", 
      StatementNames.toExternalTypeByName("string", ValueFormat.TYPE_SYSTEM));
    jsonRequest.put("/json/fields[1]", this.statementSettings.subtableCode, 
      StatementNames.toExternalTypeByName("string", ValueFormat.TYPE_SYSTEM));

    jsonRequest.put("/json/query", "$id = " + id, 
      StatementNames.toExternalTypeByName("string", ValueFormat.TYPE_SYSTEM));

    jsonRequest.put("/json/app", getAppId() + "", 
      StatementNames.toExternalTypeByName("integer", ValueFormat.TYPE_SYSTEM));
    return jsonRequest.toString();
  }

  /**
   * TIMESTAMP, DATE and TIME values are formatted for the API, and all other types are converted
   * as words.
   */
  private String formatValue(String value, Integer colType)
    throws CatalogException
  {
    String adjusted;
    if (colType.intValue() == Types.TIMESTAMP) {
      adjusted = formatDateTime(value);
    }
    else {
      if (colType.intValue() == Types.DATE) {
        adjusted = formatDate(value);
      }
      else {
        if (colType.intValue() == Types.TIME) {
          adjusted = formatTime(value);
        }
        else adjusted = 
            StatementNames.convertValue(value, colType.intValue(), "word");
      }
    }
    return adjusted;
  }

  /**
   * Rebuilds the three name lists from the column registry, lower-cased, and pushes each column's
   * aggregate and xpath settings into params.
   */
  protected void collectFieldNames() throws CatalogException {
    this.subtableNames = new ArrayList();
    this.textFieldNames = new ArrayList();
    this.multiValueNames = new ArrayList();
    for (Column column : this.fieldMap.getColumns()) {
      StatementNames.applyAggregateSettings(column, this.params, 
        "other:aggregate", 
        "aggregatexpaths#", 
        "aggregatenames#");

      StatementNames.applyColumnSetting("other:xpath", this.params, 
        column, "");

      collectSubtableField(column);
      collectSelectField(column);
      collectTextField(column);
    }
  }

  private void collectSubtableField(Column c) {
    // Columns whose data type code is 92 are counted as subtables.
    if (c.getDataType() == 92)
      this.subtableNames.add(c.getColumnName().toLowerCase());
  }

  private void collectSelectField(Column c)
  {
    if (isMultiValueField(c))
      this.multiValueNames.add(c.getColumnName().toLowerCase());
  }

  /**
   * Check box, user, group, organization, category and multi-select fields hold lists; a missing
   * or unparsed type counts as single-valued.
   */
  private boolean isMultiValueField(Column field)
  {
    String internalType = field.getAttribute("other:internaldatatype");
    if (OsUtils.isNullOrEmpty(internalType)) {
      return false;
    }
    KintoneApiHelper.FieldType dataType = KintoneApiHelper.parseFieldType(internalType);
    if (dataType != null) {
      if ((dataType == KintoneApiHelper.FieldType.CHECK_BOX) || 
        (dataType == KintoneApiHelper.FieldType.USER_SELECT) || 
        (dataType == KintoneApiHelper.FieldType.GROUP_SELECT) || 
        (dataType == KintoneApiHelper.FieldType.ORGANIZATION_SELECT) || 
        (dataType == KintoneApiHelper.FieldType.CATEGORY) || 
        (dataType == KintoneApiHelper.FieldType.MULTI_SELECT))
        return true;
    }
    return false;
  }

  /**
   * The same text-like types that addFieldValues writes as an empty string when no value is given.
   */
  private void collectTextField(Column c) {
    String internalType = c.getAttribute("other:internaldatatype");
    if (OsUtils.isNullOrEmpty(internalType)) {
      return;
    }
    KintoneApiHelper.FieldType dataType = KintoneApiHelper.parseFieldType(internalType);
    if ((dataType == KintoneApiHelper.FieldType.SINGLE_LINE_TEXT) || 
      (dataType == KintoneApiHelper.FieldType.MULTI_LINE_TEXT) || 
      (dataType == KintoneApiHelper.FieldType.RICH_TEXT) || 
      (dataType == KintoneApiHelper.FieldType.NUMBER) || 
      (dataType == KintoneApiHelper.FieldType.CALC) || 
      (dataType == KintoneApiHelper.FieldType.LINK) || 
      (dataType == KintoneApiHelper.FieldType.DATETIME) || 
      (dataType == KintoneApiHelper.FieldType.STATUS))
      this.textFieldNames.add(c.getColumnName().toLowerCase());
  }

  protected static String formatTime(String timeValue)
    throws CatalogException
  {
    return formatWithPattern(timeValue, "HH:mm");
  }

  protected static String formatDate(String dateValue)
    throws CatalogException
  {
    return formatWithPattern(dateValue, "yyyy-MM-dd");
  }

  protected static String formatDateTime(String dateTimeValue)
    throws CatalogException
  {
    // The pattern ends with XXX, so the value carries its zone offset.
    return formatWithPattern(dateTimeValue, 
      "yyyy-MM-dd'T'HH:mm:ssXXX");
  }

  /**
   * Any parse failure is reported with code "500" and the offending input in the message.
   */
  private static String formatWithPattern(String datetime, String pattern) throws CatalogException
  {
    DateTimeValue dateValue = null;
    try {
      dateValue = DateTimeValue.parse(datetime);
    } catch (CatalogException e) {
      throw ErrorMessages.create("500", 
        "Invalid Date/Time format specified (\" + {0} + \")", 
        new Object[] { datetime });
    }
    return dateValue.format(pattern);
  }

  public void addRecordResults(ParameterRecord response)
    throws CatalogException
  {
    for (ParameterRecord result : extractResults(response))
      this.results.add(result);
  }

  /**
   * Reads two response shapes: bulk ids with revisions, or a single id with revision. Each needs
   * at least one value stored after the id's position. ids [9,10] with revisions [3,4] give two
   * rows: RecordId 9 with RevisionId 3, and RecordId 10 with RevisionId 4; a single scalar id
   * gives one row.
   */
  public Vector<ParameterRecord> extractResults(ParameterRecord response)
    throws CatalogException
  {
    Vector results = new Vector();

    HashMap valuePositions = response.getIndexMap();
    Vector values = response.getValues();
    if ((valuePositions.containsKey("ids")) && 
      (valuePositions.containsKey("revisions"))) {
      int idsPosition = ((Integer)valuePositions.get("ids")).intValue();

      if (values.size() > idsPosition + 1) {
        Object ids = values.get(idsPosition);
        Object revisions = values.get(((Integer)valuePositions
          .get("revisions")).intValue());

        if ((ids instanceof Vector)) {
          Vector idsValues = (Vector)ids;
          Vector revisionsValues = (Vector)revisions;
          for (int i = 0; i < idsValues.size(); i++) {
            ParameterRecord result = this.context.createRecord();
            result.set("success", "true");
            result.set("RecordId", (String)idsValues.get(i));
            result.set("RevisionId", (String)revisionsValues.get(i));

            results.add(result);
          }
        }
        else if (ids != null) {
          ParameterRecord result = this.context.createRecord();
          result.set("success", "true");
          result.set("RecordId", (String)ids);
          result.set("RevisionId", (String)revisions);

          results.add(result);
        }
      }

    }
    else if ((valuePositions.containsKey("id")) && 
      (valuePositions.containsKey("revision"))) {
      int idPosition = ((Integer)valuePositions.get("id")).intValue();
      if (values.size() > idPosition + 1) {
        ParameterRecord result = this.context.createRecord();
        result.set("success", "true");
        result.set("RecordId", (String)values.get(idPosition));
        result.set("RevisionId", 
          (String)values.get(((Integer)valuePositions
          .get("revision")).intValue()));

        results.add(result);
      }
    }
    return results;
  }

  /**
   * Picks endpoints, root path, paging and required-column specs from the API scope of the table
   * name.
   */
  public StatementSettings buildSettings()
    throws CatalogException
  {
    StatementSettings settings = new StatementSettings();
    KintoneApiHelper.ApiScope endpoint = KintoneApiHelper.parseApiScope(this.tableName);
    switch (endpoint)
    {
    case APPS:
      // Token authentication reads one app from app.json with root /json; otherwise the app list
      // from apps.json under /json/apps.
      settings.listPath = (apiTokenAuth ? "app.json" : "apps.json");
      settings.pageSize = Integer.valueOf(100);
      settings.maxRecords = Integer.valueOf(Integer.MAX_VALUE);
      settings.paged = true;
      settings.sortable = true;
      settings.rootPath = (apiTokenAuth ? "/json" : "/json/apps");
      break;
    case COMMENTS:
      settings.listPath = "record/comments.json";
      settings.itemPath = "record/comment.json";
      settings.updatePath = "record/comment.json";
      settings.pageSize = Integer.valueOf(10);
      settings.paged = true;
      settings.sortable = true;
      settings.supportsRevision = true;
      settings.insertFieldSpecs = 
        new String[] { "app|AppId", "record|RecordId", "text|Text" };
      settings.insertFields = 
        new String[] { "app|AppId", "record|RecordId" };
      settings.deleteFieldSpecs = 
        new String[] { "app|AppId", "record|RecordId", "comment|Id" };

      settings.rootPath = "/json/comments";
      break;
    case DYNAMIC:
      settings.dynamicMode = true;
      // A non-empty subtable code turns the dynamic table into a subtable of its parent record.
      settings.subtableCode = (this.tableInfo != null ? this.tableInfo
        .getAttribute("Subtablecode") : "");
      settings.listPath = "records.json";
      settings.itemPath = "record.json";
      settings.parentPath = "records.json";
      settings.detailPath = "record.json";
      settings.childPath = "records.json";

      settings.pageSize = OsUtils.parseInt(this.pageSize, 500);
      // Subtables are read through their parent record in one response, so paging is off for them.
      settings.paged = (OsUtils.isNullOrEmpty(settings.subtableCode));
      settings.sortable = true;

      if (OsUtils.isNullOrEmpty(settings.subtableCode)) {
        settings.updateFieldSpecs = new String[] { "$id|RecordId" };
        settings.updatePath = "records.json";
      }
      else {
        // Each subtable statement needs the parent key, for example "OrdersId" when ParentTable is
        // Orders.
        String key = this.tableInfo.getAttribute("ParentTable") + "Id";
        settings.insertFieldSpecs = new String[] { "$id|" + key };
        settings.updateFieldSpecs = new String[] { "$id|" + key };
        settings.deleteFieldSpecs = new String[] { "$id|" + key };
        settings.updatePath = "record.json";
        settings.pageSourcePath = "records.json";
      }

      settings.rootPath = "/json/records";
      settings.subrepeatElement = (this.tableInfo != null ? this.tableInfo.getAttribute("subrepeatelement") : "");
      break;
    default:
      // Other scopes use the table name as the endpoint: table users maps to users.json.
      settings.listPath = (this.tableName + ".json");
      settings.itemPath = (this.tableName + ".json");
      settings.detailPath = (this.tableName + ".json");
      settings.updatePath = (this.tableName + ".json");
      settings.rootPath = "/json";
      settings.paged = true;
      settings.sortable = true;
    }

    return settings;
  }

  /**
   * Unless allowspecialcharacters is true, ] becomes ), [ becomes (, \ becomes / and " becomes ',
   * so a[1] becomes a(1).
   */
  protected String escapeSpecialChars(String value)
    throws CatalogException
  {
    if (!OsUtils.parseBoolean(this.connection.getProperty("allowspecialcharacters"), false).booleanValue()) {
      return OsUtils.replace(OsUtils.replace(
        OsUtils.replace(OsUtils.replace(value, "]", ")"), 
        "[", "("), "\\", "/"), "\"", "'");
    }
    return value;
  }

  public static String getNullValue()
  {
    return null;
  }

  /**
   * Per-table request settings filled by buildSettings. Specs read "apiName|ColumnName"; pageSize
   * and maxRecords keep -1 wherever a scope leaves them unset.
   */
  public class StatementSettings
  {
    public boolean dynamicMode;
    /**
     * Empty or null for plain tables; addFieldValues, buildRequests and buildBatches take their
     * subtable paths when it has text.
     */
    public String subtableCode;
    public String listPath;
    public String itemPath;
    public String detailPath;
    public String updatePath;
    public String pageSourcePath;
    public String parentPath;
    public String childPath;
    public String[] insertFields;
    public String[] insertFieldSpecs;
    public String[] updateFieldSpecs;
    public String[] deleteFieldSpecs;
    public Integer pageSize = Integer.valueOf(-1);
    public Integer maxRecords = Integer.valueOf(-1);
    public boolean paged;
    public boolean sortable;
    public boolean supportsRevision;
    public String rootPath;
    public String subrepeatElement;

    public StatementSettings()
    {
    }
  }
}
