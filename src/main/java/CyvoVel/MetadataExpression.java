package CyvoVel;

/**
 * A planned expression known by its column metadata, and the expression it stands for (null when
 * it stands for none).
 */
public class MetadataExpression implements PhysicalExpression {
  private final Column column;
  /**
   * May be null; getColumn answers from the column alone and never consults source.
   */
  private final PhysicalExpression source;

  public MetadataExpression(Column column, PhysicalExpression source) {
    this.column = column;
    this.source = source;
  }

  @Override
  public Column getColumn() {
    return column;
  }
}
