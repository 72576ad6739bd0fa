package CyvoVel;

/**
 * Reads the schema a SourceRef names.
 */
public class SchemaLoader {

  public static Schema load(SourceRef source) throws CatalogException {
    String text = source.getName() == null ? "" : source.getName().trim();
    int dot = -1;
    char quote = 0;
    // Stops at the first dot outside [], double quotes or backticks, so [a.b].c gives catalog
    // [a.b] (unquoted) and name c.
    for (int i = 0; i < text.length() && dot < 0; i++) {
      char c = text.charAt(i);
      if (quote != 0) {
        quote = c == quote ? 0 : quote;
      } else if (c == '[' || c == '"' || c == '`') {
        quote = c == '[' ? ']' : c;
      } else if (c == '.') {
        dot = i;
      }
    }
    String catalog = dot < 0 ? null : SqlParser.unquote(text.substring(0, dot).trim());
    String name = SqlParser.unquote(text.substring(dot + 1).trim());
    // A leading or trailing dot, as in .s or c., or a missing name, leaves a part empty and fails.
    if (name.isEmpty() || (catalog != null && catalog.isEmpty())) {
      throw new CatalogException("InvalidSchema", "'" + text + "' does not name a schema.");
    }
    return new Schema(catalog, name);
  }
}
