package CyvoVel;

import java.util.ArrayList;
import java.util.List;

/**
 * Puts the columns of the FROM tables in place of a * item (or of one table's columns for t.*),
 * in table order and, within a table, in the order of its ColumnRegistry.
 */
class ExpansionVisitor {
  protected final ScopeTable scope;
  protected final List<Exception> errors;

  public ExpansionVisitor(ScopeTable scope, List<Exception> errors) {
    this.scope = scope;
    this.errors = errors;
  }

  public void visitField(FieldNode field, QueryContext context) {
    if (!(field instanceof WildcardColumn)) {
      return;
    }
    // The statement's table is added first so that a bare * finds it.
    scope.add(context.getStatement().getTable());
    TableReference qualifier = ((WildcardColumn) field).getTable();
    List<TableReference> tables = new ArrayList<TableReference>();
    if (qualifier == null) {
      tables.addAll(scope.getTables());
    } else {
      // The alias is looked up when there is one; otherwise the table name.
      TableReference table = scope.find(qualifier.hasAlias() ? qualifier.getAlias() : qualifier.getName());
      if (table == null) {
        // An unknown qualifier leaves the item unchanged and records no error.
        return;
      }
      tables.add(table);
    }
    List<SortItem> expanded = new ArrayList<SortItem>();
    for (TableReference table : tables) {
      ColumnRegistry registry = context.getColumnRegistry(table.getName());
      if (registry == null) {
        errors.add(new CatalogException("TableNotFound", "No columns are known for the table '" + table.getName() + "'."));
        // One table without columns records the error and leaves the whole * in place, dropping
        // columns gathered so far.
        return;
      }
      // Columns are qualified only for t.* or several tables. Example: SELECT * FROM a gives bare
      // names; SELECT a.* gives a.col.
      TableReference qualified = tables.size() > 1 || qualifier != null ? table : null;
      for (Column column : registry.getColumns()) {
        expanded.add(new ColumnReference(qualified, column.getColumnName(), null));
      }
    }
    replace(field, expanded, context);
  }

  /** Puts the items in place of the field in the statement's select list. */
  protected static void replace(FieldNode field, List<SortItem> items, QueryContext context) {
    ExpressionList<SortItem> columns = context.getStatement().getColumns();
    for (int i = 0; i < columns.size(); i++) {
      // Matched by identity, so only that item is replaced, at the same position.
      if (columns.get(i) == field) {
        columns.remove(i);
        columns.addAll(i, items);
        return;
      }
    }
  }
}
