package CyvoVel;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.EdECPrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.NamedParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * A certificate or key pair and the store it comes from. Store type 10 holds an SSH public-key
 * blob (RFC 4253 6.6: ssh-rsa, ssh-dss, ecdsa-sha2-*, ssh-ed25519, ssh-ed448). Any other type holds
 * key or certificate data, recognized by its form: PEM blocks (PKCS#8 "PRIVATE KEY", X.509 "PUBLIC
 * KEY" and "CERTIFICATE", in any number), an OpenSSH public key line ("ssh-ed25519 AAAA... comment")
 * or a DER X.509 certificate; also an XML-DSig X509Data element (its first X509Certificate) or
 * RSAKeyValue element. getPublicKeyBlob gives the SSH blob of the first two forms. A private key without its public half gets it computed. The store is
 * read when a key is first asked for after it was set.
 */
public class PublicKeyHolder {

  private int storeType = 0;
  private byte[] store = new byte[0];
  private String storePassword = "";
  private String subject = "";
  /**
   * Every setter clears this, so the next key getter reads the store again.
   */
  private boolean loaded = false;
  private PrivateKey privateKey;
  private PublicKey publicKey;
  private X509Certificate certificate;
  private byte[] sshBlob;

  public PublicKeyHolder() {
  }

  /** A certificate, DER or PEM. */
  public PublicKeyHolder(byte[] certificate) {
    // Store type 0 with subject "*": the data is recognized by its form.
    this(0, certificate, "", "*");
  }

  public PublicKeyHolder(int storeType, byte[] store, String storePassword, String subject) {
    this.storeType = storeType;
    this.store = store;
    this.storePassword = storePassword;
    this.subject = subject;
  }

  public int getStoreType() {
    return storeType;
  }

  public void setStoreType(int storeType) {
    this.storeType = storeType;
    loaded = false;
  }

  public byte[] getStore() {
    return store;
  }

  public void setStore(byte[] store) {
    this.store = store;
    loaded = false;
  }

  public String getStorePassword() {
    return storePassword;
  }

  public void setStorePassword(String storePassword) {
    this.storePassword = storePassword;
    loaded = false;
  }

  public String getSubject() {
    return subject;
  }

  public void setSubject(String subject) {
    this.subject = subject;
    loaded = false;
  }

  public PrivateKey getPrivateKey() {
    load();
    return privateKey;
  }

  public PublicKey getPublicKey() {
    load();
    return publicKey;
  }

  public boolean hasPrivateKey() {
    return getPrivateKey() != null;
  }

  /** 1 RSA, 2 DSA, 3 EC, 4 EdDSA, 0 no key. */
  public int getKeyType() {
    load();
    // The public key is preferred; a lone private key gives the type too.
    Key key = publicKey != null ? publicKey : privateKey;
    if (key == null) return 0;
    String algorithm = key.getAlgorithm();
    // Any algorithm other than RSA, DSA or EC counts as EdDSA, 4.
    return algorithm.equals("RSA") ? 1 : algorithm.equals("DSA") ? 2 : algorithm.equals("EC") ? 3 : 4;
  }

  /** True for a bare key, false for one that comes with an X.509 certificate. */
  public boolean isRawKey() {
    load();
    return certificate == null;
  }

  /** The SSH blob of a store of type 10, else the DER certificate, else null. */
  public byte[] getPublicKeyBlob() {
    load();
    if (sshBlob != null) return sshBlob;
    try {
      return certificate != null ? certificate.getEncoded() : null;
    } catch (java.security.cert.CertificateEncodingException e) {
      throw new CryptoException(e.getMessage(), e);
    }
  }

  private void load() {
    if (loaded) return;
    // Cleared first, so nothing from an earlier store survives a new read.
    privateKey = null;
    publicKey = null;
    certificate = null;
    sshBlob = null;
    try {
      // ISO-8859-1 maps each byte to one char, so binary DER can still be tested by its first
      // characters.
      String text = new String(store, StandardCharsets.ISO_8859_1).trim();
      // Type 10 is checked first: a binary SSH blob is never tested as text.
      if (storeType == 10) {
        readSshBlob(store);
      } else if (text.startsWith("-----BEGIN ")) {
        readPem(text);
      } else if (text.matches("(ssh|ecdsa-sha2)-\\S+ [A-Za-z0-9+/=]+( .*)?")) {
        // The second space-separated field is the base64 blob.
        readSshBlob(Base64.getDecoder().decode(text.split(" ")[1]));
      } else if (text.startsWith("<")) {
        // XML is decoded again, this time as UTF-8.
        readXml(new String(store, StandardCharsets.UTF_8));
      } else if (store.length > 0) {
        // Any other non-empty data is taken as a DER certificate; an empty store gives no key.
        readCertificate(store);
      }
      if (publicKey == null && privateKey != null) {
        // Only when the data held no public key of its own.
        publicKey = publicOf(privateKey);
      }
    } catch (java.security.GeneralSecurityException | IllegalArgumentException e) {
      // IllegalArgumentException comes from base64 that does not decode.
      throw new CryptoException("Cannot read the key: " + e.getMessage(), e);
    }
    // Set only after a successful read, so a failed read is tried again on the next call.
    loaded = true;
  }

  private void readPem(String text) throws java.security.GeneralSecurityException {
    int at = 0;
    while ((at = text.indexOf("-----BEGIN ", at)) >= 0) {
      // 11 is the length of "-----BEGIN ".
      int labelEnd = text.indexOf("-----", at + 11);
      String label = text.substring(at + 11, labelEnd);
      int end = text.indexOf("-----END " + label, labelEnd);
      // labelEnd + 5 skips the closing dashes of the BEGIN line.
      byte[] der = Base64.getMimeDecoder().decode(text.substring(labelEnd + 5, end));
      if (label.equals("PRIVATE KEY")) {
        privateKey = readPkcs8(der);
      } else if (label.equals("PUBLIC KEY")) {
        publicKey = (PublicKey) keyFactory(der, false);
      } else if (label.equals("CERTIFICATE")) {
        // The first certificate is kept; later ones are skipped.
        if (certificate == null) readCertificate(der);
      } else {
        throw new CryptoException("Unsupported PEM block: " + label);
      }
      // The search goes on after this block's END line.
      at = end;
    }
  }

  private void readCertificate(byte[] der) throws java.security.GeneralSecurityException {
    certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
        .generateCertificate(new ByteArrayInputStream(der));
    publicKey = certificate.getPublicKey();
  }

  private PrivateKey readPkcs8(byte[] der) throws java.security.GeneralSecurityException {
    return (PrivateKey) keyFactory(der, true);
  }

  /** Tries the JDK key factories in turn on a PKCS#8 or X.509 encoding. */
  private static Key keyFactory(byte[] der, boolean isPrivate) throws java.security.GeneralSecurityException {
    java.security.GeneralSecurityException last = null;
    // Tried in this order; the first factory that accepts the encoding wins, and only
    // InvalidKeySpecException moves on to the next.
    for (String algorithm : new String[] {"RSA", "EC", "EdDSA", "DSA"}) {
      try {
        KeyFactory factory = KeyFactory.getInstance(algorithm);
        return isPrivate ? factory.generatePrivate(new PKCS8EncodedKeySpec(der))
            : factory.generatePublic(new X509EncodedKeySpec(der));
      } catch (java.security.spec.InvalidKeySpecException e) {
        last = e;
      }
    }
    // The failure from the last algorithm tried, DSA.
    throw last;
  }

  private void readSshBlob(byte[] blob) throws java.security.GeneralSecurityException {
    SshPacket packet = new SshPacket(blob);
    // An SSH blob starts with its key type string; ssh-rsa then holds e and n, ssh-dss p, q, g and
    // y.
    String type = packet.readString();
    if (type.equals("ssh-rsa")) {
      // SSH mpints are signed two's complement, as BigInteger(byte[]) reads them.
      BigInteger e = new BigInteger(packet.readBlob());
      BigInteger n = new BigInteger(packet.readBlob());
      publicKey = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(n, e));
    } else if (type.equals("ssh-dss")) {
      BigInteger p = new BigInteger(packet.readBlob());
      BigInteger q = new BigInteger(packet.readBlob());
      BigInteger g = new BigInteger(packet.readBlob());
      BigInteger y = new BigInteger(packet.readBlob());
      publicKey = KeyFactory.getInstance("DSA").generatePublic(new DSAPublicKeySpec(y, p, q, g));
    } else if (type.startsWith("ecdsa-sha2-nistp")) {
      // Skips the curve name string that precedes the point.
      packet.readString();
      // Suffix 256 gives 0, 384 gives 1, any other gives 2.
      int curve = type.endsWith("256") ? 0 : type.endsWith("384") ? 1 : 2;
      publicKey = new DhKeyPair(curve, packet.readBlob()).publicKey;
    } else if (type.equals("ssh-ed25519") || type.equals("ssh-ed448")) {
      publicKey = new DhKeyPair(type.equals("ssh-ed25519") ? 3 : 4, packet.readBlob()).publicKey;
    } else {
      throw new CryptoException("Unsupported SSH key type: " + type);
    }
    // The blob is kept as given for getPublicKeyBlob.
    sshBlob = blob;
  }

  /** The public half of a private key: from the CRT values, g^x, the point d·G, or the EdDSA seed. */
  private static PublicKey publicOf(PrivateKey key) throws java.security.GeneralSecurityException {
    if (key instanceof RSAPrivateCrtKey) {
      RSAPrivateCrtKey rsa = (RSAPrivateCrtKey) key;
      return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(rsa.getModulus(), rsa.getPublicExponent()));
    }
    if (key instanceof DSAPrivateKey) {
      java.security.interfaces.DSAParams p = ((DSAPrivateKey) key).getParams();
      // y = g^x mod p.
      BigInteger y = p.getG().modPow(((DSAPrivateKey) key).getX(), p.getP());
      return KeyFactory.getInstance("DSA").generatePublic(new DSAPublicKeySpec(y, p.getP(), p.getQ(), p.getG()));
    }
    if (key instanceof ECPrivateKey) {
      ECParameterSpec params = ((ECPrivateKey) key).getParams();
      ECPoint point = multiply(params, ((ECPrivateKey) key).getS());
      return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(point, params));
    }
    if (key instanceof EdECPrivateKey) {
      // orElseThrow fails when the key does not expose its bytes.
      byte[] seed = ((EdECPrivateKey) key).getBytes().orElseThrow();
      String name = ((EdECPrivateKey) key).getParams().getName();
      KeyPairGenerator generator = KeyPairGenerator.getInstance(name);
      // the JDK draws the private key as one nextBytes of the key length: hand it the seed
      generator.initialize(new NamedParameterSpec(name), new SecureRandom() {
        @Override
        public void nextBytes(byte[] bytes) {
          // Fills the requested length from the start of the seed.
          System.arraycopy(seed, 0, bytes, 0, bytes.length);
        }
      });
      return generator.generateKeyPair().getPublic();
    }
    return null;
  }

  /** k·G on a prime curve in affine coordinates (double and add). */
  private static ECPoint multiply(ECParameterSpec params, BigInteger k) {
    BigInteger p = ((ECFieldFp) params.getCurve().getField()).getP();
    BigInteger a = params.getCurve().getA();
    ECPoint result = ECPoint.POINT_INFINITY;
    ECPoint addend = params.getGenerator();
    // Bits are read from the lowest: k = 5 (binary 101) adds G and 4G.
    for (int i = 0; i < k.bitLength(); i++) {
      if (k.testBit(i)) result = add(result, addend, a, p);
      addend = add(addend, addend, a, p);
    }
    return result;
  }

  private static ECPoint add(ECPoint s, ECPoint t, BigInteger a, BigInteger p) {
    if (s.equals(ECPoint.POINT_INFINITY)) return t;
    if (t.equals(ECPoint.POINT_INFINITY)) return s;
    BigInteger lambda;
    if (s.getAffineX().equals(t.getAffineX())) {
      // t is the negation of s (this includes doubling a point with y = 0), so the sum is the
      // point at infinity.
      if (s.getAffineY().add(t.getAffineY()).mod(p).signum() == 0) return ECPoint.POINT_INFINITY;
      BigInteger x = s.getAffineX();
      // Doubling slope: (3x² + a) / 2y mod p.
      lambda = x.multiply(x).multiply(BigInteger.valueOf(3)).add(a)
          .multiply(s.getAffineY().shiftLeft(1).modInverse(p)).mod(p);
    } else {
      // Chord slope: (y2 − y1) / (x2 − x1) mod p.
      lambda = t.getAffineY().subtract(s.getAffineY())
          .multiply(t.getAffineX().subtract(s.getAffineX()).modInverse(p)).mod(p);
    }
    // x3 = λ² − x1 − x2 and y3 = λ(x1 − x3) − y1, all mod p.
    BigInteger x = lambda.multiply(lambda).subtract(s.getAffineX()).subtract(t.getAffineX()).mod(p);
    BigInteger y = lambda.multiply(s.getAffineX().subtract(x)).subtract(s.getAffineY()).mod(p);
    return new ECPoint(x, y);
  }

  // ---- XML security: KeyInfo forms and certificate fields ----

  /**
   * Takes the store and reads it at once.
   * @throws CryptoException when the data is no key or certificate.
   */
  public void load(byte[] store) {
    setStore(store);
    // A failed read throws here and leaves loaded false.
    load();
  }

  /** An X509Data element (its first X509Certificate) or an RSAKeyValue element. */
  private void readXml(String xml) throws java.security.GeneralSecurityException {
    XmlDocument document = new XmlDocument(null, null);
    document.parse(xml);
    XmlElement root = document.root;
    // Only the first X509Certificate child is read; other children are ignored.
    if (root.hasName("X509Data") && root.findChild("X509Certificate") != null) {
      readCertificate(StringUtil.decodeBase64(root.findChild("X509Certificate").getText()));
    } else if (root.hasName("RSAKeyValue") && root.findChild("Modulus") != null && root.findChild("Exponent") != null) {
      // Sign 1: these base64 values are unsigned magnitudes.
      BigInteger n = new BigInteger(1, StringUtil.decodeBase64(root.findChild("Modulus").getText()));
      BigInteger e = new BigInteger(1, StringUtil.decodeBase64(root.findChild("Exponent").getText()));
      publicKey = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(n, e));
    } else {
      throw new CryptoException("Unsupported key element: " + root.getName());
    }
  }

  private X509Certificate certificate() {
    load();
    // Callers get an exception, never a null certificate.
    if (certificate == null) {
      throw new CryptoException("The key holds no certificate.");
    }
    return certificate;
  }

  /** The issuer's distinguished name (RFC 2253). */
  public String getIssuer() {
    return certificate().getIssuerX500Principal().getName();
  }

  /** The serial number in hex. */
  public String getSerialNumber() {
    // Lowercase hex without leading zeros.
    return certificate().getSerialNumber().toString(16);
  }

  /** The key identifier of the SubjectKeyIdentifier extension, or null when there is none. */
  public byte[] getSubjectKeyIdentifier() {
    byte[] extension = certificate().getExtensionValue("2.5.29.14");
    if (extension == null) return null;
    // an OCTET STRING holding the DER of the KeyIdentifier OCTET STRING: skip both headers
    int inner = (extension[1] & 0x80) == 0 ? 2 : 2 + (extension[1] & 0x7f);
    // Short form 04 16 04 14 ...: inner is 2, the length 20 sits at byte 3 and the data starts at
    // byte 4; with 0x81 at byte 1, inner is 3.
    return StringUtil.subArray(extension, inner + 2, extension[inner + 1] & 0xff);
  }

  // ---- WS-Security ----

  /** Key or certificate data given as text: PEM, or the base64 of a DER certificate. */
  public PublicKeyHolder(int storeType, String store, String storePassword, String subject) {
    // Text starting with dashes is kept as PEM bytes; any other text is base64, and the MIME
    // decoder skips line breaks.
    this(storeType, store.trim().startsWith("-----") ? store.getBytes(StandardCharsets.ISO_8859_1)
        : Base64.getMimeDecoder().decode(store), storePassword, subject);
  }

  /** The certificate. @throws CryptoException when there is none. */
  public X509Certificate toCertificate() {
    return certificate();
  }
}
