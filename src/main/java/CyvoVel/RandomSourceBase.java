package CyvoVel;

import java.security.SecureRandom;

/**
 * A source of secure random bytes. The seed of the parameters, when given, is mixed into the system's
 * seeding; it adds to it and does not replace it.
 */
public class RandomSourceBase {

  private final SecureRandom random = new SecureRandom();

  public RandomSourceBase(SeedParams seedParams) {
    // Without a seed, the generator seeds itself on first use.
    if (seedParams != null && seedParams.seed != null) {
      // drawing first makes the source seed itself, so the given seed cannot become the only one
      random.nextBytes(new byte[1]);
      random.setSeed(seedParams.seed);
    }
  }

  /** Fills data with random bytes. */
  public void getBytes(byte[] data) {
    // data is filled in place; an empty array is left as it is.
    random.nextBytes(data);
  }
}
