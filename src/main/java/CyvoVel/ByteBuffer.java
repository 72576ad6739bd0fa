package CyvoVel;

/**
 * A growable array of bytes with an encoding for its text forms.
 */
public class ByteBuffer {

  /**
   * Only the first count bytes are content; the rest is spare capacity.
   */
  private byte[] bytes = new byte[64];
  private int count;
  private java.nio.charset.Charset encoding = java.nio.charset.StandardCharsets.UTF_8;

  /** Adds data at the end. */
  public void append(byte[] data) {
    if (count + data.length > bytes.length) {
      // Growth is at least twofold, so many small appends copy in amortised linear time, and it is
      // always enough for one large append.
      bytes = java.util.Arrays.copyOf(bytes, Math.max(bytes.length * 2, count + data.length));
    }
    System.arraycopy(data, 0, bytes, count, data.length);
    count += data.length;
  }

  public void clear() {
    // Keeps the array; only the count is reset.
    count = 0;
  }

  public int length() {
    return count;
  }

  /** A copy of the content. */
  public byte[] toByteArray() {
    return java.util.Arrays.copyOf(bytes, count);
  }

  /** Replaces the content with the UTF-8 bytes of text. */
  public void setText(String text) {
    clear();
    append(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
  }

  /** The content as text. */
  public String content() {
    // Always decodes as UTF-8, unlike toString, which follows setEncoding.
    return new String(bytes, 0, count, java.nio.charset.StandardCharsets.UTF_8);
  }

  /** Appends the text in the buffer's encoding. */
  public void append(String text) {
    append(text.getBytes(encoding));
  }

  /** The bytes decoded in the buffer's encoding (UTF-8). */
  @Override
  public String toString() {
    return new String(bytes, 0, count, encoding);
  }

  /** Adds one byte at the end. */
  public void appendByte(byte b) {
    append(new byte[] {b});
  }

  /** Adds the bytes of data from index start up to (not including) index end. */
  public void append(byte[] data, int start, int end) {
    append(java.util.Arrays.copyOfRange(data, start, end));
  }

  /** Replaces the content with the first length bytes of data. */
  public void setData(byte[] data, int length) {
    clear();
    append(data, 0, length);
  }

  /** Adds the other buffer's content at the end. */
  public void append(ByteBuffer other) {
    append(other.toByteArray());
  }

  // ---- SSH transport ----

  /** Appends length bytes of data from offset. */
  public void write(byte[] data, int offset, int length) {
    append(StringUtil.subArray(data, offset, length));
  }

  /** Replaces the content with the bytes. */
  public void setData(byte[] data) {
    clear();
    append(data);
  }

  // ---- SFTP client ----

  /** The byte at the index. */
  public byte byteAt(int index) {
    return bytes[index];
  }

  // ---- WS-Security ----

  public ByteBuffer() {
  }

  public ByteBuffer(byte[] data) {
    append(data);
  }

  /** The encoding of the text forms (toString, append(String)). */
  public void setEncoding(String encoding) {
    this.encoding = java.nio.charset.Charset.forName(encoding);
  }

  /** Replaces the content with length bytes of data from offset. */
  public void setRange(byte[] data, int offset, int length) {
    clear();
    write(data, offset, length);
  }

  /** Removes length bytes from index start. */
  public void remove(int start, int length) {
    // Moves the tail left over the removed range; start plus length must not exceed length().
    System.arraycopy(bytes, start + length, bytes, start, count - start - length);
    count -= length;
  }

  public boolean startsWith(byte[] prefix) {
    // Copies the content first, so only bytes below length() are compared.
    return bytesStartWith(toByteArray(), prefix);
  }

  public static boolean bytesStartWith(byte[] data, byte[] prefix) {
    return data.length >= prefix.length
        && java.util.Arrays.equals(data, 0, prefix.length, prefix, 0, prefix.length);
  }

  // ---- AS4 payload buffers ----

  /** A copy of the bytes from index from up to (not including) index to. */
  public byte[] slice(int from, int to) {
    return java.util.Arrays.copyOfRange(bytes, from, to);
  }

  /** The array the bytes are kept in, not a copy: the content is its first length() bytes. */
  public byte[] getArray() {
    // Bytes past length() are left over from earlier content, because clear and remove do not zero
    // them.
    return bytes;
  }
}
