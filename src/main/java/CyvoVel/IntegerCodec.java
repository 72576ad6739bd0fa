package CyvoVel;

/**
 * A DER INTEGER, its value the two's complement bytes.
 */
class IntegerCodec extends CodecBase {

  IntegerCodec() {
    // 0x02 is the ASN.1 universal tag for INTEGER.
    tag = 0x02;
  }
}
