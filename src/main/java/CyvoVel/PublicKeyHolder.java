package CyvoVel;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * A certificate or key pair and the store it comes from. The store holds key or certificate data,
 * recognized by its form: PEM blocks (PKCS#8 "PRIVATE KEY", X.509 "PUBLIC KEY" and "CERTIFICATE",
 * in any number), an XML-DSig X509Data element (its first X509Certificate) or RSAKeyValue element,
 * or a DER X.509 certificate. The store is read when a key is first asked for after it was set.
 */
public class PublicKeyHolder {

  private int storeType = 0;
  private byte[] store = new byte[0];
  private String storePassword = "";
  private String subject = "";
  private boolean loaded = false;
  private PrivateKey privateKey;
  private PublicKey publicKey;
  private X509Certificate certificate;

  public PublicKeyHolder() {
  }

  /** A certificate, DER or PEM. */
  public PublicKeyHolder(byte[] certificate) {
    this(0, certificate, "", "*");
  }

  public PublicKeyHolder(int storeType, byte[] store, String storePassword, String subject) {
    this.storeType = storeType;
    this.store = store;
    this.storePassword = storePassword;
    this.subject = subject;
  }

  public void setStoreType(int storeType) {
    this.storeType = storeType;
    loaded = false;
  }

  public void setStore(byte[] store) {
    this.store = store;
    loaded = false;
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

  private void load() {
    if (loaded) return;
    privateKey = null;
    publicKey = null;
    certificate = null;
    try {
      String text = new String(store, StandardCharsets.ISO_8859_1).trim();
      if (text.startsWith("-----BEGIN ")) {
        readPem(text);
      } else if (text.startsWith("<")) {
        readXml(new String(store, StandardCharsets.UTF_8));
      } else if (store.length > 0) {
        readCertificate(store);
      }
    } catch (java.security.GeneralSecurityException | IllegalArgumentException e) {
      throw new CryptoException("Cannot read the key: " + e.getMessage(), e);
    }
    loaded = true;
  }

  private void readPem(String text) throws java.security.GeneralSecurityException {
    int at = 0;
    while ((at = text.indexOf("-----BEGIN ", at)) >= 0) {
      int labelEnd = text.indexOf("-----", at + 11);
      String label = text.substring(at + 11, labelEnd);
      int end = text.indexOf("-----END " + label, labelEnd);
      byte[] der = Base64.getMimeDecoder().decode(text.substring(labelEnd + 5, end));
      if (label.equals("PRIVATE KEY")) {
        privateKey = (PrivateKey) keyFactory(der, true);
      } else if (label.equals("PUBLIC KEY")) {
        publicKey = (PublicKey) keyFactory(der, false);
      } else if (label.equals("CERTIFICATE") && certificate == null) {
        readCertificate(der);
      } else {
        throw new CryptoException("Unsupported PEM block: " + label);
      }
      at = end;
    }
  }

  private void readCertificate(byte[] der) throws java.security.GeneralSecurityException {
    certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
        .generateCertificate(new ByteArrayInputStream(der));
    publicKey = certificate.getPublicKey();
  }

  /** Tries the JDK key factories in turn on a PKCS#8 or X.509 encoding. */
  private static Key keyFactory(byte[] der, boolean isPrivate) throws java.security.GeneralSecurityException {
    java.security.GeneralSecurityException last = null;
    for (String algorithm : new String[] {"RSA", "EC", "EdDSA", "DSA"}) {
      try {
        KeyFactory factory = KeyFactory.getInstance(algorithm);
        return isPrivate ? factory.generatePrivate(new PKCS8EncodedKeySpec(der))
            : factory.generatePublic(new X509EncodedKeySpec(der));
      } catch (java.security.spec.InvalidKeySpecException e) {
        last = e;
      }
    }
    throw last;
  }

  // ---- XML security: KeyInfo forms and certificate fields (issue 14) ----

  /**
   * Takes the store and reads it at once.
   * @throws CryptoException when the data is no key or certificate.
   */
  public void load(byte[] store) {
    setStore(store);
    load();
  }

  /** An X509Data element (its first X509Certificate) or an RSAKeyValue element. */
  private void readXml(String xml) throws java.security.GeneralSecurityException {
    XmlDocument document = new XmlDocument(null, null);
    document.parse(xml);
    XmlElement root = document.root;
    if (root.hasName("X509Data") && root.findChild("X509Certificate") != null) {
      readCertificate(StringUtil.decodeBase64(root.findChild("X509Certificate").getText()));
    } else if (root.hasName("RSAKeyValue") && root.findChild("Modulus") != null && root.findChild("Exponent") != null) {
      BigInteger n = new BigInteger(1, StringUtil.decodeBase64(root.findChild("Modulus").getText()));
      BigInteger e = new BigInteger(1, StringUtil.decodeBase64(root.findChild("Exponent").getText()));
      publicKey = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(n, e));
    } else {
      throw new CryptoException("Unsupported key element: " + root.getName());
    }
  }

  private X509Certificate certificate() {
    load();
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
    return certificate().getSerialNumber().toString(16);
  }

  /** The key identifier of the SubjectKeyIdentifier extension, or null when there is none. */
  public byte[] getSubjectKeyIdentifier() {
    byte[] extension = certificate().getExtensionValue("2.5.29.14");
    if (extension == null) return null;
    // an OCTET STRING holding the DER of the KeyIdentifier OCTET STRING: skip both headers
    int inner = (extension[1] & 0x80) == 0 ? 2 : 2 + (extension[1] & 0x7f);
    return StringUtil.subArray(extension, inner + 2, extension[inner + 1] & 0xff);
  }
}
