package CyvoVel;

import java.util.Vector;

/**
 * A field of a record in a records file: [name, usage, length or (min, max), type], or, for a
 * composite, [name, usage, [its fields]]. Usage is 'M' (mandatory) or 'C' (conditional).
 */
public class FieldDef {

  private String name;
  private char usage;
  private int minLength;
  private int maxLength;
  private String type;
  /**
   * Final and created here, so getChildren never returns null; addChild appends, so the vector
   * keeps the order the fields were added in.
   */
  private final Vector<FieldDef> children = new Vector<FieldDef>();

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public char getUsage() {
    return usage;
  }

  public void setUsage(char usage) {
    this.usage = usage;
  }

  public int getMinLength() {
    return minLength;
  }

  public void setMinLength(int minLength) {
    this.minLength = minLength;
  }

  public int getMaxLength() {
    return maxLength;
  }

  public void setMaxLength(int maxLength) {
    this.maxLength = maxLength;
  }

  public void setType(String type) {
    this.type = type;
  }

  public void addChild(FieldDef child) {
    children.add(child);
  }

  /** The fields of a composite; empty for a simple field. */
  public Vector<FieldDef> getChildren() {
    // The live vector is returned, so a caller's changes change this definition.
    return children;
  }
}
