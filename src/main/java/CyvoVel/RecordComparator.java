package CyvoVel;

import java.util.Comparator;

/**
 * Comparator for data records.
 */
interface RecordComparator extends Comparator<DataRow> {
}
