package CyvoVel;

/**
 * A growable array of bytes with an encoding for its text forms.
 */
public class ByteBuffer {

  // ---- SSH transport (issue 20) ----

  private byte[] bytes = new byte[64];
  private int count = 0;

  /** Appends length bytes of data from offset. */
  public void write(byte[] data, int offset, int length) {
    if (count + length > bytes.length) {
      bytes = java.util.Arrays.copyOf(bytes, Math.max(bytes.length * 2, count + length));
    }
    System.arraycopy(data, offset, bytes, count, length);
    count += length;
  }

  public void append(byte[] data) {
    write(data, 0, data.length);
  }

  /** Appends the bytes from start up to, not including, end. */
  public void appendRange(byte[] data, int start, int end) {
    write(data, start, end - start);
  }

  public void clear() {
    count = 0;
  }

  public int size() {
    return count;
  }

  public byte[] toByteArray() {
    return java.util.Arrays.copyOf(bytes, count);
  }
}
