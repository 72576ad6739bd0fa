package CyvoVel;

/**
 * Details of an installed licence, as LicenseManager reports them. No licence is installed here, so
 * none is ever made.
 */
public final class LicenseInfo {
  /**
   * Private and never called here, so no instance can exist.
   */
  private LicenseInfo() {
  }
}
