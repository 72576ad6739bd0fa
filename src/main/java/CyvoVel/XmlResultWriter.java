package CyvoVel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The base of the writers that write the rows of a result as XML to a response. The text is built
 * in buffer and sent with writeBuffer. The result is an entity (entityName, whose type stands in
 * namespaceName) with a selection of output columns, where a column named * selects every column
 * of each row.
 */
public abstract class XmlResultWriter {
  /** The namespace of the m: attributes (m:type, m:null). */
  public static final String METADATA_NAMESPACE = "http://schemas.microsoft.com/ado/2007/08/dataservices/metadata";

  protected StringBuilder buffer = new StringBuilder();
  protected String entityName = "";
  protected String namespaceName = "";
  protected String indent = "  ";
  protected String innerIndent = "    ";
  protected Selection selection;

  /** The output columns of a result. */
  public static class Selection {
    public final List<OutputColumn> columns = new ArrayList<OutputColumn>();

    public Selection(String... names) {
      for (String name : names) {
        columns.add(new OutputColumn(name));
      }
    }
  }

  /** The result the rows belong to: its entity, the namespace of its type and its output columns (null: none selected). */
  public void setResult(String namespaceName, String entityName, String... columns) {
    this.namespaceName = namespaceName;
    this.entityName = entityName;
    // A null array, as from setResult(ns, name, (String[]) null), leaves selection null. A call
    // with no column names gives an empty selection.
    this.selection = columns == null ? null : new Selection(columns);
  }

  public abstract void writeRow(ResponseStream out, ParameterRecord row) throws CatalogException;

  /** Ends the result: what is left in the buffer goes out. */
  public abstract void endWrite(ResponseStream out) throws CatalogException;

  protected String getMetadataNamespace() {
    return METADATA_NAMESPACE;
  }

  /** Whether the selection has the column *. */
  protected boolean selectsAllColumns(Selection selection) {
    // A null selection has no columns, so the answer is false.
    if (selection != null) {
      for (OutputColumn c : selection.columns) {
        if ("*".equals(c.name)) {
          return true;
        }
      }
    }
    return false;
  }

  /** Sends the buffer's text to the response and empties the buffer. */
  protected void writeBuffer(ResponseStream out) throws CatalogException {
    try {
      out.write(buffer.toString());
    } catch (IOException e) {
      // The IOException is kept as the cause, since writeRow and endWrite declare only
      // CatalogException.
      throw new CatalogException("IO", "The result could not be written: " + e.getMessage(), e);
    }
    // Cleared only after the write succeeds; when it fails, the text stays in the buffer.
    buffer.setLength(0);
  }
}
