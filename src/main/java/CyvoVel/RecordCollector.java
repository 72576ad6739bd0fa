package CyvoVel;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the records loaded, in the order they come.
 */
class RecordCollector {
  private final List<LoadRecord> records = new ArrayList<LoadRecord>();

  void add(LoadRecord record) {
    records.add(record);
  }

  List<LoadRecord> getRecords() {
    // The live list, not a copy: records added later show in it.
    return records;
  }
}
