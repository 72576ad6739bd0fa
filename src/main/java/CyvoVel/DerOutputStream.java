package CyvoVel;

import java.io.ByteArrayOutputStream;

/**
 * Writes DER (X.690) elements. After startSequence(), toByteArray() returns everything written wrapped
 * in one SEQUENCE; writeTag(tag) wraps what was written so far in an element of that tag.
 */
class DerOutputStream {

  private final ByteArrayOutputStream out = new ByteArrayOutputStream();
  private boolean sequence;

  public void startSequence() {
    sequence = true;
  }

  /** Writes bytes that are already DER encoded. */
  public void write(byte[] data) {
    out.writeBytes(data);
  }

  /** The same as write. */
  public void writeBytes(byte[] data) {
    write(data);
  }

  /** Writes an OBJECT IDENTIFIER given in dotted form, such as 1.2.840.10045.2.1. */
  public void writeOid(String oid) throws ComponentException {
    ByteArrayOutputStream content = new ByteArrayOutputStream();
    try {
      String[] arcs = oid.split("\\.");
      // Fewer than two arcs cannot form the first subidentifier.
      if (arcs.length < 2) throw new NumberFormatException(oid);
      // The first two arcs share one value, 40*a + b, so 1.2 gives 42 (0x2A).
      writeArc(content, Long.parseLong(arcs[0]) * 40 + Long.parseLong(arcs[1]));
      for (int i = 2; i < arcs.length; i++) {
        writeArc(content, Long.parseLong(arcs[i]));
      }
    } catch (RuntimeException e) {
      // A missing, non-numeric or negative arc all give this one error.
      throw new ComponentException("Invalid object identifier: " + oid);
    }
    writeElement(0x06, content.toByteArray());
  }

  /** Writes data as a BIT STRING with no unused bits, under the given tag. */
  public void writeBitString(byte[] data, int tag) {
    // The leading 0 byte is the count of unused bits.
    byte[] content = new byte[data.length + 1];
    System.arraycopy(data, 0, content, 1, data.length);
    writeElement(tag, content);
  }

  /** Wraps everything written so far in one element of the given tag. */
  public void writeTag(int tag) {
    byte[] content = out.toByteArray();
    // Reset, so the new element replaces the old content instead of following it.
    out.reset();
    writeElement(tag, content);
  }

  public byte[] toByteArray() {
    if (!sequence) return out.toByteArray();
    DerOutputStream wrapped = new DerOutputStream();
    // Wraps into a fresh stream, so this one is left unchanged and can be read again.
    wrapped.writeElement(0x30, out.toByteArray());
    return wrapped.toByteArray();
  }

  private void writeElement(int tag, byte[] content) {
    out.write(tag);
    int length = content.length;
    if (length < 0x80) {
      out.write(length);
    } else {
      // Long form: the number of bytes in the length. For 300 (0x12C, 9 bits), (9 + 7) / 8 = 2,
      // written as 0x82 0x01 0x2C.
      int n = (32 - Integer.numberOfLeadingZeros(length) + 7) / 8;
      out.write(0x80 | n);
      for (int i = n - 1; i >= 0; i--) out.write(length >>> (8 * i));
    }
    out.writeBytes(content);
  }

  private static void writeArc(ByteArrayOutputStream content, long arc) {
    if (arc < 0) throw new NumberFormatException();
    // Base 128, high group first, with the top bit set on all but the last. 840 has 10 bits, so
    // (10 + 6) / 7 = 2 groups: 0x86 0x48. Zero still gives one group, 0x00.
    int groups = Math.max(1, (64 - Long.numberOfLeadingZeros(arc) + 6) / 7);
    for (int i = groups - 1; i >= 0; i--) {
      content.write((int) (arc >>> (7 * i)) & 0x7F | (i > 0 ? 0x80 : 0));
    }
  }
}
