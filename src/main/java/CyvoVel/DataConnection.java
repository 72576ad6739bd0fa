package CyvoVel;

/**
 * A connection to a data source as the SQL engine sees it: the columns of its tables.
 */
public interface DataConnection {
  Column[] getColumns(String catalog, String schema, String table) throws Exception;
}
