package CyvoVel;

/**
 * How the values of row tuples compare: text in character columns with or without case.
 */
public class TupleSchema {
  private final Settings settings;

  public TupleSchema(boolean ignoreCase) {
    // Made once; getSettings always returns this same object.
    this.settings = new Settings(ignoreCase);
  }

  public Settings getSettings() {
    return settings;
  }

  /** The comparison settings the values of a tuple are made with. */
  public static final class Settings {
    public final boolean ignoreCase;

    /**
     * Package-private, so Settings objects are only made within this package.
     */
    Settings(boolean ignoreCase) {
      this.ignoreCase = ignoreCase;
    }
  }
}
