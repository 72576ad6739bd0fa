package CyvoVel;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HexFormat;
import org.junit.jupiter.api.Test;

/** DER layouts checked against the JDK's encoding of EC keys and against hand-built bytes. */
class DerEncodingTest {

  /**
   * This left-pads or trims to exactly len bytes. toByteArray adds a leading zero sign byte when
   * the top bit is set: a 32-byte coordinate then gives 33 bytes, and only the last 32 are kept.
   */
  static byte[] fixed(BigInteger v, int len) {
    byte[] b = v.toByteArray();
    byte[] out = new byte[len];
    int n = Math.min(b.length, len);
    System.arraycopy(b, b.length - n, out, len - n, n);
    return out;
  }

  @Test
  void ecPublicKeyInfoMatchesTheJdk() throws Exception {
    // The coordinate lengths are 32 bytes for P-256 and 66 for P-521, since 521 bits round up to
    // 66 bytes.
    String[][] curves = {{"secp256r1", "1.2.840.10045.3.1.7", "32"}, {"secp521r1", "1.3.132.0.35", "66"}};
    for (String[] c : curves) {
      KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
      gen.initialize(new ECGenParameterSpec(c[0]));
      ECPublicKey key = (ECPublicKey) gen.generateKeyPair().getPublic();
      int n = Integer.parseInt(c[2]);
      byte[] point = new byte[1 + 2 * n];
      // A leading 0x04 marks an uncompressed point, with X followed by Y, each n bytes.
      point[0] = 4;
      System.arraycopy(fixed(key.getW().getAffineX(), n), 0, point, 1, n);
      System.arraycopy(fixed(key.getW().getAffineY(), n), 0, point, 1 + n, n);

      EcPublicKeyInfo info = new EcPublicKeyInfo();
      info.curveOid = c[1];
      info.publicKeyBytes = point;
      DerOutputStream out = new DerOutputStream();
      info.encode(out);
      byte[] der = out.toByteArray();
      // The encoding must equal the JDK's SubjectPublicKeyInfo byte for byte, and the JDK must
      // also parse it back to the same key.
      assertArrayEquals(key.getEncoded(), der, c[0]);
      assertEquals(key, KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(der)));
    }
  }

  @Test
  void sequenceCodecEncodesAndStopsAtAnAbsentField() {
    SequenceCodec seq = new SequenceCodec();
    seq.versionField.value = new byte[] {1};
    seq.serialField.value = new byte[] {(byte) 0xAA, (byte) 0xBB, (byte) 0xCC};
    seq.algorithmField.value = new byte[] {0};
    seq.versionField.present = seq.serialField.present = seq.algorithmField.present = true;
    DerOutputStream out = new DerOutputStream();
    seq.encodeTo(out);
    // 0x0b is 11 content bytes: INTEGER 1 (3 bytes), OCTET STRING aabbcc (5 bytes) and BIT STRING
    // 00 (3 bytes).
    byte[] der = HexFormat.of().parseHex("300b020101" + "0403aabbcc" + "030100");
    assertArrayEquals(der, out.toByteArray());

    SequenceCodec back = new SequenceCodec();
    assertEquals(der.length, back.decode(der, 0));
    assertTrue(back.present && back.algorithmField.present);
    assertArrayEquals(seq.serialField.value, back.serialField.value);

    byte[] versionOnly = HexFormat.of().parseHex("3003020102");
    // decode returns the number of bytes consumed, here the whole 5-byte sequence. Fields absent
    // from the input come back not present.
    assertEquals(5, back.decode(versionOnly, 0));
    assertTrue(back.versionField.present);
    assertArrayEquals(new byte[] {2}, back.versionField.value);
    assertFalse(back.serialField.present);
    // Tag 4 is not a SEQUENCE, so nothing is consumed and the codec reports itself absent.
    assertEquals(0, back.decode(new byte[] {4, 0}, 0));
    assertFalse(back.present);
    // The header promises 11 content bytes but only 3 follow, which must throw instead of reading
    // past the end.
    assertThrows(ComponentException.class, () -> back.decode(HexFormat.of().parseHex("300b020101"), 0));
  }
}
