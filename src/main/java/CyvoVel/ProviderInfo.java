package CyvoVel;

/**
 * What a data connection tells of the provider behind it.
 */
public interface ProviderInfo {
}
