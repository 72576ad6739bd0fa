package CyvoVel;

import java.security.MessageDigest;
import javax.crypto.Cipher;
import javax.crypto.spec.ChaCha20ParameterSpec;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.bouncycastle.crypto.macs.Poly1305;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * The SSH authenticated ciphers, one direction, packet by packet:
 * aes128/256-gcm@openssh.com (RFC 5647: the length field is clear and authenticated, the nonce is
 * the 4-byte fixed part and an 8-byte invocation counter) and chacha20-poly1305@openssh.com
 * (PROTOCOL.chacha20poly1305: the second half of the 64-byte key encrypts the length, the first
 * half the payload from block 1, block 0 keys Poly1305 over the encrypted length and payload; the
 * nonce is the sequence number). The JDK does AES-GCM and ChaCha20; Poly1305 comes from
 * BouncyCastle. The caller's nonce array is advanced after each packet.
 * <p>
 * Decryption takes the bytes as they arrive: processPacket returns 4 once the length field is
 * read (decryptLength then gives the whole packet size, tag included), 0 while the packet is
 * incomplete, and the rest of the packet once it is whole and authentic.
 */
class AeadCipher implements CipherTransform {

  private final byte[] key;
  private final int tagBytes;
  private final boolean encrypt;
  private final boolean chacha;
  /**
   * -1 while no length field has been read for the packet being decrypted; otherwise the packet
   * length that field gave.
   */
  private int length = -1;

  /**
   * The iv is not kept; the nonce comes with each processPacket call and is advanced in place.
   */
  AeadCipher(byte[] key, byte[] iv, int tagBits, boolean encrypt, boolean chacha) {
    this.key = key.clone();
    // For example, 128 bits gives a 16-byte tag.
    this.tagBytes = tagBits / 8;
    this.encrypt = encrypt;
    this.chacha = chacha;
  }

  int getBlockSize() {
    return chacha ? 8 : 16;
  }

  /** 4 + packet length + tag: the bytes of the whole packet on the wire. */
  int decryptLength() {
    return 4 + length + tagBytes;
  }

  public int transformBlock(byte[] in, int off, int len, byte[] out, int outOff) {
    throw new CryptoException("AEAD ciphers process whole packets.");
  }

  public byte[] transformFinalBlock(byte[] in, int off, int len) {
    throw new CryptoException("AEAD ciphers process whole packets.");
  }

  int processPacket(byte[] nonce, byte[] in, int off, int len, byte[] out, int outOff) throws Exception {
    if (encrypt) {
      // The input holds the length field, the payload and room for the tag; for example, len 52
      // with a 16-byte tag leaves a 32-byte body.
      int body = len - 4 - tagBytes;
      if (chacha) {
        // The length is encrypted with the key's second half (offset 32) from counter 0, and the
        // payload with the first half from block 1, because block 0 keys Poly1305.
        keystream(nonce, 32, 0, in, off, 4, out, outOff);
        keystream(nonce, 0, 1, in, off + 4, body, out, outOff + 4);
        System.arraycopy(poly1305(nonce, out, outOff, 4 + body), 0, out, outOff + 4 + body, tagBytes);
      } else {
        Cipher gcm = gcm(Cipher.ENCRYPT_MODE, nonce);
        // GCM sends the length in clear but authenticates it as additional data.
        System.arraycopy(in, off, out, outOff, 4);
        gcm.updateAAD(in, off, 4);
        gcm.doFinal(in, off + 4, body, out, outOff + 4);
      }
      advance(nonce);
      return len;
    }
    if (length < 0) {
      // With fewer than 4 bytes nothing is consumed; the caller waits for more.
      if (len < 4) return 0;
      byte[] clear = new byte[4];
      if (chacha) {
        keystream(nonce, 32, 0, in, off, 4, clear, 0);
      } else {
        System.arraycopy(in, off, clear, 0, 4);
      }
      // length stays set until the packet completes, so the next call takes the body.
      length = StringUtil.readInt(clear, 0);
      return 4;
    }
    // off is the first byte after the length field
    if (len < length + tagBytes) return 0;
    // The length field lies just before off; the MAC and the length decryption both start there.
    int start = off - 4;
    if (chacha) {
      // The tag is checked before anything is decrypted, so a packet that fails leaves out
      // unwritten.
      byte[] tag = poly1305(nonce, in, start, 4 + length);
      if (!MessageDigest.isEqual(tag, StringUtil.subArray(in, off + length, tagBytes))) {
        throw new CryptoException("Message authentication failed.");
      }
      // The decrypted length goes to the 4 bytes before outOff, so out must have room there.
      keystream(nonce, 32, 0, in, start, 4, out, outOff - 4);
      keystream(nonce, 0, 1, in, off, length, out, outOff);
    } else {
      Cipher gcm = gcm(Cipher.DECRYPT_MODE, nonce);
      gcm.updateAAD(in, start, 4);
      // doFinal throws AEADBadTagException when the tag does not match, and nothing is copied
      // then.
      byte[] clear = gcm.doFinal(in, off, length + tagBytes);
      System.arraycopy(clear, 0, out, outOff, length);
    }
    advance(nonce);
    // Reset so that the next call reads a new length field.
    length = -1;
    return len;
  }

  private Cipher gcm(int mode, byte[] nonce) throws Exception {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(tagBytes * 8, nonce));
    return cipher;
  }

  /**
   * XORs ChaCha20 keystream of the 32-byte key at keyOffset, from block counter on, into data. The
   * 64-bit-nonce variant equals the RFC 8439 one with the nonce 0x00000000 || sequence number.
   */
  private void keystream(byte[] nonce, int keyOffset, int counter, byte[] in, int off, int len, byte[] out,
      int outOff) throws Exception {
    byte[] iv = new byte[12];
    System.arraycopy(nonce, 0, iv, 4, 8);
    Cipher cipher = Cipher.getInstance("ChaCha20");
    // decrypt mode: the same key and nonce serve block 0 and the payload, which encrypt mode refuses
    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, keyOffset, 32, "ChaCha20"),
        new ChaCha20ParameterSpec(iv, counter));
    cipher.doFinal(in, off, len, out, outOff);
  }

  private byte[] poly1305(byte[] nonce, byte[] data, int off, int len) throws Exception {
    byte[] polyKey = new byte[32];
    // The keystream of block 0 over 32 zero bytes, from the first key half, gives the one-time
    // Poly1305 key.
    keystream(nonce, 0, 0, new byte[32], 0, 32, polyKey, 0);
    Poly1305 mac = new Poly1305();
    mac.init(new KeyParameter(polyKey));
    mac.update(data, off, len);
    byte[] tag = new byte[16];
    mac.doFinal(tag, 0);
    return tag;
  }

  /** GCM: the 8-byte invocation counter + 1; chacha20: the 8-byte sequence number + 1. */
  private static void advance(byte[] nonce) {
    // Only the last 8 bytes count, big-endian with carry: ...00FF becomes ...0100. The 4-byte GCM
    // fixed part is never touched.
    for (int i = nonce.length - 1; i >= nonce.length - 8; i--) {
      if (++nonce[i] != 0) break;
    }
  }
}
