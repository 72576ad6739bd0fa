package CyvoVel;

import java.util.Vector;

/**
 * The definition of one record (segment) of a records file: its name and its fields in order.
 */
public class RecordDef {

  private final String name;
  private final Vector<FieldDef> fields = new Vector<FieldDef>();

  public RecordDef(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public void addField(FieldDef field) {
    fields.add(field);
  }

  public Vector<FieldDef> getFields() {
    // The live vector: fields added later show in it, in the order addField was called.
    return fields;
  }
}
