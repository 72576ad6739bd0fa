/*
 * Supplies a fixed table of column type descriptions keyed by java.sql.Types codes and resolves a
 * column's native type name from it, provided the connection enables native types. The connection
 * and dialect are set from outside; getTypeInfo depends on the dialect and getNativeTypeName on
 * both, so both should be set before names are looked up. The support flag is read once from the
 * connection and then cached.
 */
package CyvoVel;

import java.sql.Types;

public abstract class AbstractDataTypeProvider implements DataTypeProvider, ValueConverter {

    /**
     * Source of the SupportNativeDataType property; it is read only when the support flag is first
     * needed.
     */
    private ConnectionProperties connection;

    /**
     * Tri-state cache: null until isNativeDataTypeSupported first runs, then fixed at true or
     * false.
     */
    private Boolean nativeDataTypeSupported;

    /**
     * Compared with "odbc" in getTypeInfo to decide whether any types are offered.
     */
    private String dialectName;

    @Override
    public void setConnection(ConnectionProperties connection) {

        this.connection = connection;
    }

    @Override
    public ConnectionProperties getConnection() {

        return connection;
    }

    @Override
    public void setDialect(String dialect) {

        this.dialectName = dialect;
    }

    public String getDialect() {

        return dialectName;
    }

    /**
     * return potential data types of target db,
     * native data type is not supported if null is returned.
     */
    @Override
    public TypeInfo[] getTypeInfo() {

        // An ODBC dialect gets no table, which makes getNativeTypeName return null for every
        // column without a SystemDataType property.
        if (PlatformUtils.equalsIgnoreCase("odbc", dialectName))
            return null;

        // type code in jdbc: java.sql.Types.

// @formatter:off
        return new TypeInfo[] {
                new TypeInfo("tinyint", Types.TINYINT, 3, null, null, null, 1,
                        false, 2, false,  false, false, "tinyint", 0, 0, null, 10),
                new TypeInfo("smallint", Types.SMALLINT, 5, null, null, null, 1,
                        false, 2, false,  false, false, "smallint", 0, 0, null, 10),
                new TypeInfo("int", Types.INTEGER, 10, null, null, null, 1,
                        false, 2, false,  false, false, "int", 0, 0, null, 10),
                new TypeInfo("bigint", Types.BIGINT, 19, null, null, null, 1,
                        false, 2,  false,  false, false, "bigint", 0, 0, null, 10),
                new TypeInfo("float", Types.FLOAT, 7, null, null, null, 1,
                        false, 2, false,  false, false, "float", null, null, null, 2),
                new TypeInfo("double", Types.DOUBLE, 15, null, null, null, 1,
                        false, 2,  false,  false, false, "double", null, null, null, 10),
                new TypeInfo("numeric", Types.NUMERIC, 38, null, null, null, 1,
                        false, 2,  false,  false, false, "numeric", 0, 38, null, 10),
                new TypeInfo("decimal", Types.DECIMAL, 38, null, null, null, 1,
                        false, 2, false, false, false, "decimal", 0, 38, null, 10),
                new TypeInfo("bit", Types.BOOLEAN, 1, null, null, null, 1,
                        false, 2, null, false, null, "bit", 0, 0, null, null),
                new TypeInfo("date", Types.DATE, 10, "'", "'", null, 1,
                        false, 3, null, false, null, "date", null, 0, 1, null),
                new TypeInfo("datetime", Types.TIMESTAMP, 27, "'", "'", null, 1,
                        false, 3, null, false, null, "datetime", 0, 7, 3, null),
                new TypeInfo("time", Types.TIME, 16, "'", "'", null, 1,
                        false, 3, null, false, null, "time", 0, 7, 0, null),
                new TypeInfo("varchar", Types.VARCHAR, 2000, "'", "'", null, 1,
                        false, 3, null, false, null, "varchar",null, null, null, null),
                new TypeInfo("binary", Types.BINARY, 2000, null, null, null, 1,
                        false, 2, null, false, null, "binary", null, null, null, null),
                new TypeInfo("uuid", 66647, 2000, null, null, null, 1,
                        false, 2, null, false, null, "binary", null, null, null, null)
        };
// @formatter:on
    }

    @Override
    public String getNativeTypeName(Column column) {

        // Checked first, so a per-column SystemDataType is ignored too when native types are off.
        if (isNativeDataTypeSupported() == false)
            return null;

        // An explicit per-column type name takes precedence over the table lookup.
        String typeName = column.getProperty("SystemDataType");
        if (typeName != null)
            return typeName;

        TypeInfo[] typeInfo = getTypeInfo();
        if (typeInfo == null)
            return null;
        // Linear scan where the first entry whose code equals the column's SQL type wins, e.g.
        // Types.VARCHAR yields "varchar"; a code with no entry yields null.
        for (int i = 0; i < typeInfo.length; i++) {
            if (column.getSqlType() == typeInfo[i].typeCode)
                return typeInfo[i].localTypeName;
        }

        return null;
    }

    /**
     * Reports no conversion for any column or type; subclasses may override this and convert
     * together.
     */
    @Override
    public boolean isConvertible(Column column, int type) {

        return false;
    }

    @Override
    public Object convert(Object value, Column column, int type) {

        return null;
    }

    private boolean isNativeDataTypeSupported() {

        // Evaluated once; later setConnection calls do not clear the cached result.
        if (nativeDataTypeSupported == null) {
            try {
                String dbNativeDataType =
                    connection.getProperty("SupportNativeDataType");
                nativeDataTypeSupported = PlatformUtils.parseBoolean(dbNativeDataType, false);
            } catch (Exception dbNativeDataType) {
                // Any failure, including a null connection, is cached as unsupported rather than
                // retried.
                nativeDataTypeSupported = false;
            }
        }

        return nativeDataTypeSupported;
    }
}
