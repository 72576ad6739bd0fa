package CyvoVel;

import java.util.Vector;

/**
 * The SSH algorithm names the transport handles, the default offer lists, and the filters that
 * keep only handled names in a configured list.
 */
class AlgorithmNames {

  static final String KEX_DH_GROUP1_SHA1 = "diffie-hellman-group1-sha1";
  static final String KEX_DH_GROUP14_SHA1 = "diffie-hellman-group14-sha1";
  static final String KEX_DH_GROUP14_SHA256 = "diffie-hellman-group14-sha256";
  static final String KEX_DH_GROUP16_SHA512 = "diffie-hellman-group16-sha512";
  static final String KEX_DH_GROUP18_SHA512 = "diffie-hellman-group18-sha512";
  static final String KEX_DH_GEX_SHA1 = "diffie-hellman-group-exchange-sha1";
  static final String KEX_DH_GEX_SHA256 = "diffie-hellman-group-exchange-sha256";

  /**
   * The lists are in order of preference: curve exchanges first, the SHA-1 groups last.
   */
  static final String[] DEFAULT_KEX_ALGORITHMS = {"curve25519-sha256", "curve25519-sha256@libssh.org",
      "ecdh-sha2-nistp256", "ecdh-sha2-nistp384", "ecdh-sha2-nistp521", KEX_DH_GEX_SHA256, KEX_DH_GROUP16_SHA512,
      KEX_DH_GROUP18_SHA512, KEX_DH_GROUP14_SHA256, KEX_DH_GROUP14_SHA1, KEX_DH_GEX_SHA1, KEX_DH_GROUP1_SHA1};
  static final String[] DEFAULT_PUBLIC_KEY_ALGORITHMS = {"ssh-ed25519", "ecdsa-sha2-nistp256", "ecdsa-sha2-nistp384",
      "ecdsa-sha2-nistp521", "rsa-sha2-256", "rsa-sha2-512", "ssh-rsa", "ssh-dss"};
  static final String[] DEFAULT_ENCRYPTION_ALGORITHMS = {"aes256-ctr", "aes192-ctr", "aes128-ctr",
      "aes256-gcm@openssh.com", "aes128-gcm@openssh.com", "chacha20-poly1305@openssh.com", "aes256-cbc", "aes192-cbc",
      "aes128-cbc", "3des-cbc"};
  static final String[] DEFAULT_MAC_ALGORITHMS = {"hmac-sha2-256-etm@openssh.com", "hmac-sha2-512-etm@openssh.com",
      "hmac-sha1-etm@openssh.com", "hmac-sha2-256", "hmac-sha2-512", "hmac-sha1", "hmac-sha1-96", "hmac-md5",
      "hmac-md5-96"};
  static final String[] DEFAULT_COMPRESSION_ALGORITHMS = {"none", "zlib@openssh.com", "zlib"};

  /**
   * The handled key exchanges are exactly the default offer list.
   */
  private static final String[] KEX = DEFAULT_KEX_ALGORITHMS;
  private static final String[] KEX_FIPS = {"ecdh-sha2-nistp256", "ecdh-sha2-nistp384", "ecdh-sha2-nistp521",
      KEX_DH_GEX_SHA256, KEX_DH_GROUP14_SHA256, KEX_DH_GROUP16_SHA512, KEX_DH_GROUP18_SHA512};
  /**
   * Names beyond the defaults, such as ssh-ed448 and the x509v3 ones, are kept when configured but
   * are not offered by default.
   */
  private static final String[] PUBLIC_KEY = {"ssh-ed25519", "ssh-ed448", "ecdsa-sha2-nistp256",
      "ecdsa-sha2-nistp384", "ecdsa-sha2-nistp521", "rsa-sha2-256", "rsa-sha2-512", "ssh-rsa", "ssh-dss",
      "x509v3-sign-rsa", "x509v3-sign-dss"};
  /**
   * The same holds here: 3des-ctr and the arcfour names are kept when configured but are not
   * offered by default.
   */
  private static final String[] ENCRYPTION = {"aes256-ctr", "aes192-ctr", "aes128-ctr", "aes256-gcm@openssh.com",
      "aes128-gcm@openssh.com", "chacha20-poly1305@openssh.com", "aes256-cbc", "aes192-cbc", "aes128-cbc",
      "3des-cbc", "3des-ctr", "arcfour256", "arcfour128", "arcfour"};
  private static final String[] MAC = DEFAULT_MAC_ALGORITHMS;
  private static final String[] COMPRESSION = DEFAULT_COMPRESSION_ALGORITHMS;

  /** Group-exchange moduli: the RFC 3526 MODP safe primes, generator 2. */
  static final int[] GEX_MODULUS_SIZES = {2048, 3072, 4096};
  /**
   * In hex, paired by index with GEX_MODULUS_SIZES; for example, 2048 bits take 512 hex digits.
   */
  static final String[] GEX_MODULI = {
      "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3BE39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA051015728E5A8AACAA68FFFFFFFFFFFFFFFF",
      "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3BE39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA051015728E5A8AAAC42DAD33170D04507A33A85521ABDF1CBA64ECFB850458DBEF0A8AEA71575D060C7DB3970F85A6E1E4C7ABF5AE8CDB0933D71E8C94E04A25619DCEE3D2261AD2EE6BF12FFA06D98A0864D87602733EC86A64521F2B18177B200CBBE117577A615D6C770988C0BAD946E208E24FA074E5AB3143DB5BFCE0FD108E4B82D120A93AD2CAFFFFFFFFFFFFFFFF",
      "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3BE39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA051015728E5A8AAAC42DAD33170D04507A33A85521ABDF1CBA64ECFB850458DBEF0A8AEA71575D060C7DB3970F85A6E1E4C7ABF5AE8CDB0933D71E8C94E04A25619DCEE3D2261AD2EE6BF12FFA06D98A0864D87602733EC86A64521F2B18177B200CBBE117577A615D6C770988C0BAD946E208E24FA074E5AB3143DB5BFCE0FD108E4B82D120A92108011A723C12A787E6D788719A10BDBA5B2699C327186AF4E23C1A946834B6150BDA2583E9CA2AD44CE8DBBBC2DB04DE8EF92E8EFC141FBECAA6287C59474E6BC05D99B2964FA090C3A2233BA186515BE7ED1F612970CEE2D7AFB81BDD762170481CD0069127D5B05AA993B4EA988D8FDDC186FFB7DC90A6C08F4DF435C934063199FFFFFFFFFFFFFFFF"};

  /**
   * Keeps the handled names in the configured order, spelled as they are known, without
   * duplicates.
   */
  static String[] filterKex(String[] names) {
    return keep(names, KEX);
  }

  /** The key exchanges of a FIPS 140 provider: NIST curves and MODP groups with SHA-2. */
  static String[] filterKexFips(String[] names) {
    return keep(names, KEX_FIPS);
  }

  static String[] filterPublicKey(String[] names) {
    return keep(names, PUBLIC_KEY);
  }

  static String[] filterEncryption(String[] names) {
    return keep(names, ENCRYPTION);
  }

  static String[] filterMac(String[] names) {
    return keep(names, MAC);
  }

  static String[] filterCompression(String[] names) {
    return keep(names, COMPRESSION);
  }

  /** The names of first that second also holds, in first's order; none in common throws 1005. */
  static String[] intersect(String[] first, String kind, String[] second) {
    // The result follows the first list's order, so the first list decides preference.
    String[] common = keep(first, second);
    if (common.length == 0) {
      // The message lists both sides in full so that the mismatch can be seen.
      throw new ComponentException(1005, "No " + kind + " algorithm in common: \"" + StringUtil.joinWith(first, ",")
          + "\" and \"" + StringUtil.joinWith(second, ",") + "\".");
    }
    return common;
  }

  static boolean isGroupExchange(String kex) {
    return KEX_DH_GEX_SHA1.equals(kex) || KEX_DH_GEX_SHA256.equals(kex);
  }

  /** Elliptic-curve key exchanges: ECDH on the NIST curves and X25519. */
  static boolean isCurveExchange(String kex) {
    // The prefix test covers both curve25519-sha256 and its @libssh.org alias.
    return kex.startsWith("ecdh-sha2-") || kex.startsWith("curve25519-sha256");
  }

  /**
   * Case is ignored, but the known list's spelling is returned, and a name given twice is kept
   * once: {"AES128-CTR", "aes128-ctr"} gives {"aes128-ctr"}. Names that are not known are dropped.
   */
  private static String[] keep(String[] names, String[] known) {
    Vector kept = new Vector();
    for (int i = 0; i < names.length; i++) {
      for (int j = 0; j < known.length; j++) {
        if (StringCompare.equalsIgnoreCase(names[i], known[j]) && !kept.contains(known[j])) {
          kept.add(known[j]);
        }
      }
    }
    return (String[]) kept.toArray(new String[0]);
  }
}
