/*
 * Schema reader whose createSchema always returns null, so no schema is ever built.
 */
package CyvoVel;

class EmptySchemaReader extends SchemaReaderBase {
   public EmptySchemaReader(Source source) {
      super(source);
   }

   @Override
   protected FieldNode createSchema(Source source) throws Exception {
      return null;
   }
}
