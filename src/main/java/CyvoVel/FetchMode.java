package CyvoVel;

/**
 * Tracks what kind of prefetch
 * is occurring at any given point.
 */
class FetchMode
{
  /**
   * None mode. Normal behavior.
   */
  public static int MODE_NONE = 0;

  /**
   * Bit flags that can be combined in one mode value.
   */
  public static int PREFETCH = 0x00000001;

  public static int STREAM = 0x00000002;

  public static int CLIENT_PAGING = 0x00000004;

  public static FetchMode PREFETCH_MODE = new FetchMode(PREFETCH);

  public static FetchMode NONE_MODE = new FetchMode(MODE_NONE);

  public static FetchMode STREAM_MODE = new FetchMode(STREAM);

  private int defaultMode;
  private int currentMode;

  public FetchMode(int defaultMode)
  {
    this.defaultMode = defaultMode;
    this.currentMode = defaultMode;
  }

  protected FetchMode()
  {
    this(MODE_NONE);
  }

  /**
   * Resolves the fetch mode for a request and restores the default mode afterwards.
   *
   * @param defaultSettings
   *          The default settings applied to all executed statements.
   * @param query
   *          The request of the statement that was just executed.
   *
   * @return The preferred fetch mode. (Can be any valid combination)
   */
  public int resolve(ConnectionProperties defaultSettings, SqlQuery query)
  {
    // resolve() applies a one-shot override. currentMode is reset to the default before returning,
    // even when nothing changed.
    StatementType type = query.getStatement().getStatementType();
    int resolvedMode = this.currentMode;

    // Prefetch is dropped when the settings or the statement type do not allow it.
    if ((this.currentMode == PREFETCH)
      && ((parseIntOrDefault(defaultSettings.getProperty("MaxThreads"), 5) <= 1)
      || (!PlatformUtils.isNullOrEmpty(defaultSettings.getProperty("HTTPTestFile")))
      || (!PlatformUtils.isNullOrEmpty(defaultSettings.getProperty("GenerateHTTPTestFile")))
      || ((type != StatementType.SELECT) && (type != StatementType.GETDELETED))))
    {
      resolvedMode &= MODE_NONE;
    }

    // Client paging is added only to a SELECT whose LIMIT row count is zero or less (-1: no LIMIT).
    if ((defaultSettings instanceof ExtendedSettings) && (((ExtendedSettings)defaultSettings).isEnabled(ConnectionOption.ClientPagingMode))) {
      Integer limit = query.getStatement() instanceof SelectStatement ? ((SelectStatement) query.getStatement()).getLimit() : null;
      if ((limit != null) && (limit <= 0))
      {
        resolvedMode |= CLIENT_PAGING;
      }

    }

    this.currentMode = this.defaultMode;

    return resolvedMode;
  }

  protected void enablePrefetch()
  {
    this.currentMode = (this.defaultMode | PREFETCH);
  }

  protected void disablePrefetch()
  {
    // ~PREFETCH clears just the PREFETCH bit and keeps the other default flags.
    this.currentMode = (this.defaultMode & ~PREFETCH);
  }

  protected void enableStream() {
    this.currentMode = (this.defaultMode | STREAM);
  }

  /**
   * Parse failures of any kind fall back to the default.
   */
  protected static int parseIntOrDefault(String text, int defaultValue)
  {
    try
    {
      return PlatformUtils.parseInt(text, defaultValue);
    } catch (Exception e) {
    }

    return defaultValue;
  }

  protected static boolean parseBoolOrDefault(String text, boolean defaultValue) {
    try {
      return PlatformUtils.parseBoolean(text, defaultValue);
    } catch (Exception e) {
    }

    return defaultValue;
  }
}
