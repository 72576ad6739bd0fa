package CyvoVel;

/**
 * How names are shortened for a cache database: the longest column name it takes (-1 for no
 * limit), and whether vowels are kept when a name is shortened.
 */
public class CacheOptions {
  public boolean preserveVowels;
  /**
   * -1 leaves column names at full length; any other value is the longest name kept before
   * shortening.
   */
  public int maxColumnLength = -1;
}
