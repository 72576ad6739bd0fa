package CyvoVel;

/**
 * The facts of one column that KintoneColumnMetadata writes as a metadata row.
 */
public class ColumnDefinition {
  public String name;
  public String internalName;
  public String xpath;
  public String urlName;
  public String internalDataType;
  public String dataType;
  public String jsonType;
  public String operators;
  public String functions;
  public String aggregate;
  public String values;
  /**
   * columnSize starts as "" and not null, unlike scale and precision.
   */
  public String columnSize = "";
  public String scale;
  public String precision;
  public String description;
  public boolean key;
  public boolean unique;
  public boolean readOnly;
  public boolean required;
  /**
   * nullable starts true; every other flag starts false.
   */
  public boolean nullable = true;
  public boolean expression;
  public boolean collection;
  public boolean validInWhere;
  public boolean internalKey;
  public boolean pseudoColumn;
}
