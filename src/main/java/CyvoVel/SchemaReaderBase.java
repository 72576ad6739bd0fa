package CyvoVel;

/**
 * A reader of the schema of a source: createSchema makes the schema's tree.
 */
abstract class SchemaReaderBase {
  protected final Source source;

  protected SchemaReaderBase(Source source) {
    this.source = source;
  }

  /** The schema of the source, or null when it gives none. */
  protected abstract FieldNode createSchema(Source source) throws Exception;
}
