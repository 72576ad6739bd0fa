package CyvoVel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.BooleanValue;
import net.sf.jsqlparser.expression.DateValue;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.JdbcParameter;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.NotExpression;
import net.sf.jsqlparser.expression.NullValue;
import net.sf.jsqlparser.expression.SignedExpression;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.TimeValue;
import net.sf.jsqlparser.expression.TimestampValue;
import net.sf.jsqlparser.expression.VariableAssignment;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.Between;
import net.sf.jsqlparser.expression.operators.relational.ComparisonOperator;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.IsNullExpression;
import net.sf.jsqlparser.expression.operators.relational.LikeExpression;
import net.sf.jsqlparser.expression.operators.relational.ParenthesedExpressionList;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.parser.ParseException;
import net.sf.jsqlparser.parser.Token;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.execute.Execute;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.AllTableColumns;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.OrderByElement;
import net.sf.jsqlparser.statement.select.ParenthesedSelect;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.Values;
import net.sf.jsqlparser.statement.update.Update;
import net.sf.jsqlparser.statement.update.UpdateSet;

/**
 * Turns a statement text into the driver's statement tree. The text is read by JSqlParser (with
 * [bracket] quoting, as T-SQL writes names); this class carries its result over into the tree.
 * A column's table qualifier is resolved to the table of the FROM clause it names, by alias or name.
 */
public final class SqlParser {
  private static final String ERROR_CODE = "ParseStatement";

  /**
   * The ? parameters met while reading one statement, in the order of the walk.
   */
  private final List<ParameterValue> parameters = new ArrayList<ParameterValue>();
  /** The tables of the FROM clauses being read, inner SELECTs last. */
  private final List<TableReference> scope = new ArrayList<TableReference>();

  private SqlParser() {
  }

  /**
   * Parses one statement: SELECT, INSERT, UPDATE, DELETE, or a procedure call by EXEC, EXECUTE,
   * CALL or the JDBC {call ...}. A text with no statement gives an empty query; a text that does
   * not parse gives a CatalogException that tells the line and column.
   */
  public static SqlQuery parse(String sql) throws CatalogException {
    // A null text is read as empty. The returned query still carries the original sql.
    String text = sql == null ? "" : sql.trim();
    // The JDBC escape braces come off only when both ends are present. Example: "{call p(?)}"
    // becomes "call p(?)".
    if (text.startsWith("{") && text.endsWith("}")) {
      text = text.substring(1, text.length() - 1).trim();
    }
    if (text.isEmpty()) {
      return new SqlQuery(sql, null, new ArrayList<ParameterValue>());
    }
    Statement parsed;
    try {
      parsed = CCJSqlParserUtil.parse(text, parser -> parser.withSquareBracketQuotation(true));
    } catch (JSQLParserException | RuntimeException e) {
      throw syntaxError(e);
    }
    // A null result is handled like an empty text.
    if (parsed == null) {
      return new SqlQuery(sql, null, new ArrayList<ParameterValue>());
    }
    // A fresh instance for each call keeps parameters and scope from being shared between
    // statements.
    SqlParser parser = new SqlParser();
    SqlStatement statement = parser.statement(parsed);
    // The walk order is not text order: the FROM clause, with its ON conditions, is read before
    // the select list. Sorting by index restores the ? numbering.
    parser.parameters.sort(Comparator.comparingInt(ParameterValue::getIndex));
    return new SqlQuery(sql, statement, parser.parameters);
  }

  private static CatalogException syntaxError(Exception e) {
    for (Throwable t = e; t != null; t = t.getCause()) {
      // Only a ParseException that has a current token can report a position.
      if (t instanceof ParseException && ((ParseException) t).currentToken != null) {
        Token at = ((ParseException) t).currentToken;
        // currentToken is the last token read successfully. The token after it is where reading
        // failed.
        at = at.next == null ? at : at.next;
        return new CatalogException(ERROR_CODE, "Syntax error at line " + at.beginLine + ", column "
          + at.beginColumn + (at.image == null || at.image.isEmpty() ? "" : " near '" + at.image + "'") + ".", e);
      }
    }
    // Without a position, the first line of the deepest cause's message is used. String.valueOf
    // turns a null message into "null".
    Throwable root = e;
    while (root.getCause() != null) {
      root = root.getCause();
    }
    String message = String.valueOf(root.getMessage());
    return new CatalogException(ERROR_CODE, "Syntax error: " + message.split("\n")[0], e);
  }

  private static CatalogException unsupported(String what, Object node) {
    return new CatalogException(ERROR_CODE, what + " is not supported: " + node);
  }

  private SqlStatement statement(Statement parsed) throws CatalogException {
    if (parsed instanceof Select) {
      return select((Select) parsed);
    }
    if (parsed instanceof Insert) {
      return insert((Insert) parsed);
    }
    if (parsed instanceof Update) {
      Update update = (Update) parsed;
      if (update.getFromItem() != null || update.getJoins() != null || update.getStartJoins() != null) {
        throw unsupported("An UPDATE with FROM or joins", update);
      }
      UpdateStatement result = new UpdateStatement();
      result.setTable(fromTable(update.getTable()));
      for (UpdateSet set : update.getUpdateSets()) {
        // A multi-column SET such as (a, b) = (1, 2) must pair every column with a value.
        if (set.getColumns().size() != set.getValues().size()) {
          throw unsupported("A SET of unequal column and value lists", set);
        }
        for (int i = 0; i < set.getColumns().size(); i++) {
          result.getColumns().add(field(set.getColumn(i).getColumnName(), set.getValue(i)));
        }
      }
      // A missing WHERE gives null criteria.
      result.setCriteria(criteria(update.getWhere()));
      return result;
    }
    if (parsed instanceof Delete) {
      Delete delete = (Delete) parsed;
      DeleteStatement result = new DeleteStatement();
      result.setTable(fromTable(delete.getTable()));
      result.setCriteria(criteria(delete.getWhere()));
      return result;
    }
    if (parsed instanceof Execute) {
      return execute((Execute) parsed);
    }
    throw unsupported("The statement", parsed);
  }

  private SelectStatement select(Select parsed) throws CatalogException {
    if (parsed instanceof ParenthesedSelect) {
      return select(((ParenthesedSelect) parsed).getSelect());
    }
    if (!(parsed instanceof PlainSelect)) {
      throw unsupported("The query form", parsed);
    }
    PlainSelect plain = (PlainSelect) parsed;
    if (plain.getGroupBy() != null || plain.getHaving() != null || plain.getWithItemsList() != null) {
      throw unsupported("GROUP BY, HAVING or WITH", parsed);
    }
    // Tables this SELECT adds to scope are removed at the end. This stops an inner SELECT's tables
    // from resolving qualifiers of the outer query after it.
    int outerScope = scope.size();
    SelectStatement result = new SelectStatement();
    result.setDistinct(plain.getDistinct() != null);
    if (plain.getFromItem() != null) {
      // FROM is read before the select list so qualifiers there find their tables.
      result.setTable(from(plain.getFromItem(), plain.getJoins()));
    }
    for (SelectItem<?> item : plain.getSelectItems()) {
      result.getColumns().add(selectItem(item));
    }
    result.setCriteria(criteria(plain.getWhere()));
    if (plain.getOrderByElements() != null) {
      for (OrderByElement element : plain.getOrderByElements()) {
        SqlNode node = expression(element.getExpression());
        // Only items that come back as a SortItem can be sorted; anything else is rejected.
        if (!(node instanceof SortItem)) {
          throw unsupported("ORDER BY of a value", element);
        }
        ((SortItem) node).setDescending(!element.isAsc());
        result.getOrderBy().add((SortItem) node);
      }
    }
    // TOP, LIMIT and FETCH all set the limit, and the later one wins: FETCH over LIMIT over TOP.
    // An OFFSET clause replaces LIMIT's offset.
    if (plain.getTop() != null) {
      result.setLimit(expression(plain.getTop().getExpression()));
    }
    if (plain.getLimit() != null) {
      // A LIMIT without a row count clears any limit set by TOP.
      result.setLimit(plain.getLimit().getRowCount() == null ? null : expression(plain.getLimit().getRowCount()));
      if (plain.getLimit().getOffset() != null) {
        result.setOffset(expression(plain.getLimit().getOffset()));
      }
    }
    if (plain.getOffset() != null) {
      result.setOffset(expression(plain.getOffset().getOffset()));
    }
    if (plain.getFetch() != null && plain.getFetch().getExpression() != null) {
      result.setLimit(expression(plain.getFetch().getExpression()));
    }
    while (scope.size() > outerScope) {
      scope.remove(scope.size() - 1);
    }
    return result;
  }

  private SortItem selectItem(SelectItem<?> item) throws CatalogException {
    Expression expression = item.getExpression();
    // "t.*" is qualified with the table t resolves to. A bare "*" has no table.
    if (expression instanceof AllTableColumns) {
      return new WildcardColumn(qualifier(((AllTableColumns) expression).getTable()));
    }
    if (expression instanceof AllColumns) {
      return new WildcardColumn(null);
    }
    String alias = item.getAlias() == null ? null : unquote(item.getAlias().getName());
    Criteria node = expression(expression);
    // A column takes the alias on its own node. Any other value is wrapped in a new SortItem.
    if (node instanceof SortItem) {
      ((SortItem) node).setAlias(alias);
      return (SortItem) node;
    }
    return new SortItem(node, alias);
  }

  /**
   * The FROM clause as one TableReference: each table holds the join that follows it, and the
   * first table of each comma-separated part holds the next part. The columns in ON conditions
   * are qualified with the tables of the whole clause, so all of them are put in scope first.
   */
  private TableReference from(FromItem first, List<Join> joins) throws CatalogException {
    List<FromItem> items = new ArrayList<FromItem>();
    items.add(first);
    if (joins != null) {
      for (Join join : joins) {
        items.add(join.getRightItem());
      }
    }
    List<TableReference> plain = new ArrayList<TableReference>();
    for (FromItem item : items) {
      TableReference table = fromTable(item);
      plain.add(table);
      // Every table of the clause enters scope before any ON condition is read, so an ON condition
      // can name a table that comes later.
      scope.add(table);
    }
    TableReference nextPart = null;
    JoinClause nextJoin = null;
    // The tree is built from the end. Example: "a JOIN b ON .. , c" is walked c, b, a. c starts a
    // part; b becomes a pending join; a takes b's join and the part c.
    for (int i = items.size() - 1; i >= 0; i--) {
      TableReference p = plain.get(i);
      // Entries after the first come from joins, so joins is not null whenever i > 0.
      Join join = i == 0 ? null : joins.get(i - 1);
      if (join != null && !join.isSimple()) {
        // This is a fresh copy carrying the following join. Column qualifiers resolve to the plain
        // copies in scope, not to the tables in the returned tree.
        TableReference joined = new TableReference(p.getCatalog(), p.getSchema(), p.getName(), p.getAlias(), nextJoin, null, null, null);
        Criteria condition = null;
        for (Expression on : join.getOnExpressions()) {
          Criteria c = criteria(on);
          // Several ON expressions are joined with AND.
          condition = condition == null ? c : new CompoundCriteria(LogicalOperator.And, condition, c);
        }
        ExpressionList<SortItem> using = null;
        if (join.getUsingColumns() != null) {
          using = new ExpressionList<SortItem>();
          for (net.sf.jsqlparser.schema.Column column : join.getUsingColumns()) {
            using.add(new ColumnReference(null, unquote(column.getColumnName()), null));
          }
        }
        nextJoin = new JoinClause(joinType(join), joined, condition, using, null);
      } else {
        // The first table, or a comma-separated entry, starts a part. It takes the pending join
        // and the part after it.
        nextPart = new TableReference(p.getCatalog(), p.getSchema(), p.getName(), p.getAlias(), nextJoin, nextPart, null, null);
        nextJoin = null;
      }
    }
    return nextPart;
  }

  private static String joinType(Join join) {
    if (join.isLeft()) {
      return "LEFT";
    }
    if (join.isRight()) {
      return "RIGHT";
    }
    if (join.isFull()) {
      return "FULL";
    }
    return join.isCross() ? "CROSS" : "INNER";
  }

  /** A table without join or next part: the table of a statement, or a FROM entry. */
  private static TableReference fromTable(FromItem item) throws CatalogException {
    // Only named tables are accepted here. A sub-select in FROM is rejected.
    if (!(item instanceof Table)) {
      throw unsupported("A FROM entry that is not a table", item);
    }
    Table table = (Table) item;
    return new TableReference(unquote(table.getDatabaseName()), unquote(table.getSchemaName()),
      unquote(table.getName()), table.getAlias() == null ? null : unquote(table.getAlias().getName()),
      null, null, null, null);
  }

  /** The FROM table a qualifier names, by alias or name, inner SELECTs first; else a table of that name. */
  private TableReference qualifier(Table table) {
    if (table == null || table.getName() == null) {
      return null;
    }
    String name = unquote(table.getName());
    // The search runs from the end, so the innermost SELECT wins. A table with an alias matches
    // only by that alias: in "FROM T x", the qualifier "T" does not find it.
    for (int i = scope.size() - 1; i >= 0; i--) {
      TableReference candidate = scope.get(i);
      if (name.equalsIgnoreCase(candidate.getAlias())
        || (!candidate.hasAlias() && name.equalsIgnoreCase(candidate.getName()))) {
        return candidate;
      }
    }
    // An unknown qualifier gives a new table built from its schema and name only.
    return new TableReference(null, unquote(table.getSchemaName()), name, null, null, null, null, null);
  }

  private InsertStatement insert(Insert insert) throws CatalogException {
    InsertStatement result = new InsertStatement();
    result.setTable(fromTable(insert.getTable()));
    if (insert.getColumns() == null) {
      throw new CatalogException(ERROR_CODE, "The INSERT statement must name its columns: " + insert);
    }
    List<Expression> row = null;
    if (insert.getSelect() instanceof Values) {
      List<?> values = ((Values) insert.getSelect()).getExpressions();
      // One row comes back wrapped in a single list, which is unwrapped. VALUES (1, 2), (3, 4) is
      // rejected.
      if (values.size() == 1 && values.get(0) instanceof net.sf.jsqlparser.expression.operators.relational.ExpressionList) {
        values = (List<?>) values.get(0);
      } else if (!values.isEmpty() && values.get(0) instanceof net.sf.jsqlparser.expression.operators.relational.ExpressionList) {
        throw unsupported("INSERT of more than one row", insert);
      }
      row = new ArrayList<Expression>();
      for (Object value : values) {
        row.add((Expression) value);
      }
      if (row.size() != insert.getColumns().size()) {
        throw new CatalogException(ERROR_CODE, "The INSERT statement names " + insert.getColumns().size()
          + " columns and gives " + row.size() + " values.");
      }
    } else if (insert.getSelect() != null) {
      // With INSERT ... SELECT the columns are listed without values.
      result.setSelect(select(insert.getSelect()));
    }
    for (int i = 0; i < insert.getColumns().size(); i++) {
      String name = insert.getColumns().get(i).getColumnName();
      result.getColumns().add(row == null ? new ColumnReference(null, unquote(name), null) : field(name, row.get(i)));
    }
    return result;
  }

  private ExecuteStatement execute(Execute execute) throws CatalogException {
    ExecuteStatement result = new ExecuteStatement();
    result.setTable(new TableReference(null, null, unquote(execute.getName()), null, null, null, null, null));
    if (execute.getExprList() != null) {
      for (Object argument : execute.getExprList()) {
        // A named argument is "name = value" or a variable assignment. Any other argument is
        // positional and gets no name.
        if (argument instanceof EqualsTo && ((EqualsTo) argument).getLeftExpression() instanceof net.sf.jsqlparser.schema.Column) {
          EqualsTo named = (EqualsTo) argument;
          String name = ((net.sf.jsqlparser.schema.Column) named.getLeftExpression()).getColumnName();
          result.getColumns().add(field(name, named.getRightExpression()));
        } else if (argument instanceof VariableAssignment) {
          VariableAssignment named = (VariableAssignment) argument;
          result.getColumns().add(field(named.getVariable().getName(), named.getExpression()));
        } else {
          result.getColumns().add(new SortItem(expression((Expression) argument), null));
        }
      }
    }
    return result;
  }

  /** A column given a value: SET column = value, a VALUES entry, or a named procedure argument. */
  private ColumnReference field(String name, Expression value) throws CatalogException {
    // The column is never qualified with a table.
    ColumnReference field = new ColumnReference(null, unquote(name), null);
    field.setValueNode(expression(value));
    return field;
  }

  private Criteria criteria(Expression e) throws CatalogException {
    if (e == null) {
      return null;
    }
    if (e instanceof AndExpression || e instanceof OrExpression) {
      BinaryExpression b = (BinaryExpression) e;
      return new CompoundCriteria(e instanceof AndExpression ? LogicalOperator.And : LogicalOperator.Or,
        criteria(b.getLeftExpression()), criteria(b.getRightExpression()));
    }
    if (e instanceof NotExpression) {
      return new NotCriteria(criteria(((NotExpression) e).getExpression()));
    }
    // A single parenthesised item is unwrapped. Example: "(a = 1)" is read as "a = 1".
    if (e instanceof ParenthesedExpressionList && ((ParenthesedExpressionList<?>) e).size() == 1) {
      return criteria((Expression) ((ParenthesedExpressionList<?>) e).get(0));
    }
    if (e instanceof ComparisonOperator) {
      ComparisonOperator c = (ComparisonOperator) e;
      return new ComparisonCriteria(expression(c.getLeftExpression()), c.getStringExpression(),
        expression(c.getRightExpression()));
    }
    if (e instanceof InExpression) {
      InExpression in = (InExpression) e;
      Criteria list;
      if (in.getRightExpression() instanceof Select) {
        list = select((Select) in.getRightExpression());
      } else if (in.getRightExpression() instanceof net.sf.jsqlparser.expression.operators.relational.ExpressionList) {
        list = expressionList((List<?>) in.getRightExpression());
      } else {
        throw unsupported("This IN form", e);
      }
      return negated(in.isNot(), new ComparisonCriteria(expression(in.getLeftExpression()), "IN", list));
    }
    if (e instanceof LikeExpression) {
      LikeExpression like = (LikeExpression) e;
      // Only plain LIKE without ESCAPE is accepted. Other keywords, such as ILIKE, are rejected.
      if (like.getLikeKeyWord() != LikeExpression.KeyWord.LIKE || like.getEscape() != null) {
        throw unsupported("This LIKE form", e);
      }
      return negated(like.isNot(), new ComparisonCriteria(expression(like.getLeftExpression()), "LIKE",
        expression(like.getRightExpression())));
    }
    if (e instanceof IsNullExpression) {
      IsNullExpression isNull = (IsNullExpression) e;
      // IS NULL and IS NOT NULL become comparisons with a NULL literal.
      return new ComparisonCriteria(expression(isNull.getLeftExpression()), isNull.isNot() ? "IS NOT" : "IS",
        new LiteralValue(ValueType.NULL, null));
    }
    if (e instanceof Between) {
      Between between = (Between) e;
      // "x BETWEEN 1 AND 5" becomes "x >= 1 AND x <= 5". Both comparisons share the same left
      // node.
      Criteria left = expression(between.getLeftExpression());
      return negated(between.isNot(), new CompoundCriteria(LogicalOperator.And,
        new ComparisonCriteria(left, ">=", expression(between.getBetweenExpressionStart())),
        new ComparisonCriteria(left, "<=", expression(between.getBetweenExpressionEnd()))));
    }
    // Anything else is read as an operand, so a bare column or value may stand as a condition.
    return expression(e);
  }

  private static Criteria negated(boolean not, Criteria criteria) {
    return not ? new NotCriteria(criteria) : criteria;
  }

  private ExpressionList<SqlNode> expressionList(List<?> items) throws CatalogException {
    ExpressionList<SqlNode> list = new ExpressionList<SqlNode>();
    for (Object item : items) {
      list.add(expression((Expression) item));
    }
    return list;
  }

  /** An operand: a column, a value, a ? parameter, a function call, a value list or a sub-select. */
  private Criteria expression(Expression e) throws CatalogException {
    if (e instanceof ParenthesedExpressionList && ((ParenthesedExpressionList<?>) e).size() == 1) {
      return expression((Expression) ((ParenthesedExpressionList<?>) e).get(0));
    }
    if (e instanceof net.sf.jsqlparser.schema.Column) {
      net.sf.jsqlparser.schema.Column column = (net.sf.jsqlparser.schema.Column) e;
      return new ColumnReference(qualifier(column.getTable()), unquote(column.getColumnName()), null);
    }
    if (e instanceof StringValue) {
      return new LiteralValue(ValueType.STRING, ((StringValue) e).getNotExcapedValue());
    }
    if (e instanceof LongValue || e instanceof DoubleValue) {
      // Integer text becomes a Long. Anything else becomes a BigDecimal.
      return new LiteralValue(ValueType.NUMBER, number(e.toString()));
    }
    if (e instanceof SignedExpression && (((SignedExpression) e).getExpression() instanceof LongValue
      || ((SignedExpression) e).getExpression() instanceof DoubleValue)) {
      SignedExpression signed = (SignedExpression) e;
      // The sign is folded into the literal. Example: "-5" gives Long -5, and a '+' adds nothing.
      return new LiteralValue(ValueType.NUMBER, number((signed.getSign() == '-' ? "-" : "") + signed.getExpression()));
    }
    if (e instanceof NullValue) {
      return new LiteralValue(ValueType.NULL, null);
    }
    if (e instanceof BooleanValue) {
      return new LiteralValue(ValueType.BOOLEAN, ((BooleanValue) e).getValue());
    }
    if (e instanceof DateValue || e instanceof TimeValue || e instanceof TimestampValue) {
      Object value = e instanceof DateValue ? ((DateValue) e).getValue()
        : e instanceof TimeValue ? ((TimeValue) e).getValue() : ((TimestampValue) e).getValue();
      // Date and time literals are kept as text.
      return new LiteralValue(ValueType.DATETIME, value.toString());
    }
    if (e instanceof JdbcParameter) {
      ParameterValue parameter = new ParameterValue(((JdbcParameter) e).getIndex());
      parameters.add(parameter);
      return parameter;
    }
    if (e instanceof Function) {
      Function function = (Function) e;
      // DISTINCT arguments and named parameters are rejected.
      if (function.isDistinct() || function.getNamedParameters() != null) {
        throw unsupported("This function call form", e);
      }
      ExpressionList<SqlNode> arguments = new ExpressionList<SqlNode>();
      // COUNT(*) is given one unqualified wildcard argument.
      if (function.isAllColumns()) {
        arguments.add(new WildcardColumn(null));
      } else if (function.getParameters() != null) {
        for (Object argument : function.getParameters()) {
          arguments.add(argument instanceof AllColumns ? new WildcardColumn(null) : expression((Expression) argument));
        }
      }
      return new FunctionCall(unquote(function.getName()), arguments);
    }
    if (e instanceof net.sf.jsqlparser.expression.operators.relational.ExpressionList) {
      return expressionList((List<?>) e);
    }
    if (e instanceof Select) {
      return select((Select) e);
    }
    throw unsupported("The expression", e);
  }

  private static Object number(String text) {
    try {
      // "42" gives Long 42. "1.5" or "99999999999999999999", which is too large for a long, give a
      // BigDecimal.
      return Long.valueOf(text);
    } catch (NumberFormatException e) {
      return new BigDecimal(text);
    }
  }

  /** A name without its [ ], " " or ` ` quotes. */
  static String unquote(String name) {
    // A null name, or one shorter than 2 characters, is returned as it is.
    if (name != null && name.length() >= 2) {
      char first = name.charAt(0);
      char last = name.charAt(name.length() - 1);
      if (first == '[' && last == ']') {
        // Inside brackets, "]]" stands for "]". Example: "[a]]b]" gives "a]b".
        return name.substring(1, name.length() - 1).replace("]]", "]");
      }
      if ((first == '"' || first == '`') && last == first) {
        return name.substring(1, name.length() - 1);
      }
    }
    return name;
  }
}
