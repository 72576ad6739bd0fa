package CyvoVel;

/**
 * The sizes of a WinZip AES entry's keys: the AES key size in bits (128, 192 or 256) gives the length of
 * the AES key and of the HMAC key, and the entry's salt is half as long.
 */
class KeyParameters {

  private final int keyLength;

  KeyParameters(int keySize) {
    // Bits become bytes: 256 gives a 32-byte key, and getSaltLength then gives 16.
    this.keyLength = keySize / 8;
  }

  /** The length of the AES key, and of the HMAC key, in bytes. */
  int getKeyLength() {
    return keyLength;
  }

  int getSaltLength() {
    return keyLength / 2;
  }
}
