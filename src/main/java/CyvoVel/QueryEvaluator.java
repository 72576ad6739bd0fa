package CyvoVel;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Evaluates the expressions and conditions of a statement for the row a cursor stands on: columns
 * (found by name among the row's columns, else a virtual column such as _ROW_NUMBER_), values,
 * ? parameters, function calls through FunctionRegistry, comparisons, IN, LIKE, IS [NOT] NULL,
 * AND, OR and NOT. Conditions follow SQL's three values: a comparison with NULL is unknown (null).
 * The rows of one evaluator must all have the same columns.
 */
public class QueryEvaluator {
  private final EvaluationContext context;
  private final Object[] parameters;
  private final ValueConversions converter = new ValueConversions();
  /**
   * These caches are keyed by node identity, so two nodes that read alike keep separate entries.
   * Resolvers are worked out on the first row and reused for every later row, which holds only
   * while all rows have the same columns.
   */
  private final Map<SqlNode, ColumnResolver> columns = new IdentityHashMap<SqlNode, ColumnResolver>();
  private final Map<SqlNode, VirtualColumn> virtualColumns = new IdentityHashMap<SqlNode, VirtualColumn>();
  private final Map<SqlNode, SqlNode> translated = new IdentityHashMap<SqlNode, SqlNode>();
  /** The operator of a comparison written the other way round (5 < x as x > 5). */
  private static final Map<String, String> FLIPPED = Map.of("<", ">", ">", "<", "<=", ">=", ">=", "<=");

  /**
   * parameters are the values of the statement's ? parameters in order; with null, the values
   * bound to the statement's parameters are read.
   */
  public QueryEvaluator(EvaluationContext context, Object[] parameters) {
    this.context = context;
    this.parameters = parameters;
  }

  /** The value of an expression for the cursor's row. */
  public Object evaluate(SqlNode expression, RowCursor cursor) throws CatalogException {
    try {
      return value(expression, cursor);
    } catch (CatalogException e) {
      throw e;
    } catch (Exception e) {
      throw new CatalogException("Evaluation", "The expression " + expression.toSql() + " cannot be evaluated: "
        + e.getMessage(), e);
    }
  }

  /** Whether the condition holds for the cursor's row: TRUE, FALSE, or null when unknown. */
  public Boolean test(Criteria condition, RowCursor cursor) throws CatalogException {
    try {
      return condition(condition, cursor);
    } catch (CatalogException e) {
      throw e;
    } catch (Exception e) {
      throw new CatalogException("Evaluation", "The condition " + condition.toSql() + " cannot be evaluated: "
        + e.getMessage(), e);
    }
  }

  private static CatalogException unsupported(SqlNode node) {
    return new CatalogException("NotSupported", "The expression " + node.toSql() + " cannot be evaluated on this side.");
  }

  private Object value(SqlNode node, RowCursor cursor) throws Exception {
    if (node instanceof ParameterValue && parameters != null) {
      // Parameters count from 1: ? number 1 is parameters[0].
      int index = ((ParameterValue) node).getIndex();
      // An index past the values, such as 3 with two values, is an error rather than NULL.
      if (index > parameters.length) {
        throw new CatalogException("InvalidParameter", "The parameter " + index + " has no value.");
      }
      return parameters[index - 1];
    }
    if (node instanceof LiteralValue) {
      return ((LiteralValue) node).getValue().getValue();
    }
    if (node instanceof FunctionCall) {
      return call((FunctionCall) node, cursor);
    }
    // A wildcard has no single value, so it falls through to the unsupported error.
    if (node instanceof ColumnReference && !(node instanceof WildcardColumn)) {
      return column((ColumnReference) node, cursor);
    }
    // A sort item is worth the value of its expression.
    if (node instanceof SortItem && ((SortItem) node).getValueNode() != null) {
      return value(((SortItem) node).getValueNode(), cursor);
    }
    // A list gives the values of its items in order; the right side of IN is read this way.
    if (node instanceof ExpressionList) {
      List<Object> values = new ArrayList<Object>();
      for (Object item : (ExpressionList<?>) node) {
        values.add(value((SqlNode) item, cursor));
      }
      return values;
    }
    // A condition used as a value gives TRUE, FALSE or null.
    if (node instanceof ComparisonCriteria || node instanceof CompoundCriteria || node instanceof NotCriteria) {
      return condition((Criteria) node, cursor);
    }
    throw unsupported(node);
  }

  private Object call(FunctionCall call, RowCursor cursor) throws Exception {
    // The translation is cached per call node, so it is made once and not once per row.
    SqlNode node = translated.get(call);
    if (node == null) {
      node = FunctionRegistry.translate(call);
      translated.put(call, node);
    }
    // When the translation is a different node, that node is evaluated in place of the call.
    if (node != call) {
      return value(node, cursor);
    }
    // A date range only has meaning as a side of a comparison, where compare handles it; standing
    // alone it is refused.
    if (FunctionRegistry.findRange(call.getName(), context) != null) {
      throw new CatalogException("NotSupported", "The date range " + call.getName() + " can only be compared with a date.");
    }
    ScalarFunction function = FunctionRegistry.lookup(call.getName());
    // Arguments are evaluated left to right before the function is called.
    Object[] args = new Object[call.getArguments().size()];
    for (int i = 0; i < args.length; i++) {
      args[i] = value(call.getArguments().get(i), cursor);
    }
    return function.evaluate(context, args);
  }

  /** Over fetched rows a column is found by its name; its alias names only the result column. */
  private Object column(ColumnReference reference, RowCursor cursor) throws Exception {
    ColumnResolver resolver = columns.get(reference);
    if (resolver == null) {
      // The alias is dropped, so the row's column is looked up by its own name.
      ColumnReference named = reference.hasAlias()
        ? new ColumnReference(reference.getTable(), reference.getName(), null) : reference;
      // A virtual column is tried only when the row has no column of that name, so a real column
      // of the same name wins. It is prepared once per node.
      if (cursor.getSchema().findColumn(named) == null) {
        VirtualColumn virtual = FunctionRegistry.findVirtualColumn(named.getName(), named.getTable());
        if (virtual != null) {
          virtual.prepare(context);
          virtualColumns.put(reference, virtual);
        }
      }
      resolver = new ColumnResolver(named);
      columns.put(reference, resolver);
    }
    VirtualColumn virtual = virtualColumns.get(reference);
    if (virtual != null) {
      return virtual.getValue(cursor, context);
    }
    return resolver.evaluate(cursor.getSchema(), cursor);
  }

  private Boolean condition(Criteria c, RowCursor cursor) throws Exception {
    if (c instanceof CompoundCriteria) {
      CompoundCriteria compound = (CompoundCriteria) c;
      // For AND, FALSE decides the result; for OR, TRUE does. The right side is evaluated only
      // when the left side does not decide.
      Boolean decides = compound.getOperator() == LogicalOperator.And ? Boolean.FALSE : Boolean.TRUE;
      Boolean left = condition(compound.getLeft(), cursor);
      if (decides.equals(left)) {
        return decides;
      }
      Boolean right = condition(compound.getRight(), cursor);
      if (decides.equals(right)) {
        return decides;
      }
      // When neither side decides, an unknown side makes the result unknown. For example, TRUE AND
      // null is null, while FALSE AND null is FALSE.
      return left == null || right == null ? null : !decides;
    }
    if (c instanceof NotCriteria) {
      Boolean operand = condition(((NotCriteria) c).getOperand(), cursor);
      // NOT of unknown stays unknown.
      return operand == null ? null : !operand;
    }
    if (c instanceof ComparisonCriteria) {
      return compare((ComparisonCriteria) c, cursor);
    }
    Object value = value(c, cursor);
    if (value == null || value instanceof Boolean) {
      return (Boolean) value;
    }
    // Any nonzero number is true. Text is true only for "true" (in any case) or "1" after
    // trimming, so "yes" is false.
    return value instanceof Number ? ((Number) value).doubleValue() != 0
      : "true".equalsIgnoreCase(value.toString().trim()) || "1".equals(value.toString().trim());
  }

  private Boolean compare(ComparisonCriteria c, RowCursor cursor) throws Exception {
    String op = c.getOperator().toUpperCase();
    if (op.equals("IS") || op.equals("IS NOT")) {
      // IS and IS NOT are never unknown. The right side is not evaluated: IS is taken as IS NULL.
      return (value(c.getLeft(), cursor) == null) == op.equals("IS");
    }
    // A date range on the right is checked first.
    DateRangeFunction range = range(c.getRight(), cursor);
    if (range != null) {
      return inRange(value(c.getLeft(), cursor), op, range);
    }
    range = range(c.getLeft(), cursor);
    if (range != null) {
      // A range on the left has its operator flipped, so RANGE < x is read as x > RANGE.
      return inRange(value(c.getRight(), cursor), FLIPPED.getOrDefault(op, op), range);
    }
    Object left = value(c.getLeft(), cursor);
    if (op.equals("IN")) {
      // NULL IN (...) is unknown. A NULL item turns a miss into unknown, but a match is still
      // TRUE.
      if (left == null) {
        return null;
      }
      boolean unknown = false;
      // The right side must evaluate to a list, as an expression list does.
      for (Object item : (List<?>) value(c.getRight(), cursor)) {
        if (item == null) {
          unknown = true;
        } else if (compareValues(left, item) == 0) {
          return Boolean.TRUE;
        }
      }
      return unknown ? null : Boolean.FALSE;
    }
    Object right = value(c.getRight(), cursor);
    // Any comparison with a NULL side is unknown.
    if (left == null || right == null) {
      return null;
    }
    if (op.equals("LIKE")) {
      // LIKE compares the text forms of both sides.
      return like(converter.asString(left, ""), converter.asString(right, ""));
    }
    int order = compareValues(left, right);
    switch (op) {
      case "=": return order == 0;
      case "<>":
      case "!=": return order != 0;
      case "<": return order < 0;
      case "<=": return order <= 0;
      case ">": return order > 0;
      case ">=": return order >= 0;
      default: throw new CatalogException("NotSupported", "The operator " + c.getOperator() + " is not supported.");
    }
  }

  /** The date range a call names, its count (the N of NEXT_N_...) from its argument; else null. */
  private DateRangeFunction range(Criteria node, RowCursor cursor) throws Exception {
    if (!(node instanceof FunctionCall)) {
      return null;
    }
    FunctionCall call = (FunctionCall) node;
    DateRangeFunction range = FunctionRegistry.findRange(call.getName(), context);
    if (range != null && !call.getArguments().isEmpty()) {
      // The first argument gives the count; 1 when it cannot be read as a whole number.
      range.setCount(converter.toInt(value(call.getArguments().get(0), cursor), 1));
    }
    return range;
  }

  /** A date compared with a range: = is within it, < before its start, > from its end on. */
  private Boolean inRange(Object value, String op, DateRangeFunction range) throws CatalogException {
    if (value == null) {
      return null;
    }
    LocalDateTime date = converter.toDateTime(value);
    // A value that cannot be read as a date is an error rather than unknown.
    if (date == null) {
      throw new CatalogException("Conversion", "The value '" + value + "' cannot be compared with " + range.getName() + ".");
    }
    // The start counts as inside and the end as outside. For a range from day 1 to day 8, day 8
    // itself is > but not =.
    boolean beforeStart = date.isBefore(converter.toDateTime(range.getStart().getValue().getValue()));
    boolean beforeEnd = date.isBefore(converter.toDateTime(range.getEnd().getValue().getValue()));
    switch (op) {
      case "=": return !beforeStart && beforeEnd;
      case "<>":
      case "!=": return beforeStart || !beforeEnd;
      case "<": return beforeStart;
      case "<=": return beforeEnd;
      case ">": return !beforeEnd;
      case ">=": return !beforeStart;
      default: throw new CatalogException("NotSupported", "The operator " + op + " cannot compare with " + range.getName() + ".");
    }
  }

  /** Numbers by value, dates by time, else text; text beside a number or date is read as one. */
  private int compareValues(Object a, Object b) {
    // A number on either side makes both be read as decimals. 1.0 and 1 compare equal, since
    // compareTo ignores scale. "abc" beside 5 cannot be read, so the later checks decide.
    if (a instanceof Number || b instanceof Number) {
      BigDecimal x = decimal(a);
      BigDecimal y = decimal(b);
      if (x != null && y != null) {
        return x.compareTo(y);
      }
    }
    if (a instanceof java.util.Date || a instanceof TemporalAccessor || b instanceof java.util.Date
      || b instanceof TemporalAccessor) {
      LocalDateTime x = converter.toDateTime(a);
      LocalDateTime y = converter.toDateTime(b);
      if (x != null && y != null) {
        return x.compareTo(y);
      }
    }
    // The non-Boolean side is read as truth, so "true" equals TRUE and "1" equals TRUE.
    if (a instanceof Boolean || b instanceof Boolean) {
      return Boolean.compare(truth(a), truth(b));
    }
    // Text is compared by character code, with case mattering: "B" sorts before "a", and as text
    // "10" sorts before "9".
    return converter.asString(a, "").compareTo(converter.asString(b, ""));
  }

  private static boolean truth(Object v) {
    return v instanceof Boolean ? (Boolean) v : "true".equalsIgnoreCase(v.toString().trim()) || "1".equals(v.toString().trim());
  }

  private static BigDecimal decimal(Object v) {
    try {
      // A Boolean is never read as a number, so TRUE beside 1 is compared as truth.
      return v instanceof Boolean ? null : new BigDecimal(v.toString().trim());
    } catch (NumberFormatException e) {
      return null;
    }
  }

  /** SQL LIKE: % any text, _ any one character; letters compared ignoring case. */
  private static boolean like(String text, String pattern) {
    StringBuilder regex = new StringBuilder();
    for (char ch : pattern.toCharArray()) {
      // % and _ are always wildcards, as there is no escape character. Every other character is
      // quoted, so . or * in the pattern match only themselves.
      regex.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
    }
    // DOTALL lets % and _ match line breaks. matches() needs the whole text to fit, so 'ab' LIKE
    // 'a' is false.
    return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL)
      .matcher(text).matches();
  }
}
