/*
 * Declares a schema tree node: its name, index, level, kind, and parent and root Criteria. It can
 * attach or create child nodes, set visibility, mode, columns and a listener, and append its text
 * form to a StringBuilder.
 */
package CyvoVel;

public interface SchemaNode extends SchemaNodeBase {
   TableReference getSchema();

   void setSchema(TableReference schema);

   String getName();

   Criteria getRoot();

   Criteria getParent();

   boolean isOpen();

   void setMode(int mode);

   int getIndex();

   void setColumn(int index, Column column);

   void setListener(Listener listener);

   void attach(SchemaNode node) throws Exception;

   void setVisible(boolean visible);

   SchemaNode getChild() throws Exception;

   SchemaNode createChild(int index, SchemaModel.Node.Kind kind) throws Exception;

   int getLevel();

   SchemaModel.Node.Kind getKind();

   StringBuilder appendTo(StringBuilder builder) throws Exception;
}
