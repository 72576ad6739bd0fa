package CyvoVel;

/**
 * A connector (host product) as ConnectorRegistry gives it: the property table that host sees.
 */
public class ConnectorDescriptor {
  private final ConnectionPropertySource source;

  /**
   * The source is kept as given; its table is not copied.
   */
  public ConnectorDescriptor(ConnectionPropertySource source) {
    this.source = source;
  }
}
