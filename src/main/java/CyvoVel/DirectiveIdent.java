package CyvoVel;

/**
 * The names one directive goes by (import, rsb:import, ...).
 */
public class DirectiveIdent {
  private final String[] names;

  public DirectiveIdent(String... names) {
    this.names = names;
  }

  /** The element's name when it is one of these, ignoring case; else the element is refused. */
  public String resolve(DirectiveElement element) throws DirectiveException {
    for (String name : names) {
      if (name.equalsIgnoreCase(element.name)) {
        // Returns the element's own spelling, not the listed one.
        return element.name;
      }
    }
    // The first name stands for the directive in the error, so at least one name must be given.
    throw new DirectiveException(names[0], "The element " + element.name + " is not this directive.", element);
  }
}
