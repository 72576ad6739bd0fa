/*
 * Turns a parsed SELECT or DELETE statement into the text of a JSON request body. buildStatement
 * picks the builder by statement type, and both builders fill the shared parameters table before
 * writing it out as "key":value lines. In dynamic mode the WHERE tree is rendered into a query
 * string by appendCriteria, which pushes NOT down to each comparison. Otherwise
 * collectFilterValues copies the comparison values of AND-joined criteria into parameters, keyed
 * by column name, and requireColumns checks that the required keys are present. Operands come from
 * column references, literals and IN lists, operators are filtered by each column's
 * supported-operator attribute, and values are formatted by the column's SQL type.
 */
package CyvoVel;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * Builds the JSON payload (SELECT/DELETE) from a QueryNode AST.
 */
public class StatementJsonBuilder {

	/**
	 * Column attribute whose non-empty value replaces the column name in filters and in the query.
	 */
	private static final String URL_NAME_ATTR = "other:urlname";
    /**
     * Comma-separated operator list; an operator is used only when it equals an entry exactly,
     * case included.
     */
    private static final String SUPPORTED_OPERATORS_ATTR = "other:supportedoperators";

    private QueryNode statement;
    private ColumnRegistry columnRegistry = null;
    private StatementType statementType;
    private Boolean strictMode = false;
    private Boolean countOnly = false;
    private Integer appId;
    /**
     * Maps a key to value text that is already JSON (quoted string, number, list or array);
     * appendField writes it unchanged. Entries stay in the table across buildStatement calls on
     * the same instance.
     */
    private Hashtable parameters = new Hashtable();
    /**
     * Read only in count mode, where an empty value falls back to "500".
     */
    private String sizeValue = "";
	private KintoneRecordBuilder.StatementSettings settings;

	public enum OperandType {
		STRING,			// "..."
		NUMBER,
		BOOLEAN, 		// true or false
		FORMULA,
		DATETIME,
		COLUMN,
		EXPRESSIONLIST,	// value list for the IN operator
		PSEUDOCOLUMN,
		/**
		 * Also set by expressionListOperand when a list holds a null, unknown or date-time item.
		 */
		NULL,			// Null literal
		UNKNOWN 		// Other literals or inputs that are not supported
	}

	public Hashtable getParameters() {
		return parameters;
	}

	public void setSizeValue(String value) {
		sizeValue = value;
	}

	public StatementJsonBuilder(QueryNode statement, KintoneRecordBuilder.StatementSettings settings, StatementType statementType) {
		this.statement = statement;
		this.settings = settings;
		this.statementType = statementType;
	}

	public void setAppId(Integer value) {
		appId = value;
	}

	public void setColumnRegistry(ColumnRegistry value) {
		this.columnRegistry = value;
	}

	public void setCountOnly(Boolean countOnly) {
		this.countOnly = countOnly;
	}

	/**
	 * Only SELECT and DELETE are built; any other type throws.
	 */
	public String buildStatement() throws CatalogException {
		if (statementType.equals(StatementType.SELECT)) {
			return buildSelectJson();
		}
		else if (statementType.equals(StatementType.DELETE)) {
			return buildDeleteJson();
		}
		else {
			throw ErrorMessages.create("InvalidStatement", "{0} statement is not supported.", new Object[0]);
		}
	}
	/**
	 * Pairs each field of the statement with its registry column, so setColumnRegistry must be
	 * called first; each field's value node is cast to LiteralValue.
	 */
	public List<Operand> buildOperandList() throws CatalogException {
		List<Operand> operands = new ArrayList();
		Operand operand;

		for (SortItem field : statement.getFields()) {
			operand = literalOperand((LiteralValue) field.getValueNode());
			operand.column = columnRegistry.getColumn(field.getName());
			operands.add(operand);
		}

		return operands;
	}

	/**
	 * With no criteria, or when every comparison is skipped, appendCriteria writes nothing and the
	 * result is "".
	 */
	public String buildCriteria() throws CatalogException {
		StringBuilder criteriaJson = new StringBuilder();

		appendCriteria(statement.getCriteria(), criteriaJson, false);

		return criteriaJson.toString();
	}

	private String buildSelectJson() throws CatalogException {
		StringBuilder json = new StringBuilder();
		Integer pageSize;
		// limit and offset are unboxed by the comparisons below, so the statement must supply
		// both.
		Integer limit = ((SelectStatement) statement).getLimit();
		Integer offset = ((SelectStatement) statement).getOffset();
		String orderByLimitClause = "";

		// Paged reads without a WHERE use a positive limit smaller than the page size as the page
		// size: pageSize 500 and limit 20 give 20, while limit 0 or 800 give 500.
		if (settings.paged && statement.getCriteria() == null) {
			pageSize = limit < settings.pageSize && limit > 0 ? limit : settings.pageSize;
		}
		else {
			pageSize = settings.pageSize;
		}
		// Count requests send only a size, with no limit or offset.
		if (!countOnly) {
			if (settings.dynamicMode) {
				orderByLimitClause += " limit " + pageSize;
			}
			else {
				parameters.put("limit", pageSize.toString());
			}
			// An offset is sent only for sortable tables and only when it is above zero.
			if (settings.sortable && offset > 0) {
				if (settings.dynamicMode) {
					orderByLimitClause += " offset " + offset;
				}
				else {
					parameters.put("offset", offset.toString());
				}
			}
		}
		else {
			parameters.put("size", OsUtils.defaultIfEmpty(sizeValue, "500"));
		}
		// appId must be set before a dynamic build. With a subtable code, fields becomes the array
		// text ["$id","$revision","<code>"].
		if (settings.dynamicMode) {
			parameters.put("app", appId.toString());
			if (!OsUtils.isNullOrEmpty(settings.subtableCode)) {
				parameters.put("fields", "[" + "\"$id\",\"$revision\",\"" +  settings.subtableCode + "\"]");
			}
			// The query is wrapped in plain quotes, so string values inside it carry \" delimiters
			// from quoteText. With no criteria the clause text alone gives "query":" limit 500".
			if (!OsUtils.isNullOrEmpty(buildCriteria() + orderByLimitClause)) {
				parameters.put("query", "\"" + buildCriteria() + orderByLimitClause + "\"");
			}
		}
		else {
			// Without dynamic mode the filters become top-level body fields, and each insertFields
			// spec must then have a value.
			collectFilterValues(statement.getCriteria(), parameters);
			requireColumns(parameters, settings.insertFields);
		}

		// Hashtable enumeration does not follow insertion order, so the field order in the output
		// can differ from the order of the put calls.
		Enumeration enumObj = parameters.keys();
		String key;

		while (enumObj.hasMoreElements()) {
			key = (String) enumObj.nextElement();
			appendField(json, key, (String) parameters.get(key));
		}

		return "{\n" + json.toString() + "\n}";
	}

	/**
	 * Entries with an empty value are left out; a comma and newline go before each entry after the
	 * first.
	 */
	private void appendField(StringBuilder json, String key, String value) {
		if (!OsUtils.isNullOrEmpty(value)) {
			if (json.length() > 0) {
				json.append(",").append("\n");
			}
			json.append("\"").append(key).append("\"").append(":").append(value);
		}
	}

	/**
	 * Each spec is split at '|': the first part is the key looked up in the table, the second the
	 * name shown in the error.
	 */
	private void requireColumns(Hashtable targetList, String[] columns) throws CatalogException {
		String[] pair;

		if (columns != null && columns.length > 0) {
			for (int i = 0; i < columns.length; i++) {
				pair = OsUtils.split(columns[i], "|");

				if (OsUtils.isNullOrEmpty((String) targetList.get(pair[0]))) {
					throw ErrorMessages.create("StatementError", "{0} column is required in {1} statement.", new Object[] {
						pair[1], StatementNames.getName(statementType)
					});
				}
			}
		}
	}

	/**
	 * Required delete specs are checked against the collected filters before app is written. app
	 * goes straight into the JSON, not into parameters, so requireColumns never sees it.
	 */
	private String buildDeleteJson() throws CatalogException {
		StringBuilder json = new StringBuilder();

		collectFilterValues(statement.getCriteria(), parameters);
		requireColumns(parameters, settings.deleteFieldSpecs);

		if (settings.dynamicMode) {
			appendField(json, "app", appId.toString());
		}

		Enumeration enumObj = parameters.keys();
		String key;

		while (enumObj.hasMoreElements()) {
			key = (String) enumObj.nextElement();
			appendField(json, key, (String) parameters.get(key));
		}

		return "{\n" + json.toString() + "\n}";
	}

	/**
	 * Descends only through AND groups, so comparisons under OR or NOT are ignored. The right side
	 * is stored after the left, so for a = 1 AND a = 2 the field a gets 2.
	 */
	protected void collectFilterValues(Criteria criteria, Hashtable fieldValues) throws CatalogException {
		if (criteria instanceof CompoundCriteria) {
			if (((CompoundCriteria) criteria).getOperator().equals(LogicalOperator.And)) {
				collectFilterValues(((CompoundCriteria) criteria).getLeft(), fieldValues);
				collectFilterValues(((CompoundCriteria) criteria).getRight(), fieldValues);
			}
		}
		else if (criteria instanceof ComparisonCriteria) {
			ComparisonCriteria comparison = (ComparisonCriteria) criteria;
			boolean reversed = false;
			String operator, value;
			Operand columnOperand;
			Operand right;
			String fieldName;

			try {
				if (comparison.getLeft() instanceof ColumnReference && (comparison.getRight() instanceof LiteralValue || comparison.getRight() instanceof ExpressionList)) {
					right = toOperand(comparison.getRight());
					columnOperand = columnOperand((ColumnReference) comparison.getLeft());
				}
				else {
					if (comparison.getRight() instanceof ColumnReference) {
						if ((comparison.getLeft() instanceof LiteralValue) || (comparison.getLeft() instanceof ExpressionList)) {
							// A literal on the left flips the operator later, so 5 < x is handled
							// as x > 5.
							reversed = true;
							right = toOperand(comparison.getLeft());
							columnOperand = columnOperand((ColumnReference) comparison.getRight());
						}
						else {
							return;
						}
					}
					else {
						return;
					}
				}
			}
			catch (CatalogException e) {
				throw e;
			}

			operator = resolveOperator(comparison, columnOperand, reversed);
			// Unsupported operators stop only SELECT; for DELETE the comparison value is still
			// stored.
			if (statementType.equals(StatementType.SELECT)) {
				if (operator.equals("skipcriteria")) {
					return;
				}
			}
			if (columnOperand.type == OperandType.COLUMN && (right.type != OperandType.UNKNOWN && right.type != OperandType.FORMULA)) {
				value = formatOperand(columnOperand, right);
				fieldName = resolveColumnName(columnOperand.column);
				// Every '(' and ')' is removed, so the list ("a","b") becomes "a","b", ready for
				// the array brackets below.
				if (OsUtils.equalsIgnoreCase(operator, "IN")) {
					value = OsUtils.replace(OsUtils.replace(value, "(", ""), ")", "");
				}
				if (statementType.equals(StatementType.SELECT)) {
					if (OsUtils.equalsIgnoreCase(operator, "LIKE")) {
						// Strips the quotes and one leading and one trailing '%': the filter
						// matches a part of the text. A pattern with another wildcard is not sent.
						value = value.substring(1, value.length() - 1);
						if (value.indexOf('%') == 0) {
							value = value.substring(1);
						}
						// Example: the quoted value "%abc%" loses its quotes to become %abc%, then
						// its '%' ends to become abc, and is sent as "abc".
						if (!value.isEmpty() && value.indexOf('%') == value.length() - 1) {
							value = value.substring(0, value.length() - 1);
						}
						if (value.contains("%") || value.contains("_")) {
							return;
						}
						value = "\"" + value + "\"";
					}
				}
				// Columns whose jsontype attribute is array receive the value in brackets, so 5
				// becomes [5].
				if (OsUtils.equalsIgnoreCase(columnOperand.column.getAttribute("other:jsontype"), "array")) {
					value = "[" + value + "]";
				}
				fieldValues.put(fieldName, value);
			}
		}
	}

	/**
	 * Returns true when nothing was written for the criterion. negation carries an enclosing NOT
	 * down to the comparisons.
	 */
	private boolean appendCriteria(Criteria criterion, StringBuilder soql, boolean negation) throws CatalogException {
		boolean skip = true;

		if (criterion instanceof CompoundCriteria) {
			CompoundCriteria logical = (CompoundCriteria) criterion;
			StringBuilder temp = new StringBuilder();
			LogicalOperator operator;
			boolean leftSkip, rightSkip;

			// The group is built in a scratch buffer, so a skipped group leaves the output
			// untouched.
			temp.append("(");
			leftSkip = appendCriteria(logical.getLeft(), temp, negation);
			operator = logical.getOperator();
			// Under NOT the group turns over: NOT (A AND B) is sent as (not A or not B).
			if (negation) {
				operator = operator == LogicalOperator.And ? LogicalOperator.Or : LogicalOperator.And;
			}
			if (!leftSkip) {
				if (operator == LogicalOperator.And) {
					temp.append(" and ");
				}
				else if (operator == LogicalOperator.Or) {
					temp.append("  or ");
				}
			}
			rightSkip = appendCriteria(logical.getRight(), temp, negation);
			// An OR group is only written when both sides were written
			if ((!rightSkip || !leftSkip) && ((!leftSkip && !rightSkip) || operator == LogicalOperator.And)) {
				// Example: A written and B skipped under AND gives "(A and " trimmed to "(A)". A
				// skipped and B written gives "(B)", because no joiner was added. Under OR, a
				// skipped side drops the whole group.
				if (rightSkip) {
					// Drop the trailing joiner; " and " and "  or " are both 5 chars
					temp.setLength(temp.length() - 5);
				}
				temp.append(")");
				soql.append(temp);
				skip = false;
			}
		}
		else if (criterion instanceof NotCriteria) {
			NotCriteria notCriteria = (NotCriteria) criterion;

			// NOT writes no text of its own; it only flips the flag, so NOT NOT A is written as A.
			skip = appendCriteria(notCriteria.getOperand(), soql, !negation);
		}
		else if (criterion instanceof ComparisonCriteria) {
			ComparisonCriteria comparison = (ComparisonCriteria) criterion;
			boolean reversed = false;
			String operator;
			String value, fieldName;
			Operand columnOperand, right;

			try {
				if (comparison.getLeft() instanceof ColumnReference && (comparison.getRight() instanceof LiteralValue || comparison.getRight() instanceof ExpressionList)) {
					right = toOperand(comparison.getRight());
					columnOperand = columnOperand((ColumnReference) comparison.getLeft());
				}
				else {
					if (comparison.getRight() instanceof ColumnReference) {
						if ((comparison.getLeft() instanceof LiteralValue) || (comparison.getLeft() instanceof ExpressionList)) {
							reversed = true;
							right = toOperand(comparison.getLeft());
							columnOperand = columnOperand((ColumnReference) comparison.getRight());
						}
						else {
							// Comparisons without exactly one column side and one literal or list
							// side are skipped, for example column against column.
							return true;
						}
					}
					else {
						return true;
					}
				}
				// Unlike collectFilterValues, an unsupported operator is skipped for every
				// statement type.
				operator = resolveOperator(comparison, columnOperand, reversed);
				if (operator.equals("skipcriteria")) {
					return true;
				}
				if (columnOperand.type == OperandType.COLUMN && (right.type != OperandType.UNKNOWN && right.type != OperandType.FORMULA)) {
					// Kintone's like matches a part of the text: the pattern goes without a leading
					// and trailing '%', and only when nothing else in it is a wildcard (under NOT
					// only a pattern that has both).
					if (OsUtils.equalsIgnoreCase(operator, "LIKE") && right.value != null) {
						// Example: %abc% is sent as abc, while ab%c is skipped. Under NOT, abc% is
						// skipped because 3 + 2 is not its length of 4.
						String part = right.value.replaceAll("^%|%$", "");
						if (part.contains("%") || part.contains("_")
							|| (negation && (part.length() + 2 != right.value.length()))) {
							return true;
						}
						right.value = part;
					}
					value = formatOperand(columnOperand, right);
					fieldName = resolveColumnName(columnOperand.column);
					// Under NOT only like and in can be negated, giving not like and not in; any
					// other comparison is dropped.
					if (negation) {
						if (OsUtils.equalsIgnoreCase(operator, "LIKE") || OsUtils.equalsIgnoreCase(operator, "IN")) {
							operator = "not " + operator;
						}
						else {
							return true;
						}
					}
					else {
						// Outside NOT, <> is sent in the != form.
						if (operator.equals("<>")) {
							operator = "!=";
						}
					}
					// The ids column is queried as $id, and revisions is never sent as a filter.
					if (fieldName.equals("ids")) {
						fieldName = "$id";
					}
					else if (fieldName.equals("revisions")) {
						return true;
					}
					// With a subtable code, = is turned into IN by resolveOperator, so x = 5 gets
					// parentheses and is sent as x in (5).
					if (!OsUtils.isNullOrEmpty(settings.subtableCode)
						&& (OsUtils.equalsIgnoreCase(operator, "IN") || OsUtils.equalsIgnoreCase(operator, "NOT IN"))
						&& !OsUtils.startsWith(value, "(", true)
						&& !OsUtils.endsWith(value, ")", true)) {
						value = "(" + value + ")";
					}
					soql.append(fieldName).append(" ").append(operator.toLowerCase()).append(" ").append(value);
					skip = false;
				}
			}
			catch (CatalogException e) {
				throw new CatalogException("ParseStatement", ExceptionUtil.getMessage(e));
			}
		}

		return skip;
	}

	/**
	 * Returns "" for a null column.
	 */
	private String resolveColumnName(Column column) throws CatalogException {
		String result = "";

		if (column != null) {
			result = column.getAttribute(URL_NAME_ATTR);
			if (OsUtils.isNullOrEmpty(result)) {
				result = column.getColumnName();
			}
		}

		return result;
	}

	/**
	 * Dates, times and text are quoted by quoteText: between \" inside the JSON string that holds
	 * the query, or as a JSON string for Apps and Comments filters; numbers and lists are used as
	 * they are.
	 */
	private String formatOperand(Operand operand1, Operand operand2) throws CatalogException {
		String result = "";

		if (operand1.column.getDataType() == Types.TIMESTAMP) {
			result = quoteText(KintoneRecordBuilder.formatDateTime(operand2.value));
		}
		else if (operand1.column.getDataType() == Types.DATE) {
			result = quoteText(KintoneRecordBuilder.formatDate(operand2.value));
		}
		else if (operand1.column.getDataType() == Types.TIME) {
			result = quoteText(KintoneRecordBuilder.formatTime(operand2.value));
		}
		else if (operand1.column.getDataType() == Types.VARCHAR && operand2.type != OperandType.EXPRESSIONLIST) {
			result = quoteText(operand2.value);
		}
		else {
			result = operand2.value;
		}

		return result;
	}

	/**
	 * A text value as the request takes it: for a dynamic table inside the query string, between
	 * \" delimiters; for Apps and Comments, whose filters are fields of the body, a JSON string.
	 */
	private String quoteText(String value) {
		// Static mode: Jackson's JSON escaping inside plain quotes, and the literal null for a
		// null value.
		if (!settings.dynamicMode) {
			return value == null ? "null" : "\"" + new String(com.fasterxml.jackson.core.io.JsonStringEncoder.getInstance().quoteAsString(value)) + "\"";
		}
		return "\\\"" + escapeStringLiteral(value) + "\\\"";
	}

	/**
	 * Escapes backslashes and double quotes of a string literal placed between \" delimiters,
	 * so that it stays a single literal in the query and in the JSON string around it.
	 */
	private String escapeStringLiteral(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\\') {
				// A backslash becomes four backslashes here, which JSON decoding halves into the
				// two that the query reads as one literal backslash.
				sb.append("\\\\\\\\");
			}
			else if (c == '"') {
				// Example: a"b becomes a\\\"b; after JSON decoding the query receives a\"b inside
				// its quotes.
				sb.append("\\\\\\\"");
			}
			else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private String resolveOperator(ComparisonCriteria comparison, Operand columnOperand, boolean reversed) {
		// Example: with supported operators "=,!=,>", 5 < x is flipped to > and matches. With a
		// subtable code, = becomes IN and != or <> becomes NOT IN. A missing attribute or an
		// operator not on the list gives "skipcriteria".
		String operator = comparison.getOperator();
		String supportedOperators = columnOperand.column.getAttribute(SUPPORTED_OPERATORS_ATTR);
		String[] supportedOperatorList;

		if (reversed) {
			operator = invertOperator(operator);
		}
		if (!OsUtils.isNullOrEmpty(supportedOperators)) {
			supportedOperatorList = OsUtils.split(supportedOperators, ",");
			for (String supportedOperator : supportedOperatorList) {
				if (supportedOperator.equals(operator)) {
					if (!OsUtils.isNullOrEmpty(settings.subtableCode)) {
						if (OsUtils.equalsIgnoreCase(operator, "=")) {
							operator = "IN";
						}
						else if (OsUtils.equalsIgnoreCase(operator, "!=") || OsUtils.equalsIgnoreCase(operator, "<>")) {
							operator = "NOT IN";
						}
					}
					return operator;
				}
			}
		}

		return "skipcriteria";
	}

	/**
	 * Any other node yields an UNKNOWN operand with value "", which both callers skip.
	 */
	private Operand toOperand(Criteria criterion) throws CatalogException {
		Operand operand = new Operand();

		if (criterion instanceof ExpressionList) {
			operand = expressionListOperand((ExpressionList) criterion);
		}
		else if (criterion instanceof LiteralValue) {
			operand = literalOperand((LiteralValue) criterion);
		}

		return operand;
	}

	/**
	 * Mirrors only the ordering operators; =, !=, LIKE and IN read the same from either side.
	 */
	private String invertOperator(String operator) {

		if (operator.equals(">=")) {
			return "<=";
		}
		else if (operator.equals("<=")) {
			return ">=";
		}
		else if (operator.equals(">")) {
			return "<";
		}
		else if (operator.equals("<")) {
			return ">";
		}

		return operator;
	}

	//------------------------------------------------------------------------------------------------------------------
	// Create Operand
	//------------------------------------------------------------------------------------------------------------------
	private Operand columnOperand(ColumnReference columnReference) throws CatalogException {
		Operand operand = new Operand();
		String value;
		Column column;

		operand.type = OperandType.COLUMN;
		column = findColumn(columnReference.getName());
		if (column == null) {
			throw ErrorMessages.create("ColumnNotFound", "The column '{0}' was not found.", new Object[] { columnReference.getName() });
		}
		operand.column = column;
		value = column.getAttribute(URL_NAME_ATTR);
		if (OsUtils.isNullOrEmpty(value)) {
			value = column.getColumnName();
		}
		operand.value = value;

		return operand;
	}

	/**
	 * Create an operand based on given literal object
	 */
	private Operand literalOperand(LiteralValue literal) {
		// Value types not listed here leave the type UNKNOWN; a NULL literal gets a null value.
		Operand operand = new Operand();
		Value2 data = literal.getValue();

		if (data.getType() == ValueType.STRING) {
			operand.type = OperandType.STRING;
		}
		else if (data.getType() == ValueType.NUMBER) {
			operand.type = OperandType.NUMBER;
		}
		else if (data.getType() == ValueType.BOOLEAN) {
			operand.type = OperandType.BOOLEAN;
		}
		else if (data.getType() == ValueType.DATETIME) {
			operand.type = OperandType.DATETIME;
		}
		operand.value = data.asString((String) null);
		if (data.getType() == ValueType.NULL) {
			operand.type = OperandType.NULL;
			operand.value = null;
		}

		return operand;
	}

	/**
	 * Any null, unknown or date-time item turns the whole list into a NULL operand with value "".
	 * Items are trimmed and strings are quoted, so a dynamic (' a ', 2) becomes (\"a\",2).
	 */
	private Operand expressionListOperand(ExpressionList comparison) throws CatalogException {
		StringBuilder values = new StringBuilder();
		Operand operand = new Operand();
		ValueType dataType;
		Value2 data;
		String rawStr;

		for (int i = 0; i < comparison.getItems().length; i++) {
			try {
				data = comparison.getItems()[i].getValue();
			}
			catch (Exception e) {
				// Failures while reading an item are rethrown as a CatalogException with an empty
				// code.
				throw new CatalogException("", ExceptionUtil.getMessage(e));
			}

			dataType = data.getType();
			if (dataType == ValueType.NULL || dataType == ValueType.UNKNOWN || dataType == ValueType.DATETIME) {
				operand.type = OperandType.NULL;
				return operand;
			}
			else {
				rawStr = data.asString("").trim();
				if (data.getType() == ValueType.STRING) {
					rawStr = quoteText(rawStr);
				}
				if (values.length() > 0) {
					values.append(",");
				}
				values.append(rawStr);
			}
		}

		operand.value = "(" + values.toString() + ")";
		operand.type = OperandType.EXPRESSIONLIST;

		return operand;
	}

	/**
	 * Returns null when no registry is set or it holds no columns.
	 */
	private Column findColumn(String columnName) throws CatalogException {
		Column column = null;

		if (columnRegistry != null && !columnRegistry.isEmpty()) {
			column = columnRegistry.getColumn(columnName);
		}

		return column;
	}

	public void setStrictMode(boolean value) {
		this.strictMode = value;
	}

	/**
	 * A new operand has value "" and type UNKNOWN until a factory method sets them.
	 */
	public class Operand {
		public String value = "";
		public OperandType type = OperandType.UNKNOWN;
		public Column column = null;
	}
}
