package CyvoVel;

/**
 * The context an application hands to a component when it makes one (SamlTokenClient keeps it).
 */
public interface ComponentContext {
}
