package CyvoVel;

/**
 * A data type of the source, with the columns of DatabaseMetaData.getTypeInfo.
 */
public class TypeInfo {
  /**
   * The fields follow the columns of DatabaseMetaData.getTypeInfo. A boxed field is null where
   * that column gave no value.
   */
  public final String typeName;
  public final int typeCode;
  public final int precision;
  public final String literalPrefix;
  public final String literalSuffix;
  public final String createParams;
  /**
   * One of DatabaseMetaData.typeNoNulls, typeNullable or typeNullableUnknown.
   */
  public final int nullable;
  public final boolean caseSensitive;
  /**
   * One of DatabaseMetaData.typePredNone, typePredChar, typePredBasic or typeSearchable.
   */
  public final int searchable;
  public final Boolean unsigned;
  public final boolean fixedPrecScale;
  public final Boolean autoIncrement;
  public final String localTypeName;
  public final Integer minimumScale;
  public final Integer maximumScale;
  public final Integer sqlDatetimeSub;
  public final Integer numPrecRadix;

  /**
   * The arguments come in getTypeInfo's column order, with SQL_DATA_TYPE left out.
   */
  public TypeInfo(String typeName, int typeCode, int precision, String literalPrefix, String literalSuffix,
                  String createParams, int nullable, boolean caseSensitive, int searchable, Boolean unsigned,
                  boolean fixedPrecScale, Boolean autoIncrement, String localTypeName, Integer minimumScale,
                  Integer maximumScale, Integer sqlDatetimeSub, Integer numPrecRadix) {
    this.typeName = typeName;
    this.typeCode = typeCode;
    this.precision = precision;
    this.literalPrefix = literalPrefix;
    this.literalSuffix = literalSuffix;
    this.createParams = createParams;
    this.nullable = nullable;
    this.caseSensitive = caseSensitive;
    this.searchable = searchable;
    this.unsigned = unsigned;
    this.fixedPrecScale = fixedPrecScale;
    this.autoIncrement = autoIncrement;
    this.localTypeName = localTypeName;
    this.minimumScale = minimumScale;
    this.maximumScale = maximumScale;
    this.sqlDatetimeSub = sqlDatetimeSub;
    this.numPrecRadix = numPrecRadix;
  }
}
