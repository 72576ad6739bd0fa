/*
 * Codec for a tagged sequence of an integer, an octet string and a bit string; encoding fills a
 * scratch stream before passing its bytes on, and decoding reads the fields in the same order.
 */
package CyvoVel;

class SequenceCodec extends CodecBase
{
  IntegerCodec versionField = new IntegerCodec();
  OctetStringCodec serialField = new OctetStringCodec();
  BitStringCodec algorithmField = new BitStringCodec();
  
  public SequenceCodec()
  {
    tag = 0x30;
  }
  
  @Override
  public void encodeTo(DerOutputStream dos) throws ComponentException
  {
    DerOutputStream out = new DerOutputStream();
    versionField.encode(out);
    serialField.encode(out);
  
    algorithmField.encode(out);
    out.writeTag(tag);
    dos.writeBytes(out.toByteArray()); 
  }
  
  @Override
  protected int decodeFrom(byte[] buf, int start)
  {
    int pos = versionField.decode(buf, start);
    // Decoding stops at the first absent field and returns the position reached at that point.
    if (!versionField.present) return pos;

    pos = serialField.decode(buf, pos);
    if (!serialField.present) return pos;
    
    pos = algorithmField.decode(buf, pos);
    if(!algorithmField.present) return pos;
    
    return decodeContent(buf, pos);
  }
}
