package CyvoVel;

/**
 * Gives a select-list item that is a value (SELECT 'x' AS Tag, 1) the name of its result column:
 * its alias, or else the value as written.
 */
class ConstantColumnExpander extends ExpansionVisitor {

  public ConstantColumnExpander(ScopeTable scope, java.util.List<Exception> errors) {
    super(scope, errors);
  }

  public void expand(FieldNode field, QueryContext context) {
    // Every field passed in must be a SortItem, or this throws ClassCastException.
    SortItem item = (SortItem) field;
    // Without an alias the name is the SQL text of the value, so 'x' gives the name "'x'".
    item.setName(item.hasAlias() ? item.getAlias() : item.getValueNode().toSql());
  }
}
