package CyvoVel;

import static org.junit.jupiter.api.Assertions.*;

import java.security.MessageDigest;
import java.util.HexFormat;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;

/** Known-answer vectors for the ciphers, checked against the JDK where it has the same function. */
class CipherKnownAnswerTest {

  static byte[] hex(String s) {
    return HexFormat.of().parseHex(s);
  }

  static byte[] seq(int n) {
    byte[] b = new byte[n];
    for (int i = 0; i < n; i++) b[i] = (byte) i;
    return b;
  }

  /** Whole blocks through transformBlock, the rest through transformFinalBlock. */
  static byte[] run(CipherTransform t, byte[] in, int blockSize) throws Exception {
    // whole is the largest multiple of blockSize that fits. For example, 37 bytes with 16-byte
    // blocks gives 32 whole bytes and 5 for the final call.
    int whole = in.length - in.length % blockSize;
    byte[] out = new byte[whole];
    // transformBlock must report that it consumed every whole-block byte it was given.
    assertEquals(whole, t.transformBlock(in, 0, whole, out, 0));
    byte[] last = t.transformFinalBlock(in, whole, in.length - whole);
    byte[] all = java.util.Arrays.copyOf(out, whole + last.length);
    System.arraycopy(last, 0, all, whole, last.length);
    return all;
  }

  static byte[] jdk(String transformation, byte[] key, java.security.spec.AlgorithmParameterSpec p, byte[] aad,
          byte[] in) throws Exception {
    Cipher c = Cipher.getInstance(transformation);
    // The JDK reference always builds an AES key, so it is only usable for the AES checks.
    c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), p);
    if (aad != null) c.updateAAD(aad);
    return c.doFinal(in);
  }

  @Test
  void aesCipherEngineFips197AndSp80038aCbc() throws Exception {
    AesCipherEngine aes = new AesCipherEngine();
    byte[] pt = hex("00112233445566778899aabbccddeeff");
    byte[] zeroIv = new byte[16];
    String[] fips197 = {"69c4e0d86a7b0430d8cdb78070b4c55a", "dda97ca4864cdfe06eaf70a0ec0d7191",
        "8ea2b7ca516745bfeafc49904b496089"};
    for (int i = 0; i < 3; i++) {
      // The keys are bytes 0..15, 0..23 and 0..31, one each for AES-128, AES-192 and AES-256.
      byte[] key = seq(16 + 8 * i);
      // one block of CBC under a zero IV is the bare block function
      assertArrayEquals(hex(fips197[i]), run(aes.createEncryptor(key, zeroIv), pt, 16));
      assertArrayEquals(pt, run(aes.createDecryptor(key, zeroIv), hex(fips197[i]), 16));
    }
    byte[] iv = seq(16);
    byte[] msg = hex("6bc1bee22e409f96e93d7e117393172aae2d8a571e03ac9c9eb76fac45af8e51");
    byte[] k128 = hex("2b7e151628aed2a6abf7158809cf4f3c");
    byte[] k256 = hex("603deb1015ca71be2b73aef0857d77811f352c073b6108d72d9810a30914dff4");
    assertArrayEquals(hex("7649abac8119b246cee98e9b12e9197d5086cb9b507219ee95db113a917678b2"),
        run(aes.createEncryptor(k128, iv), msg, 16));
    byte[] ct = run(aes.createEncryptor(k256, iv), msg, 16);
    assertArrayEquals(hex("f58c4c04d6e5f1ba779eabfb5f7bfbd69cfc4e967edb808d679f777bc6702c7d"), ct);
    // This cross-checks against the JDK with padding off, which matches run() on whole blocks.
    assertArrayEquals(jdk("AES/CBC/NoPadding", k256, new IvParameterSpec(iv), null, msg), ct);
    assertArrayEquals(msg, run(aes.createDecryptor(k256, iv), ct, 16));

    // 20 bytes is not an AES key length, so both the direct key set and the encryptor factory must
    // refuse it.
    assertThrows(CryptoException.class, () -> aes.setKey(new byte[20]));
    assertThrows(CryptoException.class, () -> aes.createEncryptor(new byte[20], iv));
  }

  static final byte[] GCM_KEY = hex("feffe9928665731c6d6a8f9467308308feffe9928665731c6d6a8f9467308308");
  static final byte[] GCM_AAD = hex("feedfacedeadbeeffeedfacedeadbeefabaddad2");
  static final byte[] GCM_PT = hex("d9313225f88406e5a55909c5aff5269a86a7a9531534f7da2e4c303d8a318a72"
      + "1c3c0c95956809532fcf0e2449a6b525b16aedf5aa0de657ba637b39");

  @Test
  void aesCipherModeGcmTestCases() throws Exception {
    AesCipherMode gcm = new AesCipherMode();
    AeadTransform tc14 = gcm.createEncryptor(new byte[32], new byte[12], null);
    assertArrayEquals(hex("cea7403d4d606b6e074ec5d3baf39d18"), run(tc14, new byte[16], 16));
    assertArrayEquals(hex("d0d1c8a799996bf0265b98b5d48ab919"), tc14.getTag());

    String[][] cases = {  // TC16 (96-bit IV) and TC17 (64-bit IV): IV, start of ciphertext, tag
        {"cafebabefacedbaddecaf888", "522dc1f099567d07f47f37a32a84427d", "76fc6ece0f4e1768cddf8853bb2d551b"},
        {"cafebabefacedbad", "c3762df1ca787d32ae47c13bf19844cb", "3a337dbf46a792c45e454913fe2ea8f2"}};
    for (String[] tc : cases) {
      byte[] iv = hex(tc[0]);
      AeadTransform enc = gcm.createEncryptor(GCM_KEY, iv, GCM_AAD);
      byte[] ct = run(enc, GCM_PT, 16);
      assertArrayEquals(hex(tc[1]), java.util.Arrays.copyOf(ct, 16));
      assertArrayEquals(hex(tc[2]), enc.getTag());
      // The JDK appends the 16-byte tag to the GCM ciphertext, so compare ciphertext followed by
      // tag.
      byte[] both = java.util.Arrays.copyOf(ct, ct.length + 16);
      System.arraycopy(enc.getTag(), 0, both, ct.length, 16);
      assertArrayEquals(jdk("AES/GCM/NoPadding", GCM_KEY, new GCMParameterSpec(128, iv), GCM_AAD, GCM_PT), both);

      assertArrayEquals(GCM_PT, run(gcm.createDecryptor(GCM_KEY, iv, GCM_AAD, enc.getTag()), ct, 16));
      byte[] wrong = enc.getTag();
      // Flipping one bit of the tag must make decryption throw instead of returning plaintext.
      wrong[15] ^= 1;
      assertThrows(CryptoException.class, () -> run(gcm.createDecryptor(GCM_KEY, iv, GCM_AAD, wrong), ct, 16));

      // a reused encryptor keeps its AAD
      ((AesCipherMode.EncryptingCipher) enc).reset(GCM_KEY, iv, 16);
      assertArrayEquals(ct, run(enc, GCM_PT, 16));
      assertArrayEquals(hex(tc[2]), enc.getTag());
    }
    assertThrows(CryptoException.class, () -> gcm.setKey(new byte[16]));
  }

  @Test
  void ideaCipherVectors() throws Exception {
    IdeaCipher idea = new IdeaCipher();
    String[][] vectors = {
        {"00010002000300040005000600070008", "0000000100020003", "11fbed2b01986de5"},
        {"2bd6459f82c5b300952c49104881ff48", "ea024714ad5c4d84", "c8fb51d3516627a8"},
        {"000102030405060708090a0b0c0d0e0f", "0011223344556677", "f526ab9a62c0d258"},
        {"ffffffffffffffffffffffffffffffff", "ffffffffffffffff", "cd1ab2c1211041fb"},
        {"00000000000000000000000000000000", "0000000000000000", "0001000100000000"}};
    for (String[] v : vectors) {
      // Each vector is exactly one 8-byte block. Under a zero IV, CBC then reduces to the bare
      // IDEA block function, in both directions.
      assertArrayEquals(hex(v[2]), run(idea.createEncryptor(hex(v[0]), new byte[8]), hex(v[1]), 8));
      assertArrayEquals(hex(v[1]), run(idea.createDecryptor(hex(v[0]), new byte[8]), hex(v[2]), 8));
    }
  }

  @Test
  void cipherSpecIdeaCbc() throws Exception {
    CipherSpec spec = new CipherSpec();
    byte[] key = seq(16);
    byte[] iv = hex("0102030405060708");
    // 32 bytes is four 8-byte IDEA blocks, so transformFinalBlock receives nothing.
    byte[] pt = "IDEA in CBC mode, 32 bytes long!".getBytes("US-ASCII");
    byte[] ct = hex("e066c56abdad37050870deba7e794ce8d1d5633021053acfe3fd9cda045c7ee7");
    assertArrayEquals(ct, run(spec.createEncryptor(key, iv), pt, 8));
    assertArrayEquals(pt, run(spec.createDecryptor(key, iv), ct, 8));
    // IDEA keys are 16 bytes, so a 24-byte key must be refused.
    assertThrows(CryptoException.class, () -> spec.setKey(new byte[24]));
  }

  static byte[] xts(byte[] key, long sector, byte[] in, boolean encrypt) throws Exception {
    TweakedBlockCipher c = new TweakedBlockCipher(key, encrypt);
    c.setCounter(sector);
    return c.doFinal(in, 0, in.length);
  }

  @Test
  void tweakedBlockCipherXtsVectors() throws Exception {
    String[][] vectors = {  // IEEE 1619 vectors 1 and 2, and a 17-byte one with ciphertext stealing
        {"00".repeat(32), "0", "00".repeat(32), "917cf69ebd68b2ec9b9fe9a3eadda692cd43d2f59598ed858c02c2652fbf922e"},
        {"11".repeat(16) + "22".repeat(16), "3333333333", "44".repeat(32),
            "c454185e6a16936e39334038acef838bfb186fff7480adc4289382ecd6d394f0"},
        {"fffefdfcfbfaf9f8f7f6f5f4f3f2f1f0bfbebdbcbbbab9b8b7b6b5b4b3b2b1b0", "9a78563412",
            "000102030405060708090a0b0c0d0e0f10", "641610679dcbf92e505c41333fb06c2a95"}};
    for (String[] v : vectors) {
      // Sector numbers are written in hex, so "3333333333" is 0x3333333333.
      long sector = Long.parseLong(v[1], 16);
      assertArrayEquals(hex(v[3]), xts(hex(v[0]), sector, hex(v[2]), true));
      assertArrayEquals(hex(v[2]), xts(hex(v[0]), sector, hex(v[3]), false));
    }
    byte[] key = seq(32);
    byte[] pt = new byte[1024];
    for (int i = 0; i < pt.length; i++) pt[i] = (byte) (i * 7);
    TweakedBlockCipher one = new TweakedBlockCipher(key, true);
    one.setCounter(5);
    byte[] ct = new byte[1024];
    // One call over 1024 bytes starting at counter 5 covers sectors 5 and 6, 512 bytes each. The
    // split run below relies on this.
    assertEquals(1024, one.processBlocks(pt, 0, 1024, ct, 0));
    // Hashing keeps the expected ciphertext short. Any change in any of the 1024 bytes changes the
    // digest.
    assertArrayEquals(hex("4f797a6529de03dd4a82fd50143c2c2f72409427baacc38eb8891037625862e5"),
        MessageDigest.getInstance("SHA-256").digest(ct));
    // sector by sector, out of order, naming each sector
    TweakedBlockCipher each = new TweakedBlockCipher(key, true);
    byte[] ct2 = new byte[1024];
    each.setCounter(6);
    each.processBlocks(pt, 512, 512, ct2, 512);
    each.setCounter(5);
    each.processBlocks(pt, 0, 512, ct2, 0);
    assertArrayEquals(ct, ct2);
    assertArrayEquals(pt, xts(key, 5, ct, false));
    // A 40-byte key is refused.
    assertThrows(CryptoException.class, () -> new TweakedBlockCipher(new byte[40], true));
  }

  @Test
  void cipherSuiteBaseNamesAes() {
    CipherSuiteBase suite = new CipherSuiteBase(null, null);
    // The cipher is named by the buffer's text. The check is case-insensitive, since "aes256gcm"
    // and "AES192" both count as AES.
    suite.buffer.setText("aes256gcm");
    assertTrue(suite.isAesCipher() && suite.isAesGcmCipher());
    suite.buffer.setText("AES192");
    assertTrue(suite.isAesCipher());
    assertFalse(suite.isAesGcmCipher());
    suite.buffer.setText("3DES");
    assertFalse(suite.isAesCipher());
  }
}
