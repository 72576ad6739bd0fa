package CyvoVel;

/**
 * A window of rows of a window function: a group that takes rows until it is closed.
 */
public abstract class WindowGroup implements GroupKey {
  private boolean closed;

  public void close() {
    // Once closed, a group stays closed, since this class never clears the flag.
    closed = true;
  }

  public boolean isClosed() {
    return closed;
  }
}
