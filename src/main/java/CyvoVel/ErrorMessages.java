package CyvoVel;

/**
 * Builds the driver's errors from a code, a message pattern and its arguments: {0}, {1}, ... in
 * the pattern are replaced by the arguments as text, quotes around them kept.
 */
public class ErrorMessages {

  public static CatalogException create(String code, String pattern, Object[] args) {
    String message = pattern;
    for (int i = 0; args != null && i < args.length; i++) {
      // A null args array leaves the pattern as it is; a null argument becomes "null"; a
      // placeholder without an argument stays.
      message = message.replace("{" + i + "}", String.valueOf(args[i]));
    }
    return new CatalogException(code, message);
  }
}
