package CyvoVel;

import java.util.List;

/**
 * A table of a FROM clause (or the table of INSERT, UPDATE, DELETE, or the procedure of a call),
 * with its alias, the table joined to it, and the next table of a comma list.
 */
public class TableReference extends QueryNode {
  private final String catalog;
  private final String schema;
  private final String name;
  private final String alias;
  private final JoinClause join;
  private final TableReference nextTable;
  private final String hints;
  private final String options;

  public TableReference(String catalog, String schema, String name, String alias, JoinClause join,
                        TableReference nextTable, String hints, String options) {
    this.catalog = catalog;
    this.schema = schema;
    this.name = name;
    this.alias = alias;
    this.join = join;
    this.nextTable = nextTable;
    this.hints = hints;
    this.options = options;
  }

  public String getCatalog() {
    return catalog;
  }

  public String getSchema() {
    return schema;
  }

  public String getName() {
    return name;
  }

  public String getAlias() {
    return alias;
  }

  /**
   * An empty alias counts as none, so toSql writes no alias for "".
   */
  public boolean hasAlias() {
    return alias != null && alias.length() > 0;
  }

  public JoinClause getJoin() {
    return join;
  }

  public TableReference getNextTable() {
    return nextTable;
  }

  public String getHints() {
    return hints;
  }

  public String getOptions() {
    return options;
  }

  @Override
  protected void collectChildren(List<QueryNode> children) {
    // Only the join and the next table are child nodes; the names are plain strings.
    addChild(children, join);
    addChild(children, nextTable);
  }

  @Override
  public String toSql() {
    StringBuilder sql = new StringBuilder();
    // Catalog and schema are each written only when non-empty, so a schema without a catalog gives
    // schema.name.
    if (catalog != null && catalog.length() > 0) {
      sql.append(quoteName(catalog)).append('.');
    }
    if (schema != null && schema.length() > 0) {
      sql.append(quoteName(schema)).append('.');
    }
    sql.append(quoteName(name));
    if (hasAlias()) {
      sql.append(' ').append(quoteName(alias));
    }
    if (join != null) {
      // The join is written right after its own table and before the comma, so it stays with that
      // table.
      sql.append(' ').append(join.toSql());
    }
    if (nextTable != null) {
      // The comma list is written by recursion, one level per table.
      sql.append(", ").append(nextTable.toSql());
    }
    return sql.toString();
  }
}
