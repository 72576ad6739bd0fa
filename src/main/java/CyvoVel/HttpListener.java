package CyvoVel;

/**
 * Hears what an HttpTransport receives: the status, each header (setHeader) and the body in
 * chunks (onChunk, phase 1).
 */
public interface HttpListener {
  void onStatus(int code, String message);

  void onHeader(String headers, int lineNumber, String line);

  void onWarning(int warningCode, String message);

  void onCode(int code);

  void onNotice(int code, String message);

  void setHeader(String header, String value);

  void onProgress(int phase, String title, String message);

  void onFlags(String flagName, boolean[] flags);

  void onAuth(String type, String method, String server, String realm, String user, boolean retry);

  void onPhase(int endPhase);

  /**
   * data holds one chunk's bytes; the body arrives as a series of calls with phase 1.
   */
  void onChunk(int phase, long seqno, int range, byte[] data);
}
