package CyvoVel;

/**
 * A growable array of bytes with an encoding for its text forms.
 */
public class ByteBuffer {

  private byte[] bytes = new byte[64];
  private int count;

  /** Adds data at the end. */
  public void append(byte[] data) {
    if (count + data.length > bytes.length) {
      bytes = java.util.Arrays.copyOf(bytes, Math.max(bytes.length * 2, count + data.length));
    }
    System.arraycopy(data, 0, bytes, count, data.length);
    count += data.length;
  }

  public void clear() {
    count = 0;
  }

  public int length() {
    return count;
  }

  /** A copy of the content. */
  public byte[] toByteArray() {
    return java.util.Arrays.copyOf(bytes, count);
  }

  // ---- SSH transport (issue 20) ----

  /** Appends length bytes of data from offset. */
  public void write(byte[] data, int offset, int length) {
    append(StringUtil.subArray(data, offset, length));
  }

  /** Appends the bytes from start up to, not including, end. */
  public void appendRange(byte[] data, int start, int end) {
    write(data, start, end - start);
  }

  public int size() {
    return count;
  }

  private byte[] textBytes = new byte[0];

  /** Replaces the content with the UTF-8 bytes of text. */
  public void setText(String text) {
    textBytes = text.getBytes(java.nio.charset.StandardCharsets.UTF_8);
  }

  /** The content as text. */
  public String content() {
    return new String(textBytes, java.nio.charset.StandardCharsets.UTF_8);
  }

  // ---- XML writer (issue 12) ----

  private java.nio.charset.Charset encoding = java.nio.charset.StandardCharsets.UTF_8;

  /** Appends the text in the buffer's encoding. */
  public void append(String text) {
    append(text.getBytes(encoding));
  }

  /** The bytes decoded in the buffer's encoding (UTF-8). */
  @Override
  public String toString() {
    return new String(bytes, 0, count, encoding);
  }
}
