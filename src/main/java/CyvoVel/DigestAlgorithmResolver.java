package CyvoVel;

/**
 * The base of the XML-security helpers that name and match algorithms.
 */
class DigestAlgorithmResolver {

  protected final Object owner;
  protected final Object context;

  public DigestAlgorithmResolver(Object owner, Object context) {
    this.owner = owner;
    this.context = context;
  }

  /** Whether the algorithm name given is the name looked for, ignoring case. */
  protected boolean matchesAlgorithm(String algorithm, String name) {
    // False when the algorithm is null; a null name also gives false.
    return algorithm != null && algorithm.equalsIgnoreCase(name);
  }

  // ---- XML security: KeyInfo reading and algorithm names ----

  public DigestAlgorithmResolver() {
    // With no owner, debug lines go nowhere.
    this(null, null);
  }

  /** Clears what a subclass holds; the base holds nothing. */
  public void reset() {
  }

  /** Hands a debug line to the owner when it takes events. */
  protected void debug(String message) {
    // Sent at level 3 with type Debug; an owner that is not ComponentEvents gets nothing.
    if (owner instanceof ComponentEvents) {
      ((ComponentEvents) owner).onLog(message, 3, "Debug");
    }
  }

  /** The pattern with {0} filled in (java.text.MessageFormat). */
  protected String formatOne(String pattern, String arg0) {
    // MessageFormat treats single quotes as escapes, so a literal quote in the pattern must be
    // doubled.
    return java.text.MessageFormat.format(pattern, arg0);
  }

  protected String formatTwo(String pattern, String arg0, String arg1) {
    return java.text.MessageFormat.format(pattern, arg0, arg1);
  }

  protected String formatThree(String pattern, String arg0, String arg1, int arg2) {
    // The number is passed as text so MessageFormat adds no grouping, such as 1,234.
    return java.text.MessageFormat.format(pattern, arg0, arg1, String.valueOf(arg2));
  }

  protected String formatIndex(String pattern, int arg0) {
    // Passed as text for the same reason: no digit grouping.
    return java.text.MessageFormat.format(pattern, String.valueOf(arg0));
  }

  /** Sets value to the attribute of the element at the path, or clears it when there is none. */
  protected void readAttribute(XmlDocument document, String path, String attribute, TextBuffer value) {
    // Cleared first, so a missing element leaves value empty rather than holding an earlier value.
    value.clear();
    if (document.exists(path)) {
      document.select(path);
      value.setText(document.getMetaValue(attribute));
    }
  }

  /** Sets value to the text of the element at the path, or clears it when there is none. */
  protected void readText(XmlDocument document, String path, TextBuffer value) {
    value.clear();
    if (document.exists(path)) {
      document.select(path);
      value.setText(document.getInnerText());
    }
  }

  /** Sets value to the source text inside the element at the path, or clears it when there is none. */
  protected void readInnerXml(XmlDocument document, String path, TextBuffer value) {
    value.clear();
    if (document.exists(path)) {
      document.select(path);
      value.setText(document.getInnerXml());
    }
  }

  /** The text with white space trimmed at both ends and runs of it inside made one space. */
  protected void normalizeText(String text, TextBuffer value) {
    // Null gives empty; "  a \n b " gives "a b".
    value.setText(text == null ? "" : text.trim().replaceAll("\\s+", " "));
  }

  /** Fills the list with the parts of the text between separators, each trimmed; empty parts are left out. */
  protected void split(String text, String separator, StringList parts) {
    parts.clear();
    for (String part : StringUtil.split(text, separator)) {
      // A part made only of white space is dropped, so "a,,b" with "," gives a and b.
      if (part.trim().length() > 0) {
        parts.add(part.trim());
      }
    }
  }

  /** Whether the key transport algorithm is RSA-OAEP (xmlenc rsa-oaep-mgf1p or xmlenc11 rsa-oaep). */
  public static boolean isRsaOaep(String algorithm) {
    return "http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p".equals(algorithm)
        || "http://www.w3.org/2009/xmlenc11#rsa-oaep".equals(algorithm);
  }

  /** Sets uri to the xmlenc11 MGF1 URI of the hash name (SHA1, SHA224, SHA256, SHA384, SHA512), or clears it. */
  public static void resolveMgfUri(String hash, TextBuffer uri) {
    // Lower-cased with hyphens removed, so SHA-256 and sha256 give the same URI.
    String name = hash == null ? "" : hash.toLowerCase().replace("-", "");
    uri.clear();
    // Any other name, MD5 for one, leaves uri empty.
    if (name.matches("sha(1|224|256|384|512)")) {
      uri.setText("http://www.w3.org/2009/xmlenc11#mgf1" + name);
    }
  }

  // ---- WS-Security ----

  /**
   * Sets uri to the XML-DSig digest method URI of a hash name (SHA1, SHA224, SHA256, SHA384,
   * SHA512, MD5; "SHA-256" and lower case too), or clears it for another name.
   */
  public void resolveDigestUri(String hash, TextBuffer uri) {
    String name = hash == null ? "" : hash.toLowerCase().replace("-", "");
    // sha1 is in the xmldsig namespace, sha256 and sha512 in xmlenc, and sha224, sha384 and md5 in
    // xmldsig-more. SHA-384, for example, gives ...xmldsig-more#sha384.
    uri.setText(name.equals("sha1") ? "http://www.w3.org/2000/09/xmldsig#sha1"
        : name.equals("sha256") || name.equals("sha512") ? "http://www.w3.org/2001/04/xmlenc#" + name
        : name.matches("sha224|sha384|md5") ? "http://www.w3.org/2001/04/xmldsig-more#" + name : "");
  }

  /** Sets uri to the XML-DSig RSA signature method URI of a hash name as resolveDigestUri takes it, or clears it. */
  public void resolveSignatureUri(String hash, TextBuffer uri) {
    String name = hash == null ? "" : hash.toLowerCase().replace("-", "");
    // sha1 is in xmldsig; every other accepted hash is in xmldsig-more as rsa-<hash>, so sha256
    // gives ...#rsa-sha256.
    uri.setText(name.equals("sha1") ? "http://www.w3.org/2000/09/xmldsig#rsa-sha1"
        : name.matches("sha224|sha256|sha384|sha512|md5") ? "http://www.w3.org/2001/04/xmldsig-more#rsa-" + name : "");
  }
}
