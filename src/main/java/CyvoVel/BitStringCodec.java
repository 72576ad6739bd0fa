package CyvoVel;

/**
 * A DER BIT STRING, its value the unused-bit count followed by the bits.
 */
class BitStringCodec extends CodecBase {

  BitStringCodec() {
    // 0x03 is the universal DER tag of BIT STRING.
    tag = 0x03;
  }
}
