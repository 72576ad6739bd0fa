/*
 * Produces the column metadata rows for one Kintone app table or one of its subtables. init reads
 * connection options and calls loadColumns, which resolves the table and sends a
 * KintoneJsonRequest with this object as the record handler, so handleRecord can gather field
 * definitions into fieldRecords before collectRecords turns them into columns. Every column, fixed
 * or per field, goes through writeColumn, which makes its name unique across the table and flushes
 * one output row. The subtable code read in loadColumns decides which records handleRecord keeps
 * and the names and paths of every column.
 */
package CyvoVel;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class KintoneColumnMetadata extends KintoneRecordBuilder implements SchemaProvider, RecordHandler {
    /**
     * Keys of the per-column output values; writeColumn writes the same keys as literal strings,
     * plus other:isvalidinwhere, which has no constant here.
     */
    public static final String INTERNAL_COLUMN_NAME_KEY = "other:internalcolumnname";
    public static final String INTERNAL_DATA_TYPE_KEY2 = "other:internaldatatype";
    public static final String INTERNAL_KEY_KEY = "other:internalkey";
    public static final String REQUIRED_KEY = "required";
    public static final String SCHEMA_NAMESPACE_KEY = "other:schemanamespace";
    public static final String VALUES_KEY = "values";
    public static final String IS_COLLECTION_KEY = "other:iscollection";
    public static final String IS_PSEUDO_COLUMN_KEY = "ispseudocolumn";
    public static final String SUPPORTED_OPERATORS_KEY = "other:supportedoperators";
    public static final String SUPPORTED_FUNCTIONS_KEY = "other:supportedfunctions";
    public static final String AGGREGATE_KEY = "other:aggregate";
    public static final String XPATH_KEY2 = "other:xpath";
    public static final String JSON_TYPE_KEY = "other:jsontype";
    public static final String URL_NAME_KEY2 = "other:urlname";
    /**
     * Maps each lowercased column name already written to the next numeric suffix for a duplicate;
     * shared by every writeColumn call on this instance.
     */
    private Hashtable columnNameCounts = new Hashtable();
    /**
     * Field definitions gathered by handleRecord during the request and read afterwards by
     * collectRecords.
     */
    private List<ParameterRecord> fieldRecords = new ArrayList<ParameterRecord>();
    private boolean useSimpleNames;
    private boolean numberAsDouble;
    /**
     * Empty means the top-level app table; a code switches handleRecord to that subtable's fields
     * and prefixes internal names and xpaths in addFieldColumn.
     */
    private String subtableCode;
    private String parentTable;
    /**
     * Optional replacement name for the UPDATED_TIME column, taken from the RenameUpdatedSync
     * parameter.
     */
    private String updatedTimeName;
    private boolean useCodeForFieldName;
    private String catalogName;
    private String schemaName;

    public KintoneColumnMetadata() {
        this.useSimpleNames = false;
        this.numberAsDouble = false;
        this.subtableCode = "";
        this.parentTable = "";
        this.useCodeForFieldName = false;
    }

    @Override
    public String prepareStatement() {
        return null;
    }

    @Override
    public void init(final ExecutionContext context) throws CatalogException {
        this.initialize(context);
        this.catalogName = connection.getCatalog();
        this.schemaName = connection.getSchema();
        // Decides the data type of NUMBER fields; a NUMBER field with a unit becomes decimal
        // either way.
        this.numberAsDouble = connection.getBoolean("NumberMapToDouble", false);
        // When true, column names come from field codes instead of labels.
        this.useCodeForFieldName = connection.getBoolean("UseCodeForFieldName", false);
        this.loadColumns();
    }

    private void loadColumns() throws CatalogException {
        this.updatedTimeName = params.get("RenameUpdatedSync");
        final TableInfo table = StatementNames.getTableInfo(context, context.getInputValue("tablename"), true);
        this.configureFormRequest(table);
        // Both attributes are read before the request runs, so handleRecord can already filter by
        // the subtable code as records arrive.
        this.subtableCode = table.getAttribute("Subtablecode");
        this.parentTable = table.getAttribute("ParentTable");
        this.useSimpleNames = OsUtils.parseBoolean(connection.getProperty("UseSimpleNames"), false);
        params.set("usevectoritems", "false");
        context.execute(new KintoneJsonRequest(), params, this);
        // Runs after execute, so fieldRecords already holds every record the request delivered.
        this.collectRecords(this.fieldRecords);
    }

    /**
     * The fixed columns are written first, so their names win the duplicate check: a field
     * labelled recordid afterwards becomes recordid_1.
     */
    protected void collectRecords(final List<ParameterRecord> records) throws CatalogException {
        this.writeFixedColumns();
        for (final ParameterRecord r : records) {
            this.addFieldColumn(r);
        }
    }

    private void writeFixedColumns() throws CatalogException {
        ColumnDefinition cd = new ColumnDefinition();
        cd.internalName = "$id_value";
        cd.xpath = "/json/records/$id/value";
        cd.urlName = "ids";
        // For a subtable the id column is named after the parent table, e.g. ParentTable Orders
        // gives OrdersId, and stays writable; only the top-level RecordId is read-only.
        cd.name = (OsUtils.isNullOrEmpty(this.subtableCode) ? "RecordId" : (this.parentTable + "Id"));
        cd.internalDataType = "__ID__";
        cd.unique = true;
        cd.key = true;
        cd.readOnly = OsUtils.isNullOrEmpty(this.subtableCode);
        cd.operators = "=,!=,<>,>,<,>=,<=,IN,NOT IN";
        cd.dataType = "integer";
        cd.jsonType = "array";
        this.writeColumn(cd);
        // Subtable rows get a second key, the row id inside the subtable, e.g. code Items reads
        // /json/records/Items/value/id.
        if (!OsUtils.isNullOrEmpty(this.subtableCode)) {
            cd = new ColumnDefinition();
            cd.internalName = this.subtableCode + "_value_id";
            cd.xpath = "/json/records/" + this.subtableCode + "/value/id";
            cd.name = "Id";
            cd.key = true;
            cd.readOnly = true;
            cd.dataType = "integer";
            this.writeColumn(cd);
        }
        cd = new ColumnDefinition();
        cd.internalName = "$revision_value";
        cd.xpath = "/json/records/$revision/value";
        cd.urlName = "revisions";
        cd.name = "Revision";
        cd.internalDataType = "__REVISION__";
        cd.dataType = "integer";
        cd.operators = "=";
        cd.jsonType = "array";
        cd.validInWhere = true;
        this.writeColumn(cd);
        // AppId has no internal name, xpath or operators; only its name, read-only flag and type
        // are set.
        cd = new ColumnDefinition();
        cd.name = "AppId";
        cd.readOnly = true;
        cd.dataType = "integer";
        this.writeColumn(cd);
    }

    private void addFieldColumn(final ParameterRecord r) throws CatalogException {
        boolean useRecord = true;
        final KintoneApiHelper.FieldType fieldType = KintoneApiHelper.parseFieldType(r.get("type"));
        final String recordsPath = "/json/records/";
        final ColumnDefinition cd = new ColumnDefinition();
        // Field Price inside subtable Items gives internal name Items_value_value_Price_value and
        // xpath /json/records/Items/value/value/Price/value; at top level these are Price_value
        // and /json/records/Price/value.
        final String internalNamePrefix = OsUtils.isNullOrEmpty(this.subtableCode) ? "" : (this.subtableCode + "_value_value_");
        final String subtablePath = OsUtils.isNullOrEmpty(this.subtableCode) ? "" : (this.subtableCode + "/value/value/");
        cd.urlName = r.get("code");
        cd.internalName = internalNamePrefix + cd.urlName + "_value";
        cd.name = r.get(this.useCodeForFieldName ? "code" : "label");
        // A missing or empty label (or code, with UseCodeForFieldName) falls back to the internal
        // name.
        if (OsUtils.isNullOrEmpty(cd.name)) {
            cd.name = cd.internalName;
        }
        cd.required = OsUtils.parseBoolean(r.get("required"), false);
        cd.internalDataType = r.get("type");
        cd.unique = OsUtils.parseBoolean(r.get("unique"), false);
        // maxlength is passed on as text; an absent value becomes an empty string.
        cd.columnSize = OsUtils.ifNull(r.get("maxlength"), "");
        if (!OsUtils.isNullOrEmpty(r.get("expression"))) {
            cd.expression = true;
        }
        cd.xpath = recordsPath + subtablePath + cd.urlName + "/value";
        // label and xpath keep the original values because the multi-column cases below overwrite
        // cd.name and cd.xpath, and writeColumn may rename cd.name, before the later columns are
        // built.
        final String label = cd.name;
        final String xpath = cd.xpath;
        switch (fieldType) {
            case RECORD_NUMBER: {
                useRecord = false;
                break;
            }
            case SINGLE_LINE_TEXT: {
                cd.readOnly = false;
                cd.operators = "=,!=,<>,IN,NOT IN,LIKE";
                cd.dataType = "string";
                break;
            }
            case MULTI_LINE_TEXT: {
                cd.readOnly = false;
                cd.operators = "LIKE";
                cd.dataType = "string";
                break;
            }
            case CALC: {
                cd.readOnly = true;
                cd.dataType = "string";
                break;
            }
            case RICH_TEXT: {
                cd.readOnly = false;
                cd.operators = "LIKE";
                cd.dataType = "string";
                break;
            }
            // Collection columns also put the value xpath in aggregate; CHECK_BOX, MULTI_SELECT
            // and CATEGORY keep the plain name, while FILE, GROUP_SELECT, USER_SELECT and
            // ORGANIZATION_SELECT append " Aggregate".
            case CHECK_BOX: {
                cd.readOnly = false;
                cd.operators = "IN,NOT IN";
                cd.dataType = "string";
                cd.aggregate = cd.xpath;
                cd.collection = true;
                break;
            }
            case RADIO_BUTTON: {
                cd.readOnly = false;
                cd.operators = "IN,NOT IN";
                cd.dataType = "string";
                // Option values are joined with commas, e.g. options A and B give A,B.
                cd.values = this.joinOptions(r, "options");
                break;
            }
            case MULTI_SELECT: {
                cd.readOnly = false;
                cd.operators = "IN,NOT IN";
                cd.aggregate = cd.xpath;
                cd.dataType = "string";
                cd.collection = true;
                break;
            }
            case FILE: {
                cd.readOnly = false;
                cd.operators = "LIKE";
                cd.dataType = "string";
                cd.aggregate = cd.xpath;
                cd.name = cd.name + " Aggregate";
                cd.collection = true;
                break;
            }
            case LINK: {
                cd.readOnly = false;
                cd.dataType = "string";
                break;
            }
            case GROUP_SELECT: {
                cd.readOnly = false;
                cd.operators = "IN,NOT IN";
                cd.dataType = "string";
                cd.aggregate = cd.xpath;
                cd.name = cd.name + " Aggregate";
                cd.collection = true;
                break;
            }
            case DROP_DOWN: {
                cd.readOnly = false;
                cd.operators = "IN,NOT IN";
                cd.dataType = "string";
                cd.values = this.joinOptions(r, "options");
                break;
            }
            case USER_SELECT: {
                cd.readOnly = false;
                cd.operators = "IN,NOT IN";
                cd.functions = "LOGINUSER(),(*1)";
                cd.dataType = "string";
                cd.aggregate = cd.xpath;
                cd.name = cd.name + " Aggregate";
                cd.collection = true;
                break;
            }
            case NUMBER: {
                cd.readOnly = false;
                cd.operators = "=,!=,<>,>,<,>=,<=,IN,NOT IN";
                // Without a unit, NumberMapToDouble picks double, otherwise decimal with precision
                // 36 and scale 10.
                if (this.numberAsDouble) {
                    cd.dataType = "double";
                }
                else {
                    cd.dataType = "decimal";
                    cd.scale = "10";
                    cd.precision = "36";
                }
                // A unit is appended to the name and sets decimal even when NumberMapToDouble is
                // on; then scale and precision stay unset. A backslash unit is shown as ￥, e.g.
                // Price becomes Price (￥).
                if (!OsUtils.isNullOrEmpty(r.get("unit"))) {
                    String unit = r.get("unit");
                    if (unit.equals("\\")) {
                        unit = "￥";
                    }
                    cd.name = cd.name + " (" + unit + ")";
                    cd.dataType = "decimal";
                    if (!this.numberAsDouble) {
                        cd.scale = "10";
                    }
                    break;
                }
                break;
            }
            case DATE: {
                cd.readOnly = false;
                cd.operators = "=,!=,<>,>,<,>=,<=";
                cd.functions = "TODAY(),FROM_TODAY(),THIS_WEEK(),LAST_WEEK(),THIS_MONTH(),LAST_MONTH(),THIS_YEAR()";
                cd.dataType = "date";
                break;
            }
            case TIME: {
                cd.operators = "=,!=,<>,>,<,>=,<=";
                cd.readOnly = false;
                cd.dataType = "time";
                break;
            }
            case DATETIME: {
                cd.operators = "=,!=,<>,>,<,>=,<=";
                cd.functions = "NOW(),TODAY(),FROM_TODAY(),THIS_WEEK(),LAST_WEEK(),THIS_MONTH(),LAST_MONTH(),THIS_YEAR()";
                cd.readOnly = false;
                cd.dataType = "datetime";
                break;
            }
            case CREATED_TIME: {
                cd.readOnly = true;
                cd.operators = "=,!=,<>,>,<,>=,<=";
                cd.functions = "TODAY(),FROM_TODAY(),THIS_WEEK(),LAST_WEEK(),THIS_MONTH(),LAST_MONTH(),THIS_YEAR()";
                cd.dataType = "datetime";
                break;
            }
            // One field yields two columns: label Code reading xpath/code, written inside this
            // case, then label Name reading xpath/name, written by the final writeColumn.
            case CREATOR: {
                cd.readOnly = true;
                cd.operators = "IN,NOT IN";
                cd.functions = "LOGINUSER(),(*1)";
                cd.dataType = "string";
                cd.xpath = xpath + "/code";
                cd.name = label + " Code";
                this.writeColumn(cd);
                cd.xpath = xpath + "/name";
                cd.name = label + " Name";
                break;
            }
            case UPDATED_TIME: {
                cd.readOnly = true;
                cd.operators = "=,!=,<>,>,<,>=,<=";
                cd.functions = "NOW(),TODAY(),FROM_TODAY(),THIS_WEEK(),LAST_WEEK(),THIS_MONTH(),LAST_MONTH(),THIS_YEAR()";
                cd.dataType = "datetime";
                // The RenameUpdatedSync parameter, when set, replaces the label as the column
                // name.
                if (!OsUtils.isNullOrEmpty(this.updatedTimeName)) {
                    cd.name = this.updatedTimeName;
                    break;
                }
                break;
            }
            case MODIFIER: {
                cd.readOnly = true;
                cd.operators = "IN,NOT IN";
                cd.functions = "LOGINUSER(),(*1)";
                cd.dataType = "string";
                cd.xpath = xpath + "/code";
                cd.name = label + " Code";
                this.writeColumn(cd);
                cd.xpath = xpath + "/name";
                cd.name = label + " Name";
                break;
            }
            case STATUS: {
                cd.readOnly = true;
                cd.operators = "=,!=,<>,IN,NOT IN";
                cd.dataType = "string";
                break;
            }
            // Three columns come from one field: Code and Name as for CREATOR, then an Aggregate
            // column that keeps the /name xpath but aggregates the whole assignee value and is
            // marked as a collection.
            case STATUS_ASSIGNEE: {
                cd.readOnly = true;
                cd.operators = "IN,NOT IN";
                cd.functions = "LOGINUSER(),(*1)";
                cd.dataType = "string";
                cd.xpath = xpath + "/code";
                cd.name = label + " Code";
                this.writeColumn(cd);
                cd.xpath = xpath + "/name";
                cd.name = label + " Name";
                this.writeColumn(cd);
                cd.name = label + " Aggregate";
                cd.aggregate = xpath;
                cd.collection = true;
                break;
            }
            case CATEGORY: {
                cd.readOnly = true;
                cd.operators = "IN,NOT IN";
                cd.functions = "LOGINUSER()";
                cd.aggregate = cd.xpath;
                cd.dataType = "string";
                cd.collection = true;
                break;
            }
            case ORGANIZATION_SELECT: {
                cd.readOnly = false;
                cd.operators = "IN,NOT IN";
                cd.functions = "PRIMARY_ORGANIZATION()";
                cd.dataType = "string";
                cd.aggregate = cd.xpath;
                cd.name = cd.name + " Aggregate";
                cd.collection = true;
                break;
            }
            // RECORD_NUMBER and any type without a case here leave useRecord false, so no column
            // is written for them.
            default: {
                useRecord = false;
                break;
            }
        }
        if (useRecord) {
            this.writeColumn(cd);
        }
    }

    /**
     * Reads values 0 to count-1 under key and joins them with commas; a count of zero gives an
     * empty string.
     */
    private String joinOptions(final ParameterRecord r, String key) throws CatalogException {
        final StringBuilder buffer = new StringBuilder();
        for (Integer cnt = r.getCount(key), i = 0; i < cnt; ++i) {
            buffer.append((buffer.length() > 0) ? ("," + r.getValueAt(key, i)) : r.getValueAt(key, i));
        }
        return buffer.toString();
    }

    /**
     * Names are compared case-insensitively after simplification and escaping: Name, name, NAME
     * become Name, name_1, NAME_2. Only the base name is counted, so a suffixed result is not
     * itself recorded.
     */
    private void assignUniqueName(final ColumnDefinition cd) throws CatalogException {
        if (this.useSimpleNames) {
            cd.name = OsUtils.toSimpleName(cd.name);
        }
        cd.name = this.escapeSpecialChars(cd.name);
        // 重複した列名には連番を付加する
        if (!this.columnNameCounts.containsKey(cd.name.toLowerCase())) {
            this.columnNameCounts.put(cd.name.toLowerCase(), 1);
        }
        else {
            final String orgName = cd.name;
            final int cur = (int)this.columnNameCounts.get(orgName.toLowerCase());
            cd.name += "_";
            cd.name += cur;
            this.columnNameCounts.remove(orgName.toLowerCase());
            this.columnNameCounts.put(orgName.toLowerCase(), cur + 1);
        }
    }

    /**
     * The name is made unique first, then each output value is set and flushRow ends the row for
     * this column.
     */
    private void writeColumn(final ColumnDefinition cd) throws CatalogException {
        this.assignUniqueName(cd);
        context.setOutputValue("ColumnName", cd.name);
        context.setOutputValue("IsKey", "" + cd.key);
        context.setOutputValue("IsNullable", "" + cd.nullable);
        context.setOutputValue("DataTypeName", cd.dataType);
        context.setOutputValue("IsReadOnly", "" + cd.readOnly);
        context.setOutputValue("ColumnSize", "" + cd.columnSize);
        context.setOutputValue("NumericScale", OsUtils.ifNull(cd.scale, ""));
        context.setOutputValue("NumericPrecision", OsUtils.ifNull(cd.precision, ""));
        context.setOutputValue("Description", cd.description);
        // TableName comes from params rather than from the tablename input used to resolve the
        // table in loadColumns.
        context.setOutputValue("TableName", params.get("tablename"));
        context.setOutputValue("other:internalcolumnname", cd.internalName);
        context.setOutputValue("other:aggregate", cd.aggregate);
        context.setOutputValue("other:supportedfunctions", cd.functions);
        context.setOutputValue("other:supportedoperators", cd.operators);
        context.setOutputValue("other:xpath", cd.xpath);
        context.setOutputValue("IsExpression", "" + cd.expression);
        context.setOutputValue("other:internaldatatype", cd.internalDataType);
        context.setOutputValue("other:internalkey", "" + cd.internalKey);
        context.setOutputValue("required", "" + cd.required);
        context.setOutputValue("values", cd.values);
        context.setOutputValue("other:iscollection", "" + cd.collection);
        context.setOutputValue("ispseudocolumn", "" + cd.pseudoColumn);
        context.setOutputValue("other:jsontype", "" + cd.jsonType);
        context.setOutputValue("other:urlname", "" + cd.urlName);
        context.setOutputValue("other:isvalidinwhere", "" + cd.validInWhere);
        context.setOutputValue("BaseCatalogName", this.catalogName);
        context.setOutputValue("BaseSchemaName", this.schemaName);
        context.flushRow();
    }

    @Override
    public void handleRecord(final ParameterRecord r) throws CatalogException {
        // サブテーブル指定時はサブテーブル内のフィールド定義を行として集める
        if (!OsUtils.isNullOrEmpty(this.subtableCode)) {
            // Only the record for the configured subtable is used; its child field definitions are
            // read from the names on that one record.
            if (OsUtils.isEqual(r.get("code"), this.subtableCode)) {
                final KintoneApiHelper.FieldType fieldType = KintoneApiHelper.parseFieldType(r.get("type"));
                if (fieldType.equals(KintoneApiHelper.FieldType.SUBTABLE)) {
                    for (final String columnName : r.findNames("fields*_required")) {
                        // For a name such as fields_0_required the prefix is fields_0; one new
                        // record is built per such prefix.
                        final int pos = columnName.lastIndexOf("_required");
                        if (pos != -1) {
                            final String fieldPrefix = columnName.substring(0, pos);
                            final ParameterRecord createdRecord = context.createRecord();
                            final String[] columns = r.findNames(fieldPrefix + "*");
                            for (final String col : columns) {
                                // Only names whose part before the last underscore equals the
                                // prefix are copied, minus the prefix and underscore:
                                // fields_0_code becomes property code, while fields_0_max_length
                                // is skipped.
                                final int pos2 = col.lastIndexOf("_");
                                if (OsUtils.isEqual(col.substring(0, pos2), fieldPrefix)) {
                                    final String property = col.substring(fieldPrefix.length() + 1);
                                    String value;
                                    // Multi-valued properties such as options are joined with
                                    // commas; single values are copied as they are.
                                    if (r.getCount(col) > 1) {
                                        value = this.joinOptions(r, col);
                                    }
                                    else {
                                        value = r.get(col);
                                    }
                                    createdRecord.set(property, value);
                                }
                            }
                            this.fieldRecords.add(createdRecord);
                        }
                    }
                }
            }
        }
        else if (OsUtils.parseBoolean(r.get("enabled"), true)) {
            this.fieldRecords.add(r);
        }
    }
}
