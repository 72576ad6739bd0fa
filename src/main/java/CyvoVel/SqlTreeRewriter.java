package CyvoVel;

/**
 * Rewrites a statement in place, part by part: each item of the select list, of the fields and of
 * ORDER BY goes through rewriteExpression, each table through rewriteTable, and the operands of
 * the WHERE tree and of join conditions through rewriteExpression. The defaults rewrite the
 * arguments of function calls and the joined and next tables, and keep everything else.
 */
abstract class SqlTreeRewriter {
  protected QueryNode statement;
  protected ClauseType currentClause;

  public QueryNode rewrite(SqlStatement statement) throws Exception {
    this.statement = statement;
    // For a SELECT this list is the select list. For other statements it holds target fields or
    // arguments, hence FIELDS. Overrides read currentClause to know where an expression sits.
    currentClause = statement instanceof SelectStatement ? ClauseType.COLUMNS : ClauseType.FIELDS;
    rewriteItems(statement.getColumns());
    // A statement with no table never enters TABLES.
    if (statement.getTable() != null) {
      currentClause = ClauseType.TABLES;
      statement.setTable(rewriteTable(statement.getTable()));
    }
    currentClause = ClauseType.WHERE;
    // This runs even with no WHERE; rewriteCriteria gives back null for null.
    statement.setCriteria(rewriteCriteria(statement.getCriteria()));
    if (statement instanceof SelectStatement) {
      // ORDER BY is rewritten last and only for a SELECT.
      currentClause = ClauseType.ORDER_BY;
      rewriteItems(((SelectStatement) statement).getOrderBy());
    }
    return statement;
  }

  /** Rewrites the items of a list; a new item takes over the old one's value and direction. */
  private void rewriteItems(ExpressionList<SortItem> items) throws Exception {
    for (int i = 0; i < items.size(); i++) {
      SortItem item = items.get(i);
      SortItem result = rewriteExpression(item);
      // This is an identity comparison: only an item that was replaced is patched and stored back.
      if (result != item) {
        // A replacement without a value node inherits the old one's. The direction always comes
        // from the old item, so DESC survives a rewrite.
        if (result.getValueNode() == null) {
          result.setValueNode(item.getValueNode());
        }
        result.setDescending(item.isDescending());
        items.set(i, result);
      }
    }
  }

  protected TableReference rewriteTable(TableReference table) throws Exception {
    JoinClause join = table.getJoin();
    if (join != null) {
      // Join conditions are rewritten as WHERE operands. The saved clause is restored before the
      // joined table itself is rewritten.
      ClauseType clause = currentClause;
      currentClause = ClauseType.WHERE;
      Criteria condition = rewriteCriteria(join.getCondition());
      currentClause = clause;
      // A join always yields a new JoinClause, so any table with a join comes back as a new
      // TableReference.
      join = new JoinClause(join.getJoinType(), rewriteTable(join.getTable()), condition, join.getUsingColumns(), join.getHints());
    }
    TableReference next = table.getNextTable() == null ? null : rewriteTable(table.getNextTable());
    // The same object is kept only when there is no join and the next table, if any, came back
    // unchanged.
    if (join == table.getJoin() && next == table.getNextTable()) {
      return table;
    }
    return new TableReference(table.getCatalog(), table.getSchema(), table.getName(), table.getAlias(), join, next,
      table.getHints(), table.getOptions());
  }

  protected SortItem rewriteExpression(SortItem expression) throws Exception {
    // Only function-call arguments are descended into, and they are replaced in the call's own
    // list. Arguments that are not SortItems stay as they are.
    if (expression instanceof FunctionCall) {
      ExpressionList<SqlNode> arguments = ((FunctionCall) expression).getArguments();
      for (int i = 0; i < arguments.size(); i++) {
        if (arguments.get(i) instanceof SortItem) {
          arguments.set(i, rewriteExpression((SortItem) arguments.get(i)));
        }
      }
    }
    return expression;
  }

  private Criteria rewriteCriteria(Criteria criteria) throws Exception {
    if (criteria instanceof CompoundCriteria) {
      CompoundCriteria c = (CompoundCriteria) criteria;
      // Compound, NOT and comparison nodes are always rebuilt, even when no operand changed.
      return new CompoundCriteria(c.getOperator(), rewriteCriteria(c.getLeft()), rewriteCriteria(c.getRight()));
    }
    if (criteria instanceof NotCriteria) {
      return new NotCriteria(rewriteCriteria(((NotCriteria) criteria).getOperand()));
    }
    if (criteria instanceof ComparisonCriteria) {
      ComparisonCriteria c = (ComparisonCriteria) criteria;
      return new ComparisonCriteria(rewriteCriteria(c.getLeft()), c.getOperator(), rewriteCriteria(c.getRight()));
    }
    if (criteria instanceof SortItem) {
      return rewriteExpression((SortItem) criteria);
    }
    if (criteria instanceof ExpressionList) {
      // Only SortItem members are rewritten, in place; other members stay untouched.
      ExpressionList<Object> list = (ExpressionList<Object>) criteria;
      for (int i = 0; i < list.size(); i++) {
        if (list.get(i) instanceof SortItem) {
          list.set(i, rewriteExpression((SortItem) list.get(i)));
        }
      }
    }
    // Null and any other criteria pass through unchanged.
    return criteria;
  }
}
