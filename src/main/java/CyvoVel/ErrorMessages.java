package CyvoVel;

/**
 * Makes the driver's errors from a message pattern whose {0}, {1}, ... take the arguments.
 */
public class ErrorMessages {
  private ErrorMessages() {
  }

  public static CatalogException create(String code, String pattern, Object[] args) {
    String[] texts = new String[args.length];
    for (int i = 0; i < args.length; i++) {
      texts[i] = String.valueOf(args[i]);
    }
    return new CatalogException(code, PlatformUtils.format(pattern, texts));
  }
}
