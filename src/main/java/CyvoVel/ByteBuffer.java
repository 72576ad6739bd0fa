package CyvoVel;

/**
 * A growable array of bytes with an encoding for its text forms.
 */
public class ByteBuffer {

  private byte[] textBytes = new byte[0];

  /** Replaces the content with the UTF-8 bytes of text. */
  public void setText(String text) {
    textBytes = text.getBytes(java.nio.charset.StandardCharsets.UTF_8);
  }

  /** The content as text. */
  public String content() {
    return new String(textBytes, java.nio.charset.StandardCharsets.UTF_8);
  }
}
