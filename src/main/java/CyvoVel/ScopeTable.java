package CyvoVel;

import java.util.ArrayList;
import java.util.List;

/**
 * The tables a statement's names can refer to, found by alias or name; an enclosing scope is
 * searched after this one. A name that is not found is reported to the error list.
 */
class ScopeTable {
  private final ScopeTable parent;
  private final List<Exception> errors;
  private final boolean ignoreCase;
  private final List<TableReference> tables = new ArrayList<TableReference>();

  public ScopeTable(ScopeTable parent, List<Exception> errors, boolean ignoreCase) {
    this.parent = parent;
    this.errors = errors;
    this.ignoreCase = ignoreCase;
  }

  /** Adds a FROM clause's tables: the table, the tables joined to it and the next parts. */
  public void add(TableReference table) {
    // The FROM parts are followed through getNextTable, and each join's table is added with its
    // own chain, so nested joins are included too.
    for (TableReference t = table; t != null; t = t.getNextTable()) {
      tables.add(t);
      if (t.getJoin() != null) {
        add(t.getJoin().getTable());
      }
    }
  }

  public List<TableReference> getTables() {
    return tables;
  }

  /** The table of that alias (or, when it has none, of that name), or null after reporting it. */
  public TableReference find(String name) {
    for (TableReference t : tables) {
      // A table that has an alias is found only by that alias, never by its name.
      if (same(name, t.getAlias()) || (!t.hasAlias() && same(name, t.getName()))) {
        return t;
      }
    }
    // Only the outermost scope reports a missing name, so one lookup adds at most one error.
    if (parent != null) {
      return parent.find(name);
    }
    errors.add(new CatalogException("TableNotFound", "The table '" + name + "' is not in the FROM clause."));
    return null;
  }

  private boolean same(String a, String b) {
    // A null name never matches anything.
    return a != null && (ignoreCase ? a.equalsIgnoreCase(b) : a.equals(b));
  }
}
