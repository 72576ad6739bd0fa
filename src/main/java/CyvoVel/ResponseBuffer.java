package CyvoVel;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Keeps what an HttpTransport receives, as its listener: the body (phase 1 chunks) and the
 * Content-Type of the answer.
 */
public class ResponseBuffer implements HttpListener {
  /**
   * The body grows with each chunk and is held in memory whole until read.
   */
  private final ByteArrayOutputStream body = new ByteArrayOutputStream();
  private String contentType;

  /** The body as UTF-8 text. */
  public String getText() {
    // Decodes as UTF-8 whatever charset the Content-Type names.
    return new String(body.toByteArray(), StandardCharsets.UTF_8);
  }

  public byte[] getBytes() {
    return body.toByteArray();
  }

  /** The Content-Type of the answer; null when it had none. */
  public String getContentType() {
    return contentType;
  }

  @Override
  public void setHeader(String header, String value) {
    // Header names are compared ignoring case, as HTTP header names are case-insensitive. A later
    // Content-Type replaces an earlier one.
    if (PlatformUtils.equalsIgnoreCase(header, "Content-Type")) {
      contentType = value;
    }
  }

  @Override
  public void onChunk(int phase, long seqno, int range, byte[] data) {
    // Only phase 1 chunks are body. Only the first range bytes of data are kept.
    if (phase == 1) {
      body.write(data, 0, range);
    }
  }

  /**
   * The remaining events carry nothing this buffer keeps.
   */
  @Override
  public void onStatus(int code, String message) {
  }

  @Override
  public void onHeader(String headers, int lineNumber, String line) {
  }

  @Override
  public void onWarning(int warningCode, String message) {
  }

  @Override
  public void onCode(int code) {
  }

  @Override
  public void onNotice(int code, String message) {
  }

  @Override
  public void onProgress(int phase, String title, String message) {
  }

  @Override
  public void onFlags(String flagName, boolean[] flags) {
  }

  @Override
  public void onAuth(String type, String method, String server, String realm, String user, boolean retry) {
  }

  @Override
  public void onPhase(int endPhase) {
  }
}
