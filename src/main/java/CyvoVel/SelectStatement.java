package CyvoVel;

import java.util.List;

/**
 * SELECT [DISTINCT] columns FROM tables [WHERE ...] [ORDER BY ...] [LIMIT n] [OFFSET m]. A
 * SELECT is also the operand of IN (SELECT ...) and the source of INSERT ... SELECT.
 */
public class SelectStatement extends SqlStatement implements Criteria {
  private boolean distinct;
  private final ExpressionList<SortItem> orderBy = new ExpressionList<SortItem>();
  private SqlNode limit;
  private SqlNode offset;

  @Override
  public StatementType getStatementType() {
    return StatementType.SELECT;
  }

  public void setDistinct(boolean distinct) {
    this.distinct = distinct;
  }

  public ExpressionList<SortItem> getOrderBy() {
    return orderBy;
  }

  public void setLimit(SqlNode limit) {
    this.limit = limit;
  }

  public void setOffset(SqlNode offset) {
    this.offset = offset;
  }

  /** The LIMIT row count, or -1 when there is none. A parameter gives its bound value. */
  public Integer getLimit() {
    return toCount(limit);
  }

  /** The OFFSET, or -1 when there is none. */
  public Integer getOffset() {
    return toCount(offset);
  }

  private static Integer toCount(SqlNode node) {
    // A LIMIT or OFFSET that is not a literal, or is NULL, counts as absent.
    if (!(node instanceof LiteralValue) || ((LiteralValue) node).getValue().getType() == ValueType.NULL) {
      return -1;
    }
    // A literal that is not a whole number throws NumberFormatException.
    return Integer.valueOf(((LiteralValue) node).getValue().asString("-1").trim());
  }

  @Override
  protected void collectChildren(List<QueryNode> children) {
    super.collectChildren(children);
    // The base class adds its children first, then ORDER BY, LIMIT and OFFSET, the order toSql
    // writes them in.
    addChild(children, orderBy);
    addChild(children, limit);
    addChild(children, offset);
  }

  @Override
  public String toSql() {
    StringBuilder sql = new StringBuilder(distinct ? "SELECT DISTINCT " : "SELECT ");
    appendItems(sql, getColumns(), true);
    if (getTable() != null) {
      sql.append(" FROM ").append(getTable().toSql());
    }
    sql.append(whereSql());
    if (!orderBy.isEmpty()) {
      sql.append(" ORDER BY ");
      appendItems(sql, orderBy, false);
    }
    if (limit != null) {
      sql.append(" LIMIT ").append(limit.toSql());
    }
    if (offset != null) {
      sql.append(" OFFSET ").append(offset.toSql());
    }
    return sql.toString();
  }

  /**
   * The same loop writes select columns, with AS and the quoted alias, and sort items, with DESC.
   */
  private static void appendItems(StringBuilder sql, ExpressionList<SortItem> items, boolean columns) {
    for (int i = 0; i < items.size(); i++) {
      SortItem item = items.get(i);
      sql.append(i == 0 ? "" : ", ").append(item.toSql());
      if (columns && item.hasAlias()) {
        sql.append(" AS ").append(quoteName(item.getAlias()));
      } else if (!columns && item.isDescending()) {
        sql.append(" DESC");
      }
    }
  }
}
