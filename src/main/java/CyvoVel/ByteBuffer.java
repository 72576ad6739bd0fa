package CyvoVel;

/**
 * A growable array of bytes with an encoding for its text forms.
 */
public class ByteBuffer {

  private byte[] data = new byte[256];
  private int length = 0;
  private java.nio.charset.Charset encoding = java.nio.charset.StandardCharsets.UTF_8;

  public void append(byte[] bytes) {
    if (length + bytes.length > data.length) {
      data = java.util.Arrays.copyOf(data, Math.max(data.length * 2, length + bytes.length));
    }
    System.arraycopy(bytes, 0, data, length, bytes.length);
    length += bytes.length;
  }

  /** Appends the text in the buffer's encoding. */
  public void append(String text) {
    append(text.getBytes(encoding));
  }

  public byte[] toByteArray() {
    return java.util.Arrays.copyOf(data, length);
  }

  /** The bytes decoded in the buffer's encoding (UTF-8). */
  @Override
  public String toString() {
    return new String(data, 0, length, encoding);
  }

  public void clear() {
    length = 0;
  }
}
