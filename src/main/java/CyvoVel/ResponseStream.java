package CyvoVel;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The response a request is answered with: its status code (200 until set) and its body, written
 * to a stream as UTF-8.
 */
public class ResponseStream {
  private final OutputStream out;
  /**
   * Stays 200 unless set before the response is sent.
   */
  private int statusCode = 200;

  public ResponseStream(OutputStream out) {
    this.out = out;
  }

  public int getStatusCode() {
    return statusCode;
  }

  public void setStatusCode(int statusCode) {
    this.statusCode = statusCode;
  }

  public void write(String text) throws IOException {
    out.write(text.getBytes(StandardCharsets.UTF_8));
    // Flushed on every write, so each piece reaches the client at once. Many small writes each
    // cost a flush.
    out.flush();
  }
}
