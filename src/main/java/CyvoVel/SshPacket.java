package CyvoVel;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * An SSH wire buffer (RFC 4251 data types): bytes, booleans, uint32, uint64, strings and mpints
 * written at the end and read from a position. Outgoing packets made by SshCodec.createPacket keep
 * the 5-byte length and padding header in front of the type byte; packets built with new
 * SshPacket() start empty; received packets wrap their payload, which starts at the type byte.
 * Strings without a charset are ISO-8859-1, one byte per char.
 */
public class SshPacket {

  private byte[] buffer;
  private int length;
  /**
   * Reads start at 0 in every form, and writes always append at length.
   */
  private int position = 0;

  public SshPacket() {
    // The buffer starts at 256 bytes; ensure grows it as writes need.
    buffer = new byte[256];
  }

  public SshPacket(byte[] data) {
    buffer = data;
    // A received array is wrapped, not copied, and all of it is readable.
    length = data.length;
  }

  /** Bytes written so far, or the size of a received payload. */
  public int getLength() {
    return length;
  }

  public int getPosition() {
    return position;
  }

  public void setPosition(int position) {
    this.position = position;
  }

  public int getRemaining() {
    return length - position;
  }

  public void skip(int count) {
    // There is no check here, but a later read past length still fails in need().
    position += count;
  }

  /** The backing array cut to getLength() bytes. */
  public byte[] getBuffer() {
    // The trimmed array becomes the packet's own buffer, so the caller gets that array, not a
    // copy. A later write grows it again.
    if (buffer.length != length) {
      buffer = Arrays.copyOf(buffer, length);
    }
    return buffer;
  }

  /** The byte at an absolute index. */
  public byte getByte(int index) {
    // This ignores position and is bounded only by the array, not by length.
    return buffer[index];
  }

  public byte[] getBytes(int offset, int count) {
    return Arrays.copyOfRange(buffer, offset, offset + count);
  }

  public void copyTo(int offset, int count, byte[] target, int targetOffset) {
    System.arraycopy(buffer, offset, target, targetOffset, count);
  }

  /** All bytes, from index 0. */
  public byte[] toByteArray() {
    return toByteArrayFrom(0);
  }

  public byte[] toByteArrayFrom(int offset) {
    return Arrays.copyOfRange(buffer, offset, length);
  }

  private void need(int count) {
    // Reads are checked against length, not against the array size, so spare capacity after the
    // written bytes is never read.
    if (position + count > length) {
      throw new TransportException(1015, "SSH packet too short: " + count + " bytes needed at " + position + " of " + length + ".");
    }
  }

  public byte readByte() {
    need(1);
    return buffer[position++];
  }

  public boolean readBoolean() {
    return readByte() != 0;
  }

  public int readInt() {
    // A uint32 above Integer.MAX_VALUE comes back negative after the cast.
    return (int) readNumber(4);
  }

  /** An unsigned big-endian number of count bytes: readNumber(4) reads a uint32 as a long. */
  public long readNumber(int count) {
    need(count);
    long value = 0;
    for (int i = 0; i < count; i++) {
      // The value is big-endian: bytes 00 00 01 02 give 258. With a count above 8, the high bytes
      // shift out.
      value = value << 8 | (buffer[position++] & 0xff);
    }
    return value;
  }

  /** A string or mpint: uint32 length, then the bytes. */
  public byte[] readBlob() {
    int count = readInt();
    // A length of 2^31 or more reads as negative here. It is refused before need() or the copy
    // sees it.
    if (count < 0) {
      throw new TransportException(1015, "SSH packet holds an invalid string length " + count + ".");
    }
    need(count);
    byte[] value = getBytes(position, count);
    position += count;
    return value;
  }

  public String readString() {
    // ISO-8859-1 maps each byte to the char of the same value, so readString and writeString
    // round-trip any bytes.
    return new String(readBlob(), StandardCharsets.ISO_8859_1);
  }

  public String readEncodedString(String charset) {
    return new String(readBlob(), Charset.forName(charset));
  }

  private void ensure(int count) {
    if (length + count > buffer.length) {
      // Doubling keeps appends cheap. The max covers a single write larger than the doubled size.
      buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, length + count));
    }
  }

  public void writeByte(byte value) {
    ensure(1);
    buffer[length++] = value;
  }

  public void writeBoolean(boolean value) {
    writeByte((byte) (value ? 1 : 0));
  }

  public void writeInt(int value) {
    writeRaw(StringUtil.intToBytes(value));
  }

  public void writeRaw(byte[] data) {
    writeRawRange(data, 0, data.length);
  }

  public void writeRawRange(byte[] data, int offset, int count) {
    ensure(count);
    System.arraycopy(data, offset, buffer, length, count);
    length += count;
  }

  public void writeBlob(byte[] data) {
    writeBlobRange(data, 0, data.length);
  }

  public void writeBlobRange(byte[] data, int offset, int count) {
    // The length prefix is a count of bytes, not of chars.
    writeInt(count);
    writeRawRange(data, offset, count);
  }

  public void writeString(String value) {
    writeBlob(value.getBytes(StandardCharsets.ISO_8859_1));
  }

  public void writeEncodedString(String value, String charset) {
    writeBlob(value.getBytes(Charset.forName(charset)));
  }

  public void writeRandom(int count) {
    writeRaw(CryptoUtil.randomBytes(count));
  }

  // ---- SFTP packets ----

  /** A copy of length bytes of data from offset, to be read from the start. */
  public SshPacket(byte[] data, int offset, int length) {
    // The data is copied, so later changes to the source array do not show here.
    this(Arrays.copyOfRange(data, offset, offset + length));
  }

  /** The big-endian 32-bit value at an absolute index. */
  public int getInt(int index) {
    return StringUtil.readInt(buffer, index);
  }

  /** Writes the low 32 bits of value big-endian at an absolute index, over what is there. */
  public void setInt(int index, long value) {
    // Neither position nor length moves, so the index must fall within bytes already written.
    StringUtil.writeNumber(value, buffer, index, 4);
  }

  public byte[] readBytes(int count) {
    need(count);
    byte[] value = getBytes(position, count);
    position += count;
    return value;
  }

  /** Reads count bytes into target at offset. */
  public void readInto(byte[] target, int offset, int count) {
    need(count);
    System.arraycopy(buffer, position, target, offset, count);
    // Like every read, this advances position by count.
    position += count;
  }

  public void writeLong(long value) {
    writeRaw(StringUtil.longToBytes(value));
  }
}
