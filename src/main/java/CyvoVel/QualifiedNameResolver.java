/*
 * Loads a schema from the source and builds a QualifiedName from it; getResolved returns null
 * until resolve has run. Without a catalog, the schema name becomes the first part and the second
 * part is a wildcard.
 */
package CyvoVel;

final class QualifiedNameResolver {
   private final SourceRef source;
   private QualifiedName resolved;

   public QualifiedNameResolver(SourceRef source) {
      this.source = source;
   }

   public void resolve() throws Exception {
      Schema schema = SchemaLoader.load(this.source);
      if (schema.getCatalog() == null) {
         this.resolved = new QualifiedName(schema.getName(), "*", "");
      } else {
         this.resolved = new QualifiedName(schema.getCatalog(), schema.getName(), "");
      }

   }

   public QualifiedName getResolved() {
      return this.resolved;
   }
}
