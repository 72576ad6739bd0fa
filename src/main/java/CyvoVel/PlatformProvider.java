package CyvoVel;

/** The crypto provider of the platform: the JDK's own providers, through java.security. */
class PlatformProvider {
}
