package CyvoVel;

/**
 * Adds each record loaded to a RecordCollector.
 */
class CollectorListener implements LoadListener {
  private final RecordCollector collector;

  CollectorListener(RecordCollector collector) {
    this.collector = collector;
  }

  public void recordLoaded(LoadRecord record) {
    // Every record loaded is handed on; none is filtered here.
    collector.add(record);
  }
}
