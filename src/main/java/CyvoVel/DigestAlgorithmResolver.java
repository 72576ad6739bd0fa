package CyvoVel;

/**
 * The base of the XML-security helpers that name and match algorithms.
 */
class DigestAlgorithmResolver {

  protected final Object owner;
  protected final Object context;

  public DigestAlgorithmResolver(Object owner, Object context) {
    this.owner = owner;
    this.context = context;
  }

  /** Whether the algorithm name given is the name looked for, ignoring case. */
  protected boolean matchesAlgorithm(String algorithm, String name) {
    return algorithm != null && algorithm.equalsIgnoreCase(name);
  }
}
