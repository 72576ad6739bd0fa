package CyvoVel;

/**
 * The data types of a source: the type table of DatabaseMetaData.getTypeInfo and the native type
 * name of a column.
 */
public interface DataTypeProvider {
  void setConnection(ConnectionProperties connection);

  ConnectionProperties getConnection();

  /**
   * Takes the dialect as a String, not as a Dialect.
   */
  void setDialect(String dialect);

  /**
   * One entry per row of DatabaseMetaData.getTypeInfo.
   */
  TypeInfo[] getTypeInfo();

  String getNativeTypeName(Column column);
}
