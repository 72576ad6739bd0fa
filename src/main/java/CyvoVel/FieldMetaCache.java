package CyvoVel;

import java.util.Hashtable;

/**
 * Caches column metadata per connection under lowercase keys of the form
 * table.column@schema@catalog. The cache never evicts entries.
 */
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
   * The key stops at the first empty part. Table Orders, column Id and schema s give
   * "orders.id@s".
   */
  private String buildSchemaKey(SchemaNode node)
  {
    TableRef schema = node.getSchema();
    StringBuilder keyName = new StringBuilder(schema.getTableName()).append(".").append(node.getName());
    String dbName = schema.getSchemaName();
    if (StringUtil.isEmpty(dbName))
      return keyName.toString().toLowerCase();
    keyName.append("@").append(dbName);
    String schemaName = schema.getCatalogName();
    if (StringUtil.isEmpty(schemaName))
      return keyName.toString().toLowerCase();
    keyName.append("@").append(schemaName);
    return keyName.toString().toLowerCase();
  }

  private String buildColumnKey(Column c, String schemaName, String dbName)
  {
    StringBuilder keyName = new StringBuilder(c.getTableName()).append(".").append(c.getColumnName());
    if (StringUtil.isEmpty(dbName))
      return keyName.toString().toLowerCase();
    keyName.append("@").append(c.getSchemaName());
    if (StringUtil.isEmpty(schemaName))
      return keyName.toString().toLowerCase();
    keyName.append("@").append(c.getCatalogName());
    return keyName.toString().toLowerCase();
  }

  public Column getColumn(SchemaNode schemaNode)
    throws Exception
  {
    TableRef schema = schemaNode.getSchema();
    if (schema == null) return null;
    String key = buildSchemaKey(schemaNode);
    Column column = null;
    // On a miss every column of the table is cached, so later lookups of its sibling columns need
    // no query. A miss that matches nothing is not cached and queries again next time.
    if (columnCache.containsKey(key)) {
      column = (Column)columnCache.get(key); } else {
      if (DebugLog.enabled)
        DebugLog.write("[*] Querying meta-data of table '" + schema.getTableName() + "'");
      int num = 0;
      Column[] columnList = this.connection.getColumns(schema.getCatalogName(), schema.getSchemaName(), schema.getTableName());
      for (int i = 0; i < columnList.length; i++) {
        Column c = columnList[i];
        String cKey = buildColumnKey(c, schema.getCatalogName(), schema.getSchemaName());
        columnCache.put(cKey, c);
        // On a second match the result becomes null and the loop stops, so the remaining columns
        // are not cached.
        if (StringUtil.equalsIgnoreCase(cKey, key)) {
          // an ambiguous match yields no column
          if (num != 0) {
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
