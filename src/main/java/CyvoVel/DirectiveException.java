package CyvoVel;

/**
 * An error of a directive, telling the directive and where its element stands.
 */
public class DirectiveException extends CatalogException {

  public DirectiveException(String directive, String message, DirectiveElement element) {
    // The place is left out when there is no element or its locator is null.
    super("DirectiveError", directive + ": " + message
      + (element == null || element.getLocator() == null ? "" : " (at " + element.getLocator() + ")"));
  }
}
