/*
 * Holds a column's name, width and scale as plain fields, defaulting to an empty name and zero;
 * scale can be set here but not read back.
 */
package CyvoVel;

class ColumnInfo extends XmlDocumentBase
{

  private String name = "";

  private int width = 0;

  private int scale = 0;

  public ColumnInfo()
  {
  }

  public void setScale(int scale)
  {
    this.scale = scale;
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public int getWidth()
  {
    return width;
  }

  public void setWidth(int i)
  {
    width = i;
  }
}
