package CyvoVel;

import java.util.Arrays;

/**
 * One DER element: its tag, whether it is present, and its raw content. Structured elements override
 * the encoding and the decoding of their content; decode() reads the tag and length and hands the
 * content on to decodeFrom().
 */
abstract class CodecBase {

  protected int tag;
  public boolean present;
  /** The content octets of the element. */
  public byte[] value = new byte[0];
  private int end;

  /** Writes the element when it is present. */
  public void encode(DerOutputStream out) throws ComponentException {
    // An absent element writes nothing at all, not even its tag.
    if (present) encodeTo(out);
  }

  /** Writes the element: tag, length and content. */
  public void encodeTo(DerOutputStream out) throws ComponentException {
    DerOutputStream element = new DerOutputStream();
    element.writeBytes(value);
    element.writeTag(tag);
    out.writeBytes(element.toByteArray());
  }

  /**
   * Reads the element at pos. When another tag stands there, the element is absent and pos is returned;
   * otherwise the position decodeFrom reaches in its content.
   */
  public int decode(byte[] buf, int pos) throws ComponentException {
    // present is cleared first, so an absent element or a thrown error leaves it false.
    present = false;
    // When the data has run out or another tag stands here, pos comes back unchanged for the next
    // optional element.
    if (pos >= buf.length || (buf[pos] & 0xFF) != tag) return pos;
    int p = pos + 1;
    if (p >= buf.length) throw new ComponentException("Truncated DER element.");
    int length = buf[p++] & 0xFF;
    // In the long form the low 7 bits count the length octets: 0x82 0x01 0x00 is 256 bytes. More
    // than 3 octets are refused, so the length fits an int.
    if (length > 0x7F) {
      int n = length & 0x7F;
      if (n > 3 || p + n > buf.length) throw new ComponentException("Invalid DER length.");
      length = 0;
      for (int i = 0; i < n; i++) length = length << 8 | (buf[p++] & 0xFF);
    }
    if (p + length > buf.length) throw new ComponentException("Truncated DER element.");
    end = p + length;
    present = true;
    return decodeFrom(buf, p);
  }

  /** Decodes the content starting at start; by default all of it is the value. */
  protected int decodeFrom(byte[] buf, int start) {
    return decodeContent(buf, start);
  }

  /** Takes the content from pos to the end of the element as the value and returns the end. */
  protected int decodeContent(byte[] buf, int pos) {
    // pos past end means decodeFrom has read beyond this element's content.
    if (pos > end) throw new ComponentException("DER element runs past its container.");
    value = Arrays.copyOfRange(buf, pos, end);
    return end;
  }
}
