package CyvoVel;

/**
 * A column a result writer writes, by name.
 */
public class OutputColumn {
  /**
   * Set once by the constructor and read directly.
   */
  public final String name;

  public OutputColumn(String name) {
    this.name = name;
  }
}
