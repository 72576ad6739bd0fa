package CyvoVel;

import java.security.MessageDigest;

/**
 * AES in Galois/Counter Mode (NIST SP 800-38D) over BlockOps. Blocks are encrypted or decrypted one at
 * a time; finish takes the tail, computes the tag and, when decrypting, checks it. The tag length is in
 * bytes (1 to 16). GCM needs no payload length in advance, so the one given to init is not used.
 */
class AuthenticatedCipher {

  private final int[] schedule = new int[64];
  private int rounds;
  private long hashKeyHigh;
  private long hashKeyLow;
  private byte[] firstCounter;
  private byte[] counter;
  private long hashHigh;
  private long hashLow;
  private long aadLength;
  private long textLength;
  private int tagLength;
  private byte[] tag;
  private boolean encrypting;
  private boolean legacyMode;

  void init(byte[] key, byte[] iv, byte[] aad, byte[] tag, int tagLen, long totalPayloadLength, boolean encrypt)
          throws CryptoException {
    encrypting = encrypt;
    // reset clears the tag, so the expected tag must be stored after it.
    reset(key, iv, aad, tagLen);
    this.tag = tag == null ? null : tag.clone();
  }

  /** Kept for the callers; this GCM has a single form. */
  void setLegacyMode(boolean value) {
    legacyMode = value;
  }

  /** Starts a new message under key and IV, hashing aad (null for none). */
  void reset(byte[] key, byte[] iv, byte[] aad, int tagLen) throws CryptoException {
    if (tagLen < 1 || tagLen > 16) {
      throw new CryptoException("Invalid tag length: " + tagLen + " bytes.");
    }
    if (iv == null || iv.length == 0) {
      throw new CryptoException("GCM needs an IV.");
    }
    tagLength = tagLen;
    // Every block encryption below uses the round count returned here.
    rounds = BlockOps.expandKey(key, 0, key.length, schedule, new int[64]);
    // H is the encryption of the all-zero block; it keys the hash.
    byte[] h = new byte[16];
    BlockOps.encryptBlock(h, schedule, rounds);
    hashKeyHigh = toLong(h, 0);
    hashKeyLow = toLong(h, 8);
    hashHigh = 0;
    hashLow = 0;
    // A 12-byte IV gives J0 = IV || 0x00000001. Any other length is hashed with its bit length,
    // e.g. 16 bytes gives 128.
    if (iv.length == 12) {
      firstCounter = new byte[16];
      System.arraycopy(iv, 0, firstCounter, 0, 12);
      firstCounter[15] = 1;
    } else {
      hashPadded(iv, 0, iv.length);
      hashBlock(0, (long) iv.length * 8);
      firstCounter = new byte[16];
      fromLong(hashHigh, firstCounter, 0);
      fromLong(hashLow, firstCounter, 8);
      // The hash restarts at zero so the AAD is hashed on its own.
      hashHigh = 0;
      hashLow = 0;
    }
    // J0 is kept for the tag; crypt increments the counter before use, so the first block uses J0
    // + 1.
    counter = firstCounter.clone();
    aadLength = aad == null ? 0 : aad.length;
    if (aad != null) hashPadded(aad, 0, aad.length);
    textLength = 0;
    tag = null;
  }

  byte[] encryptBlock(byte[] in) {
    byte[] out = crypt(in, 0, 16);
    hashPadded(out, 0, 16);
    return out;
  }

  byte[] decryptBlock(byte[] in) {
    // GHASH covers ciphertext: here that is the input, hashed before it is deciphered.
    hashPadded(in, 0, 16);
    return crypt(in, 0, 16);
  }

  /** Ciphers the rest of the message, then produces the tag or checks it against the one given. */
  byte[] finish(byte[] in, int off, int len) throws CryptoException {
    byte[] out = new byte[len];
    for (int done = 0; done < len; done += 16) {
      int n = Math.min(16, len - done);
      if (!encrypting) hashPadded(in, off + done, n);
      System.arraycopy(crypt(in, off + done, n), 0, out, done, n);
      if (encrypting) hashPadded(out, done, n);
    }
    // The length block is in bits: 20 bytes of AAD and 50 of text give 160 and 400.
    hashBlock(aadLength * 8, textLength * 8);
    byte[] full = firstCounter.clone();
    BlockOps.encryptBlock(full, schedule, rounds);
    for (int i = 0; i < 8; i++) {
      full[i] ^= (byte) (hashHigh >>> (56 - 8 * i));
      full[8 + i] ^= (byte) (hashLow >>> (56 - 8 * i));
    }
    // A short tag is the leading tagLength bytes of the full one.
    byte[] computed = java.util.Arrays.copyOf(full, tagLength);
    if (encrypting) {
      tag = computed;
    } else if (tag == null || !MessageDigest.isEqual(tag, computed)) {
      throw new CryptoException("The authentication tag does not match.");
    }
    return out;
  }

  byte[] getTag() {
    return tag == null ? null : tag.clone();
  }

  void setTag(byte[] value) {
    tag = value == null ? null : value.clone();
  }

  /** XORs len bytes of in with the key stream of the next counter block. */
  private byte[] crypt(byte[] in, int off, int len) {
    // Only the last four bytes count, wrapping modulo 2^32 without carrying into byte 11.
    for (int i = 15; i >= 12; i--) {
      if (++counter[i] != 0) break;
    }
    byte[] stream = counter.clone();
    BlockOps.encryptBlock(stream, schedule, rounds);
    byte[] out = new byte[len];
    for (int i = 0; i < len; i++) out[i] = (byte) (in[off + i] ^ stream[i]);
    // textLength feeds the length block, so every ciphered byte is counted once.
    textLength += len;
    return out;
  }

  /** Hashes len bytes, zero-padded to whole blocks. */
  private void hashPadded(byte[] data, int off, int len) {
    for (int done = 0; done < len; done += 16) {
      byte[] b = new byte[16];
      // The fresh array zero-pads a short final block.
      System.arraycopy(data, off + done, b, 0, Math.min(16, len - done));
      hashBlock(toLong(b, 0), toLong(b, 8));
    }
  }

  /** X = (X ^ block) * H in GF(2^128), bit 0 being the high bit of the first byte. */
  private void hashBlock(long high, long low) {
    long x0 = hashHigh ^ high;
    long x1 = hashLow ^ low;
    long z0 = 0;
    long z1 = 0;
    long v0 = hashKeyHigh;
    long v1 = hashKeyLow;
    for (int i = 0; i < 128; i++) {
      long bit = i < 64 ? x0 >>> (63 - i) : x1 >>> (127 - i);
      if ((bit & 1) != 0) {
        z0 ^= v0;
        z1 ^= v1;
      }
      boolean carry = (v1 & 1) != 0;
      v1 = v1 >>> 1 | v0 << 63;
      v0 >>>= 1;
      // Shifting right multiplies by x; a bit shifted out is folded back with R = 0xE1 followed by
      // 120 zero bits.
      if (carry) v0 ^= 0xE100000000000000L;
    }
    hashHigh = z0;
    hashLow = z1;
  }

  private static long toLong(byte[] b, int off) {
    long v = 0;
    for (int i = 0; i < 8; i++) v = v << 8 | (b[off + i] & 0xFF);
    return v;
  }

  private static void fromLong(long v, byte[] b, int off) {
    for (int i = 0; i < 8; i++) b[off + i] = (byte) (v >>> (56 - 8 * i));
  }
}
