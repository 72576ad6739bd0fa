/*
 * Rewrites a parsed SQL statement so that column names fit a maximum length, giving each a
 * shortened name that is unique within its table, and optionally truncates table names too. The
 * constructor builds the whole map from original to short names up front, from the registered
 * table columns and the select list. The rewrite callbacks inherited from SqlTreeRewriter then
 * only look names up in that map. In alias mode the short names become aliases on the select list
 * rather than renamed columns. Tables whose names were truncated are collected in extraColumns for
 * the caller.
 */
package CyvoVel;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

class ColumnNameMapper
  extends SqlTreeRewriter
{
  public ColumnNameMapper(Hashtable<String, ColumnRegistry> tableCols, QueryNode select, boolean aliasMode, String statementTable, CacheOptions props, boolean truncate)
    throws CatalogException
  {
    this.preserveVowels = props.preserveVowels;
    this.maxLength = props.maxColumnLength;
    this.aliasMode = aliasMode;

    // Must come after the assignments above, because buildAliasMap reads maxLength and
    // preserveVowels while it shortens every name.
    this.aliasMap = buildAliasMap(tableCols, select);
    this.tableName = statementTable;
    this.truncate = truncate;
  }

  /**
   * True while super rewrites the inside of a non-column expression, so column references found
   * there get no alias.
   */
  private boolean inNestedExpression = false;
  private boolean truncate = false;
  private String tableName;
  private int maxLength;
  private boolean aliasMode;
  private Hashtable<String, Hashtable<String, String>> aliasMap;
  private boolean preserveVowels;
  private Hashtable<String, TableReference> extraColumns = new Hashtable<>();

  public Hashtable<String, TableReference> getExtraColumns()
  {
    return this.extraColumns;
  }

  @Override
  protected TableReference rewriteTable(TableReference table)
    throws Exception
  {
    String name = table.getName();
    // A table name that changes is recorded in extraColumns under its lowercased original name,
    // pointing at the cut name under the statement table.
    if (this.truncate) {
      name = truncateName(table.getName());
      if (!PlatformUtils.equalsIgnoreCase(name, table.getName())) {
        String key = table.getName().toLowerCase();
        if (!this.extraColumns.contains(key))
        {
          this.extraColumns.put(key,
            new TableReference(null, this.tableName, name, null, null, null, null, null));
        }
      }
    }

    // Every table in alias mode, and any unqualified table whose name is unchanged, takes the
    // default rewrite. Otherwise the joined and next tables are rewritten recursively and the
    // table is rebuilt with no catalog and the statement table as its schema.
    if ((this.aliasMode) || ((PlatformUtils.isNullOrEmpty(table.getCatalog())) && (PlatformUtils.isNullOrEmpty(table.getSchema())) && (PlatformUtils.equalsIgnoreCase(name, table.getName())))) {
      return super.rewriteTable(table);
    }
    JoinClause join = table.getJoin();
    if (join != null) {
      TableReference joinedTable = rewriteTable(join.getTable());

      join = new JoinClause(join.getJoinType(), joinedTable, join.getCondition(), join.getUsingColumns(), join.getHints());
    }

    TableReference nextTable = table.getNextTable();
    if (nextTable != null) {
      nextTable = rewriteTable(nextTable);
    }
    if (table.hasAlias()) {
      return new TableReference(null, this.tableName, name, table.getAlias(), join, nextTable, table.getHints(), table.getOptions());
    }

    return new TableReference(null, this.tableName, name, null, join, nextTable, table.getHints(), table.getOptions());
  }

  @Override
  protected SortItem rewriteExpression(SortItem expression)
    throws Exception
  {
    if (((expression instanceof ColumnReference)) && (!(expression instanceof WildcardColumn)))
    {
      // In alias mode an existing alias is the key that gets mapped, matching how buildAliasMap
      // keyed aliased select columns.
      String newName = (expression.hasAlias()) && (this.aliasMode) ? expression.getAlias() : expression
        .getName();

      // Lookup keys are lowercased, and an unqualified column is looked up under the statement's
      // own table.
      String tableKey = PlatformUtils.toLowerCase(expression.getTableName());
      if (PlatformUtils.isNullOrEmpty(tableKey)) {
        tableKey = this.statement.getTableName().toLowerCase();
      }

      if (this.aliasMap.containsKey(tableKey)) {
        Hashtable names = (Hashtable)this.aliasMap.get(tableKey);
        if (names.containsKey(newName)) {
          newName = (String)names.get(newName);
        }
      }

      // Alias mode keeps the real column name and puts the short name on it as an alias, but only
      // for top-level select columns; elsewhere the alias is dropped.
      if (this.aliasMode) {
        if (PlatformUtils.equalsIgnoreCase(expression.getAlias(), newName))
        {
          return expression;
        }
        if ((this.currentClause == ClauseType.COLUMNS) && (!this.inNestedExpression)) {
          return new ColumnReference(expression.getTable(), expression.getName(), newName, expression.getAttributes());
        }

        return new ColumnReference(expression.getTable(), expression.getName(), expression.getAttributes());
      }

      // Outside alias mode the column itself is renamed and its table truncated; the original
      // alias survives only in a top-level select list.
      TableReference table = truncateTable(expression.getTable());
      if ((this.currentClause == ClauseType.COLUMNS) && (!this.inNestedExpression))
      {
        return new ColumnReference(table, newName, expression.getAlias(), expression.getAttributes());
      }
      return new ColumnReference(table, newName, expression.getAttributes());
    }

    // Saving and restoring the flag keeps it right through nested calls, because only the
    // outermost non-column expression clears it on return.
    boolean wasNested = this.inNestedExpression;
    this.inNestedExpression = true;
    SortItem result = super.rewriteExpression(expression);
    this.inNestedExpression = wasNested;
    return result;
  }

  @SuppressWarnings("unchecked")
  private Hashtable<String, Hashtable<String, String>> buildAliasMap(Hashtable<String, ColumnRegistry> tableCols, QueryNode select)
    throws CatalogException
  {
    Hashtable result = new Hashtable();
    Hashtable usedNamesByTable = new Hashtable();

    // Registered columns are shortened first, so they claim names before select-list columns of
    // the same table compete for them.
    if ((tableCols != null) && (tableCols.size() > 0)) {
      Enumeration keys = tableCols.keys();
      while (keys.hasMoreElements())
      {
        String table = (String)keys.nextElement();
        ColumnRegistry registry = tableCols.get(table);

        ArrayList usedNames = new ArrayList();
        Hashtable names = new Hashtable();
        result.put(table, names);
        usedNamesByTable.put(table, usedNames);
        for (int i = 0; i < registry.getColumnCount(); i++) {
          Column column = registry.getColumn(i);

          String shortName = uniqueName(usedNames, column.getColumnName(), this.maxLength, this.preserveVowels);

          usedNames.add(shortName);
          names.put(column.getColumnName(), shortName);
        }
      }
    }

    ExpressionList columns = select.getColumns();
    for (int j = 0; j < columns.size(); j++) {
      SortItem expression = (SortItem)columns.get(j);

      if ((expression instanceof ColumnReference) && (!(expression instanceof WildcardColumn)))
      {
        String table = expression.getTableName();
        // An unqualified select column belongs to the select's own table.
        if (PlatformUtils.isNullOrEmpty(table))
          table = select.getTableName().toLowerCase();
        else {
          table = table.toLowerCase();
        }
        ArrayList usedNames = null;
        Hashtable names = null;
        if (usedNamesByTable.containsKey(table))
        {
          usedNames = (ArrayList)usedNamesByTable.get(table);
          names = (Hashtable)result.get(table);
        }
        else {
          usedNames = new ArrayList();
          usedNamesByTable.put(table, usedNames);

          names = new Hashtable();
          result.put(table, names);
        }

        // An alias gets a fresh short name each time it appears, while a plain name is shortened
        // only the first time it is seen for that table.
        if ((expression.hasAlias()) && (this.aliasMode)) {
          String shortName = uniqueName(usedNames, expression.getAlias(), this.maxLength, this.preserveVowels);

          usedNames.add(shortName);
          names.put(expression.getAlias(), shortName);
        }
        else if (!names.containsKey(expression.getName()))
        {
          String shortName = uniqueName(usedNames, expression.getName(), this.maxLength, this.preserveVowels);

          usedNames.add(shortName);
          names.put(expression.getName(), shortName);
        }
      }
    }

    return result;
  }

  /**
   * When the name is at least maxLength long, the part from the last underscore is kept and the
   * part before it is cut. Example with maxLength 10: customer_orders_id keeps _id and cuts the
   * prefix to custome, giving custome_id. Without a usable underscore the name is simply cut to
   * maxLength.
   */
  private String truncateName(String name) {
    String result = name;
    if ((this.truncate) && (this.maxLength > 0) && (result.length() >= this.maxLength)) {
      if ((name.lastIndexOf('_') > 0) && (name.length() - name.lastIndexOf('_') <= this.maxLength)) {
        String prefix = name.substring(0, name.lastIndexOf('_'));
        String suffix = name.substring(name.lastIndexOf('_'));

        result = prefix.substring(0, this.maxLength - suffix.length()) + suffix;
      } else {
        result = name.substring(0, this.maxLength);
      }
    }
    return result;
  }

  /**
   * Returns the same reference when the table is null or its name needs no cut; otherwise it
   * returns a copy with the cut name and every other part kept.
   */
  private TableReference truncateTable(TableReference table) {
    TableReference result = table;
    if (table != null) {
      String name = truncateName(table.getName());
      if (!PlatformUtils.equalsIgnoreCase(name, table.getName()))
      {
        TableReference truncated;
        if (table.hasAlias()) {
          truncated = new TableReference(table.getCatalog(), table.getSchema(), name, table
            .getAlias(), table.getJoin(), table.getNextTable(), table
            .getHints(), table.getOptions());
        }
        else
        {
          truncated = new TableReference(table.getCatalog(), table.getSchema(), name, null, table
            .getJoin(), table.getNextTable(), table
            .getHints(), table.getOptions());
        }
        result = truncated;
      }
    }
    return result;
  }

  /**
   * y and Y count as vowels too.
   */
  private static final String[] VOWELS = { "a", "e", "i", "o", "u", "y", "A", "E", "I", "O", "U", "Y" };

  private static String uniqueName(ArrayList<String> usedNames, String name, int maxLength, boolean preserveVowels)
    throws CatalogException
  {
    String result = name;
    if (!preserveVowels) {
      for (String vowel : ColumnNameMapper.VOWELS) {
        result = result.replace(vowel, "");
      }
    }

    // Names are cut to maxLength - 1 characters; -1 means no length limit.
    if ((maxLength != -1) && (result.length() > maxLength - 1)) {
      result = result.substring(0, maxLength - 1);
    }

    // length counts the kept prefix. With maxLength -1 it starts at -2, so any clash throws at
    // once.
    int length = maxLength - 1;

    // Example with maxLength 6 and cstmr already used: customer loses its vowels to become cstmr,
    // clashes, is cut to cstm and gets the first free digit, cstm0. If cstm0 to cstm9 are all
    // taken, plain cstm is kept when it is free. Otherwise the next pass cuts to cst, which leaves
    // room for two-digit suffixes.
    while (containsName(usedNames, result))
    {
      if (length <= 0) {
        throw ErrorMessages.create("CacheSqlModified", "The column [{0}] could not be trimmed to the max column size without conflicting with other columns", new Object[] { name });
      }

      length--;
      result = result.substring(0, Math.min(length, result.length()));

      // append the smallest free number that fits into the characters cut off so far
      for (int suffix = 0; maxLength - 1 - length >= (suffix + "").length(); suffix++)
      {
        if (!containsName(usedNames, result + suffix)) {
          result = result + suffix;
          break;
        }
      }
    }

    return result;
  }

  /**
   * Case is ignored, so Name and NAME clash.
   */
  private static boolean containsName(ArrayList<String> usedNames, String name)
  {
    for (int i = 0; i < usedNames.size(); i++) {
      if (PlatformUtils.equalsIgnoreCase(name, usedNames.get(i)))
        return true;
    }
    return false;
  }
}
