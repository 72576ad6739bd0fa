package CyvoVel;

/**
 * Events of an MllpComponent, each naming the connection it happened on. An application
 * implements the ones it needs.
 */
public interface MllpEvents {

  /** A commit acknowledgement arrived: ACK when positive, else NAK. */
  default void onAcknowledgement(String connectionId, boolean positive) {
  }

  /** A piece of a message arrived; total counts the message's bytes so far. */
  default void onDataIn(String connectionId, long total, byte[] data) {
  }

  default void onEndOfData(String connectionId) {
  }

  /**
   * Code 201 is the receive timeout that MllpComponent.onTimer reports.
   */
  default void onError(String connectionId, int code, String description) {
  }

  /**
   * level is 1 for steps and 2 for details, and only levels up to the component's logLevel arrive.
   */
  default void onLog(String connectionId, int level, String message) {
  }

  /** In version 2, before the answer to a message: leave commit[0] true to ACK, clear it to NAK. */
  default void onReadyToCommit(String connectionId, boolean[] commit) {
  }

  default void onStartOfData(String connectionId) {
  }
}
