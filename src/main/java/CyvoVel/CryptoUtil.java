package CyvoVel;

import java.security.SecureRandom;

/**
 * Static helpers of the cipher, digest and key code.
 */
public final class CryptoUtil {

  /**
   * One SecureRandom is shared by every caller in the process.
   */
  private static final SecureRandom RANDOM = new SecureRandom();

  private CryptoUtil() {
  }

  /** Returns length bytes from the system's secure random source. */
  public static byte[] randomBytes(int length) {
    // A negative length throws NegativeArraySizeException.
    byte[] bytes = new byte[length];
    RANDOM.nextBytes(bytes);
    return bytes;
  }

  /** An HMAC transform of the named algorithm ("hmacsha1", "hmacsha256", "hmacmd5", ...), without its key. */
  public static HmacTransform createHmac(String name) {
    try {
      // The first four characters are dropped without being checked and the rest is upper-cased:
      // "hmacsha256" gives "HmacSHA256". A name shorter than four characters is reported as
      // unsupported.
      return new HmacTransform(javax.crypto.Mac.getInstance("Hmac" + name.substring(4).toUpperCase()));
    } catch (java.security.GeneralSecurityException | IndexOutOfBoundsException e) {
      throw new CryptoException("Unsupported MAC: " + name, e);
    }
  }

  public static void setHmacKey(HmacTransform hmac, byte[] key) {
    try {
      // The key is labelled with the Mac's own algorithm name so that init accepts it.
      hmac.mac.init(new javax.crypto.spec.SecretKeySpec(key, hmac.mac.getAlgorithm()));
    } catch (java.security.GeneralSecurityException e) {
      throw new CryptoException("MAC key rejected: " + e.getMessage(), e);
    }
  }

  /** The hash of the transform's last final block. */
  public static byte[] getHash(HmacTransform hmac) {
    // The copy keeps callers from changing the transform's stored hash.
    return hmac.hash.clone();
  }

  // ---- SSH: hashes, MACs, ciphers, signatures and key agreement on the JDK ----

  /** Fills length bytes of data from offset with random bytes. */
  public static void fillRandom(byte[] data, int offset, int length) {
    // Throws when offset plus length runs past the end of data.
    System.arraycopy(randomBytes(length), 0, data, offset, length);
  }

  /** A digest by SSH-style name: SHA1, SHA256, SHA384, SHA512 (MD5 and JDK names also). */
  static DigestBase createHash(String name) {
    // "SHA256" becomes "SHA-256". Names that already have a hyphen, and MD5, pass unchanged
    // because the pattern needs a digit right after SHA.
    return new DigestBase(name.toUpperCase().replaceFirst("^SHA(\\d)", "SHA-$1"), null) {
    };
  }

  static int macBitLength(HmacTransform mac) {
    // getMacLength is in bytes: HmacSHA256 gives 32, so 256 bits.
    return mac.mac.getMacLength() * 8;
  }

  /**
   * The block or stream cipher of an SSH cipher name, with or without its mode suffix: aes128,
   * aes192, aes256, 3des (also -cbc), arcfour, arcfour128, arcfour256. setMode picks 1 CBC or 2 ECB
   * (counter mode runs on ECB), setPadding 1 none.
   */
  static CipherEngineBase createBlockCipher(String name) {
    // Only a "-cbc" suffix is removed. "aes128-ctr" still matches the aes prefix, but "3des-ctr"
    // throws.
    String base = name.replaceFirst("-cbc$", "");
    // All aes names give the same cipher; the length of the key passed to createEncryptor selects
    // AES-128, 192 or 256.
    if (base.startsWith("aes")) return new JdkCipher("AES", 16);
    if (base.equals("3des")) return new JdkCipher("DESede", 8);
    if (base.startsWith("arcfour")) return new JdkCipher("ARCFOUR", 8);
    throw new CryptoException("Unsupported cipher: " + name);
  }

  static void setMode(CipherEngineBase cipher, int mode) {
    cipher.cipherMode = mode;
  }

  static void setPadding(CipherEngineBase cipher, int padding) {
    cipher.paddingMode = padding;
  }

  /** The block size in bytes a transform works in; 8 for stream ciphers, as SSH frames them. */
  static int blockSizeOf(CipherTransform transform) {
    if (transform instanceof AeadCipher) return ((AeadCipher) transform).getBlockSize();
    // Any transform that is neither AeadCipher nor JdkCipher.Transform throws ClassCastException.
    return ((JdkCipher.Transform) transform).blockSize;
  }

  /** An unsigned big-endian number as mpint content: no leading zeros, a zero byte before a set top bit. */
  static byte[] toMpint(byte[] value) {
    // Read as positive, then the minimal two's complement bytes: {0x80} gives {0x00, 0x80}, and
    // {0x00, 0x01} gives {0x01}.
    return new java.math.BigInteger(1, value).toByteArray();
  }

  /**
   * Signs data with the private half of key parameters (RsaKeyParams, DsaKeyParams, DhKeyPair).
   * hash is SHA1, SHA256, SHA384 or SHA512, null for EdDSA. ECDSA and DSA give r || s of fixed width.
   */
  static byte[] sign(Object params, byte[] data, String hash) {
    try {
      java.security.Signature signature = java.security.Signature.getInstance(signatureName(params, hash));
      signature.initSign(privateKey(params));
      signature.update(data);
      return signature.sign();
    } catch (java.security.GeneralSecurityException e) {
      throw new CryptoException("Cannot sign: " + e.getMessage(), e);
    }
  }

  /** Checks a signature in the form sign gives with the public half of the key parameters. */
  static boolean verify(Object params, byte[] signatureBytes, byte[] data, String hash) {
    try {
      java.security.Signature signature = java.security.Signature.getInstance(signatureName(params, hash));
      signature.initVerify(publicKey(params));
      signature.update(data);
      return signature.verify(signatureBytes);
    } catch (java.security.SignatureException e) {
      // A malformed or mismatched signature returns false. An unknown algorithm or a bad key still
      // throws.
      return false;
    } catch (java.security.GeneralSecurityException e) {
      throw new CryptoException("Cannot verify: " + e.getMessage(), e);
    }
  }

  private static String signatureName(Object params, String hash) {
    if (params instanceof DhKeyPair && ((DhKeyPair) params).isEdwards()) {
      // Edwards curve id 3 gives Ed25519; any other Edwards id gives Ed448.
      return ((DhKeyPair) params).curve == 3 ? "Ed25519" : "Ed448";
    }
    // The P1363 forms give r || s at fixed width instead of DER. hash must be a JDK-style name
    // without a hyphen: "SHA256" gives "SHA256withECDSAinP1363Format". Any object that is neither
    // RSA nor DhKeyPair is taken as DSA.
    String algorithm = params instanceof RsaKeyParams ? "RSA" : params instanceof DhKeyPair ? "ECDSAinP1363Format"
        : "DSAinP1363Format";
    return hash + "with" + algorithm;
  }

  private static java.math.BigInteger number(byte[] value) {
    // Signum 1 reads bytes with the top bit set as a positive number.
    return new java.math.BigInteger(1, value);
  }

  private static java.security.PrivateKey privateKey(Object params) throws java.security.GeneralSecurityException {
    if (params instanceof DhKeyPair) return ((DhKeyPair) params).privateKey;
    if (params instanceof RsaKeyParams) {
      RsaKeyParams rsa = (RsaKeyParams) params;
      java.security.KeyFactory factory = java.security.KeyFactory.getInstance("RSA");
      // Without primeP only the modulus and private exponent are used. With it, every CRT field
      // must be present.
      if (rsa.primeP == null) {
        return factory.generatePrivate(new java.security.spec.RSAPrivateKeySpec(number(rsa.modulus),
            number(rsa.privateExponent)));
      }
      return factory.generatePrivate(new java.security.spec.RSAPrivateCrtKeySpec(number(rsa.modulus),
          number(rsa.publicExponent), number(rsa.privateExponent), number(rsa.primeP), number(rsa.primeQ),
          number(rsa.primeExponentP), number(rsa.primeExponentQ), number(rsa.crtCoefficient)));
    }
    // Any type other than DhKeyPair or RsaKeyParams is cast to DsaKeyParams and throws
    // ClassCastException when it is not one.
    DsaKeyParams dsa = (DsaKeyParams) params;
    return java.security.KeyFactory.getInstance("DSA").generatePrivate(
        new java.security.spec.DSAPrivateKeySpec(number(dsa.x), number(dsa.p), number(dsa.q), number(dsa.g)));
  }

  private static java.security.PublicKey publicKey(Object params) throws java.security.GeneralSecurityException {
    if (params instanceof DhKeyPair) return ((DhKeyPair) params).publicKey;
    if (params instanceof RsaKeyParams) {
      RsaKeyParams rsa = (RsaKeyParams) params;
      return java.security.KeyFactory.getInstance("RSA").generatePublic(
          new java.security.spec.RSAPublicKeySpec(number(rsa.modulus), number(rsa.publicExponent)));
    }
    DsaKeyParams dsa = (DsaKeyParams) params;
    return java.security.KeyFactory.getInstance("DSA").generatePublic(
        new java.security.spec.DSAPublicKeySpec(number(dsa.y), number(dsa.p), number(dsa.q), number(dsa.g)));
  }

  /** An elliptic-curve Diffie-Hellman agreement; the only kind is "ecdh". */
  static EcKeyAgreement createKeyAgreement(String kind) {
    // Case is ignored; any other kind throws.
    if (!kind.equalsIgnoreCase("ecdh")) throw new CryptoException("Unsupported key agreement: " + kind);
    return new EcKeyAgreement();
  }

  /** Selects the curve by DhKeyPair id: 0 P-256, 1 P-384, 2 P-521, 5 X25519. */
  static void selectCurve(EcKeyAgreement agreement, int curve) {
    agreement.curve = curve;
  }

  /** A fresh key pair on the agreement's curve; ephemeral pairs are all the SSH layer makes. */
  static Object generateKeyPair(EcKeyAgreement agreement, boolean ephemeral) {
    try {
      java.security.KeyPairGenerator generator;
      // Curve id 5 uses the X25519 generator. Other ids go to an EC generator on the JDK curve
      // name CurveNames gives.
      if (agreement.curve == 5) {
        generator = java.security.KeyPairGenerator.getInstance("X25519");
      } else {
        generator = java.security.KeyPairGenerator.getInstance("EC");
        generator.initialize(new java.security.spec.ECGenParameterSpec(CurveNames.jdkName(agreement.curve)));
      }
      java.security.KeyPair pair = generator.generateKeyPair();
      return new DhKeyPair(agreement.curve, pair.getPrivate(), pair.getPublic());
    } catch (java.security.GeneralSecurityException e) {
      throw new CryptoException("Cannot generate a key pair: " + e.getMessage(), e);
    }
  }

  /** The shared secret of our pair and the peer's public key: X for ECDH, the raw 32 bytes for X25519. */
  static byte[] deriveEcdhSecret(DhKeyPair own, DhKeyPair peer) {
    try {
      // Both pairs must be on the same curve. A mismatched peer key makes doPhase throw, which is
      // reported as a CryptoException.
      javax.crypto.KeyAgreement agreement = javax.crypto.KeyAgreement.getInstance(own.curve == 5 ? "X25519" : "ECDH");
      agreement.init(own.privateKey);
      agreement.doPhase(peer.publicKey, true);
      return agreement.generateSecret();
    } catch (java.security.GeneralSecurityException e) {
      throw new CryptoException("Key agreement failed: " + e.getMessage(), e);
    }
  }

  /** A JDK block or stream cipher as the SSH layer's symmetric algorithm object. */
  static final class JdkCipher extends CipherEngineBase {

    private final String algorithm;

    JdkCipher(String algorithm, int blockBytes) {
      this.algorithm = algorithm;
      // Stored in bits, with CBC (1) and no padding (1) as defaults. Transform divides by 8 again:
      // AES 16 bytes gives 128 bits.
      this.blockSize = blockBytes * 8;
      this.cipherMode = 1;
      this.paddingMode = 1;
    }

    public void generateKey() {
      // Keys come into createEncryptor and createDecryptor from the caller.
      throw new CryptoException("SSH keys are derived, not generated.");
    }

    public void generateIv() {
      throw new CryptoException("SSH IVs are derived, not generated.");
    }

    public CipherTransform createEncryptor(byte[] key, byte[] iv) {
      return new Transform(javax.crypto.Cipher.ENCRYPT_MODE, key, iv);
    }

    public CipherTransform createDecryptor(byte[] key, byte[] iv) {
      return new Transform(javax.crypto.Cipher.DECRYPT_MODE, key, iv);
    }

    /** A javax.crypto.Cipher run block by block, its chaining state kept from call to call. */
    final class Transform implements CipherTransform {

      /**
       * The block size back in bytes, read when the transform is made: 128 bits gives 16.
       */
      final int blockSize = JdkCipher.this.blockSize / 8;
      private final javax.crypto.Cipher cipher;

      Transform(int mode, byte[] key, byte[] iv) {
        try {
          boolean stream = algorithm.equals("ARCFOUR");
          // ARCFOUR takes no mode or padding. Any mode other than 2 means CBC, and any padding
          // other than 2 means no padding.
          String name = stream ? algorithm : algorithm + (cipherMode == 2 ? "/ECB/" : "/CBC/")
              + (paddingMode == 2 ? "PKCS5Padding" : "NoPadding");
          cipher = javax.crypto.Cipher.getInstance(name);
          javax.crypto.spec.SecretKeySpec spec = new javax.crypto.spec.SecretKeySpec(key, algorithm);
          // Stream and ECB ciphers take no IV, so iv is ignored for them.
          if (stream || cipherMode == 2) {
            cipher.init(mode, spec);
          } else {
            // CBC needs an IV one block long, or init throws.
            cipher.init(mode, spec, new javax.crypto.spec.IvParameterSpec(iv));
          }
        } catch (java.security.GeneralSecurityException e) {
          throw new CryptoException("Cannot set up " + algorithm + ": " + e.getMessage(), e);
        }
      }

      public int transformBlock(byte[] in, int off, int len, byte[] out, int outOff) throws Exception {
        // Chaining state is kept between calls. A partial block is held back, so the count
        // returned may be less than len.
        return cipher.update(in, off, len, out, outOff);
      }

      public byte[] transformFinalBlock(byte[] in, int off, int len) throws Exception {
        // After doFinal the JDK cipher returns to its state at init, so CBC restarts from the
        // original IV.
        return cipher.doFinal(in, off, len);
      }
    }
  }
}
