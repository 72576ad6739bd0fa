package CyvoVel;

/**
 * One request to run: its settings (url, requesttype, postdata, repeatElementXpath, the auth
 * values, ...) and the handler its response rows go to.
 */
public class RequestDocument {
  /**
   * The request's settings; several of them may hold more than one value.
   */
  private final ParameterRecord settings;
  private final RecordHandler rows;

  public RequestDocument(ParameterRecord settings, RecordHandler rows) {
    this.settings = settings;
    this.rows = rows;
  }

  /**
   * The setting's single value; getCount and getItem read settings that hold several values.
   */
  public String getValue(String name) {
    return settings.get(name);
  }

  /** How many values the setting holds. */
  public int getCount(String name) {
    return settings.getCount(name);
  }

  /** The setting's value at that position. */
  public String getItem(String name, int index) {
    return settings.getValueAt(name, index);
  }

  public ParameterRecord getSettings() {
    return settings;
  }

  /**
   * Where the rows read from this request's response are handed.
   */
  public RecordHandler getRows() {
    return rows;
  }
}
