package CyvoVel;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import org.junit.jupiter.api.Test;

/** RFC 1321, FIPS 180-4 and FIPS 202 vectors for the digests, checked against the JDK where it has them. */
class DigestKnownAnswerTest {

  static byte[] hex(String s) {
    return HexFormat.of().parseHex(s);
  }

  static byte[] ascii(String s) {
    return s.getBytes(StandardCharsets.US_ASCII);
  }

  @Test
  void md5DigestRfc1321() throws Exception {
    String[][] suite = {
        {"", "d41d8cd98f00b204e9800998ecf8427e"}, {"a", "0cc175b9c0f1b6a831c399e269772661"},
        {"abc", "900150983cd24fb0d6963f7d28e17f72"}, {"message digest", "f96b697d7cb7938d525a2f31aaf161d0"},
        {"abcdefghijklmnopqrstuvwxyz", "c3fcd3d76192e4007dfb496cca67e13b"},
        {"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789", "d174ab98d277d9f5a5611c2c9f419d9f"},
        {"1234567890".repeat(8), "57edf4a22be3c955ac49da2e2107b67a"}};
    Md5Digest md5 = new Md5Digest();
    for (String[] v : suite) {
      // The same object is reused for every vector, so digest() must leave it ready for a fresh
      // message.
      md5.update(ascii(v[0]), 0, v[0].length());
      assertArrayEquals(hex(v[1]), md5.digest(), v[0]);
      assertArrayEquals(MessageDigest.getInstance("MD5").digest(ascii(v[0])), hex(v[1]));
    }
    // Bytes given to the constructor count as already hashed, so "abc" followed by "def" must hash
    // as "abcdef".
    Md5Digest seeded = new Md5Digest(ascii("abc"));
    seeded.update(ascii("def"), 0, 3);
    assertArrayEquals(MessageDigest.getInstance("MD5").digest(ascii("abcdef")), seeded.digest());
  }

  @Test
  void sha512Digest224Fips180() throws Exception {
    String[][] vectors = {
        {"", "6ed0dd02806fa89e25de060c19d3ac86cabb87d6a0ddd05c333b84f4"},
        {"abc", "4634270f707b6a54daae7530460842e20e37ed265ceee9a43e8924aa"},
        {"abcdefghbcdefghicdefghijdefghijkefghijklfghijklmghijklmnhijklmnoijklmnopjklmnopqklmnopqrlmnopqrs"
            + "mnopqrstnopqrstu", "23fec5bb94d60b23308192640b0c453335d664734fe40e7268674af9"}};
    Sha512Digest224 sha = new Sha512Digest224();
    for (String[] v : vectors) {  // one object for all: digest() starts over from the SHA-512/224 values
      sha.update(ascii(v[0]), 0, v[0].length());
      assertArrayEquals(hex(v[1]), sha.digest(), v[0]);
    }
    byte[] data = new byte[1000];
    for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 31);
    sha.update(data, 0, 300);
    // A clone taken after 300 bytes must carry on independently. Both copies finishing the same
    // 700 bytes must give the digest of all 1000.
    Sha512Digest224 copy = (Sha512Digest224) sha.clone();
    sha.update(data, 300, 700);
    copy.update(data, 300, 700);
    byte[] expected = MessageDigest.getInstance("SHA-512/224").digest(data);
    assertArrayEquals(expected, sha.digest());
    assertArrayEquals(expected, copy.digest());
  }

  @Test
  void sha3DigestIsShake256() throws Exception {
    // 135, 136 and 137 bytes sit one below, exactly at and one above the 136-byte rate. This
    // exercises padding at a block boundary.
    String[][] vectors = {  // SHAKE256, 512-bit output; 136 bytes is the rate
        {"", "46b9dd2b0ba88d13233b3feb743eeb243fcd52ea62b81b82b50c27646ed5762f"
            + "d75dc4ddd8c0f200cb05019d67b592f6fc821c49479ab48640292eacb3b7c4be"},
        {"abc", "483366601360a8771c6863080cc4114d8db44530f8f1e1ee4f94ea37e78b5739"
            + "d5a15bef186a5386c75744c0527e1faa9f8726e462a12a4feb06bd8801e751e4"},
        {"a".repeat(135), "55b991ece1e567b6e7c2c714444dd201cd51f4f3832d08e1d26bebc63e07a3d7"
            + "ddeed4a5aa6df7a15f89f2050566f75d9cf1a4dea4ed1f578df0985d5706d49e"},
        {"a".repeat(136), "8fcc5a08f0a1f6827c9cf64ee8d16e0443106359ca6c8efd230759256f44996a"
            + "703c7fa566b8308f7050f4c717418c5ef75f512d1ba01f4f1ff5984e1bc89efd"},
        {"a".repeat(137), "a44e1a438dad6273d540be65ee26386c59588efb09139dc086385d2db0c25782"
            + "1b522ae4b16246bcd0f4ef921a1883ccce79f29a70192e9085e9d282bc12b326"}};
    Sha3Digest shake = new Sha3Digest();
    for (String[] v : vectors) {
      shake.update(ascii(v[0]), 0, v[0].length());
      assertArrayEquals(hex(v[1]), shake.digest(), v[0]);
    }
    // 2048 bits is 256 bytes. The long output is hashed to keep the expected value short.
    shake.setOutputBits(2048);
    shake.update(ascii("abc"), 0, 3);
    byte[] longOutput = shake.digest();
    assertEquals(256, longOutput.length);
    assertArrayEquals(hex("c1c9bb89d9799bb8a2bc7f7c6543717fe8f5f310560cb673261135ba9fa4630c"),
        MessageDigest.getInstance("SHA-256").digest(longOutput));
  }

  @Test
  void seedableRandomSourceGivesFreshBytes() {
    byte[] a = new byte[32];
    byte[] b = new byte[32];
    new SeedableRandomSource().getBytes(a);
    new SeedableRandomSource(new SeedParams(new byte[8])).getBytes(b);
    // Two sources must not produce the same 32 bytes, and the output must not be all zeros.
    assertFalse(java.util.Arrays.equals(a, b));
    assertFalse(java.util.Arrays.equals(a, new byte[32]));
  }
}
