package CyvoVel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Helpers for the tables of channels and connections shared between threads: lookups that take
 * the table's lock, iteration over a snapshot (the table may change meanwhile), and waking the
 * threads that wait on a monitor.
 */
class ChannelRegistry {

  static Object get(Hashtable table, Object key) {
    return table.get(key);
  }

  static void put(Hashtable table, String key, Object value) {
    table.put(key, value);
  }

  static Object remove(Hashtable table, Object key) {
    return table.remove(key);
  }

  /**
   * The key set is copied under the table's lock, so walking the copy later never fails while
   * other threads change the table; it just misses those changes.
   */
  static Iterator keys(Hashtable table) {
    synchronized (table) {
      return new ArrayList(table.keySet()).iterator();
    }
  }

  /**
   * Copied under the collection's own lock, as in keys.
   */
  static Iterator elements(Collection values) {
    synchronized (values) {
      return new ArrayList(values).iterator();
    }
  }

  /** Wakes every thread waiting on the monitor. */
  static void notifyWaiters(Object monitor) {
    // notifyAll needs the monitor's lock held; without it Java throws
    // IllegalMonitorStateException.
    synchronized (monitor) {
      monitor.notifyAll();
    }
  }

  // ---- SFTP client ----

  /** Waits on the monitor up to the given milliseconds, letting other threads take it meanwhile. */
  static void waitOn(Object monitor, long millis) {
    synchronized (monitor) {
      try {
        monitor.wait(millis);
      } catch (InterruptedException e) {
        // The interrupt flag is set again before the wait is turned into a ComponentException with
        // code 301.
        Thread.currentThread().interrupt();
        throw new ComponentException(301, "Interrupted.");
      }
    }
  }
}
