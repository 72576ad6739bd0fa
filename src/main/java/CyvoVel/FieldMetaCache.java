/*
 * Caches column metadata under lowercase table.column keys with optional @schema and @catalog
 * parts. getColumn builds the key for a reference. On a miss, it asks the connection for every
 * column of that table, caches each one under a matching key, and returns the one whose key equals
 * the reference's.
 */
package CyvoVel;

import java.util.Hashtable;

public class FieldMetaCache
{
  private Hashtable<String, Column> columnCache;
  private DataConnection connection;

  public FieldMetaCache(DataConnection conn)
  {
    columnCache = new Hashtable();

    this.connection = conn;
  }

  /**
   * Schema is added only when set, and catalog only after a schema; e.g. table Orders, column Id,
   * schema Sales and no catalog give orders.id@sales.
   */
  private String buildReferenceKey(ColumnReference node)
  {
    TableReference table = node.getTable();
    StringBuilder keyName = new StringBuilder(table.getName()).append(".").append(node.getName());
    String schemaName = table.getSchema();
    if (PlatformUtils.isNullOrEmpty(schemaName))
      return keyName.toString().toLowerCase();
    keyName.append("@").append(schemaName);
    String catalogName = table.getCatalog();
    if (PlatformUtils.isNullOrEmpty(catalogName))
      return keyName.toString().toLowerCase();
    keyName.append("@").append(catalogName);
    return keyName.toString().toLowerCase();
  }

  /**
   * Which parts appear follows the referenced table's schema and catalog, while the text appended
   * is the column's own, so the key equals the reference key when they agree.
   */
  private String buildColumnKey(Column c, String catalogName, String schemaName)
  {
    StringBuilder keyName = new StringBuilder(c.getTableName()).append(".").append(c.getColumnName());
    if (PlatformUtils.isNullOrEmpty(schemaName))
      return keyName.toString().toLowerCase();
    keyName.append("@").append(c.getSchemaName());
    if (PlatformUtils.isNullOrEmpty(catalogName))
      return keyName.toString().toLowerCase();
    keyName.append("@").append(c.getCatalogName());
    return keyName.toString().toLowerCase();
  }

  public Column getColumn(ColumnReference columnRef)
    throws Exception
  {
    TableReference table = columnRef.getTable();
    if (table == null) return null;
    String key = buildReferenceKey(columnRef);
    Column column = null;
    if (columnCache.containsKey(key)) {
      column = columnCache.get(key); } else {
      if (DebugLog.enabled)
        DebugLog.write("[*] Querying meta-data of table '" + table.getName() + "'");
      int num = 0;
      Column[] columnList = this.connection.getColumns(table.getCatalog(), table.getSchema(), table.getName());
      for (int i = 0; i < columnList.length; i++) {
        Column c = columnList[i];
        String cKey = buildColumnKey(c, table.getCatalog(), table.getSchema());
        columnCache.put(cKey, c);
        // Both keys are already lowercase, so this amounts to an exact match.
        if (PlatformUtils.equalsIgnoreCase(cKey, key)) {
          // an ambiguous match yields no column
          if (num != 0) {
            // Removing the key leaves no entry for it, and the break stops the loop, so later
            // columns are not cached and the next lookup queries again.
            columnCache.remove(cKey);
            column = null;
            break;
          }
          column = c;
          num++;
        }
      }
    }
    return column;
  }
}
