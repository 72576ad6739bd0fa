/*
 * Random source whose no-argument constructor passes null seed parameters to the base.
 */
package CyvoVel;

public class SeedableRandomSource extends RandomSourceBase
{
  public SeedableRandomSource() {
    this(null);
  }

  public SeedableRandomSource(SeedParams seedParams) {
    super(seedParams);
  }

}
