package CyvoVel;

/**
 * Key, IV and MAC-key lengths in bytes of the SSH cipher and MAC names.
 */
class CipherInfo {

  static int ivLength(String cipher) {
    if (cipher.endsWith("-gcm@openssh.com")) return 12;
    if (cipher.startsWith("aes")) return 16;
    if (cipher.startsWith("3des")) return 8;
    return 0; // arcfour, chacha20-poly1305, none
  }

  static int keyLength(String cipher) {
    if (cipher.startsWith("chacha20-poly1305")) return 64; // payload key, then length key
    if (cipher.startsWith("aes128") || cipher.equals("arcfour128") || cipher.equals("arcfour")) return 16;
    if (cipher.startsWith("aes192") || cipher.startsWith("3des")) return 24;
    if (cipher.startsWith("aes256") || cipher.equals("arcfour256")) return 32;
    // An unknown cipher name gives 0.
    return 0;
  }

  /** The hash length of the HMAC; bugCompatible gives the 16-byte keys of old peers. */
  static int macKeyLength(String mac, boolean bugCompatible) {
    int length = mac.startsWith("hmac-sha2-512") ? 64 : mac.startsWith("hmac-sha2-256") ? 32
        : mac.startsWith("hmac-sha1") ? 20 : mac.startsWith("hmac-md5") ? 16 : 0;
    // Only longer keys are cut: with bugCompatible, hmac-sha1 gives 16 instead of 20, and hmac-md5
    // stays 16.
    return bugCompatible && length > 16 ? 16 : length;
  }
}
