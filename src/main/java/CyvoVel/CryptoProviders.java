package CyvoVel;

/** The crypto provider the library works with. No FIPS provider is configured, so it is the platform's. */
class CryptoProviders {

  private static final PlatformProvider PLATFORM = new PlatformProvider();

  static Object current() {
    // Always the same single instance. It is typed Object, so callers cast it.
    return PLATFORM;
  }
}
