package CyvoVel;

/**
 * The events of DnsResolver.
 */
public interface DnsListener {

  /**
   * The result of a lookup.
   *
   * @param id the ID of the query
   * @param name the query name
   * @param rcode the response code (100 when an answer without error holds no records)
   * @param message the status of the query
   * @param authenticated whether the answer was verified with DNSSEC (the AD flag)
   */
  void result(int id, String name, int rcode, String message, boolean authenticated);

  /** A line of debug log text. */
  void onLog(int level, String text);
}
