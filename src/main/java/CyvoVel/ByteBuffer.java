package CyvoVel;

/**
 * A growable array of bytes with an encoding for its text forms.
 */
public class ByteBuffer {

  private byte[] data = new byte[0];

  /** Replaces the content with a copy of the bytes. */
  public void setData(byte[] bytes) {
    data = bytes.clone();
  }

  public int length() {
    return data.length;
  }

  /** Adds the other buffer's content at the end. */
  public void append(ByteBuffer other) {
    byte[] joined = java.util.Arrays.copyOf(data, data.length + other.data.length);
    System.arraycopy(other.data, 0, joined, data.length, other.data.length);
    data = joined;
  }

  /** The content read as UTF-8 text. */
  public String getText() {
    return new String(data, java.nio.charset.StandardCharsets.UTF_8);
  }
}
