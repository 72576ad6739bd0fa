package CyvoVel;

/**
 * The context of the request being answered on this thread, for the code that is not handed it.
 */
public class RequestContextHolder {
  /**
   * Each thread sees only the context it set itself.
   */
  private static final ThreadLocal<ExecutionContext> CURRENT = new ThreadLocal<ExecutionContext>();

  /** The context set on this thread, or null. */
  public static ExecutionContext current() {
    return CURRENT.get();
  }

  /** Makes the context current on this thread; null clears it. */
  public static void set(ExecutionContext context) {
    if (context == null) {
      // Uses remove rather than set(null), so the thread's entry is dropped altogether.
      CURRENT.remove();
    } else {
      CURRENT.set(context);
    }
  }
}
