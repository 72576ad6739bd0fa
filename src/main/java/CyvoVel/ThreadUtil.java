package CyvoVel;

/**
 * Static helpers for threads that wait on a monitor.
 */
public class ThreadUtil {

  /** Wakes every thread waiting on the lock. */
  public static void wakeUp(Object lock) {
    // notifyAll needs the lock's monitor; without it the call would throw
    // IllegalMonitorStateException.
    synchronized (lock) {
      lock.notifyAll();
    }
  }
}
