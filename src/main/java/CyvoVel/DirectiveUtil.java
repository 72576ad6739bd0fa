package CyvoVel;

/**
 * Checks shared by the directives.
 */
public class DirectiveUtil {

  /** A directive must know where it stands in its script, for its errors to tell. */
  public static void check(String locator) throws DirectiveException {
    // An empty locator counts as unknown, like null.
    if (locator == null || locator.isEmpty()) {
      throw new DirectiveException("directive", "The directive's place in its script is not known.", null);
    }
  }
}
