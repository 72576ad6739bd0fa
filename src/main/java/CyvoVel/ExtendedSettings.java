package CyvoVel;

/**
 * Settings that also answer whether a driver option is on.
 */
public interface ExtendedSettings {
  boolean isEnabled(ConnectionOption option);
}
