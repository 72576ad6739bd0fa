package CyvoVel;

/**
 * A DER OCTET STRING.
 */
class OctetStringCodec extends CodecBase {

  OctetStringCodec() {
    // 0x04 is the universal DER tag of OCTET STRING.
    tag = 0x04;
  }
}
