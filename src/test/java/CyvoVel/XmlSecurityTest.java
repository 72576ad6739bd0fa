package CyvoVel;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** XML encryption, KeyInfo and signatures, against Debian's xmlsec1 with openssl key pairs. */
class XmlSecurityTest {

	static final String XENC = "http://www.w3.org/2001/04/xmlenc#";
	static final String EXC = "http://www.w3.org/2001/10/xml-exc-c14n#";
	static final String RSA_SHA256 = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
	static final String GCM = "http://www.w3.org/2009/xmlenc11#aes128-gcm";
	/**
	 * (?s) lets . cross newlines; the greedy group runs from the first <EncryptedKey to the last
	 * </EncryptedKey>.
	 */
	static final String KEY = "(?s).*(<EncryptedKey.*</EncryptedKey>).*";
	static final String DS = "http://www.w3.org/2000/09/xmldsig#";
	static final String SIG = "/Envelope/Header/Signature";
	static final String DOC = "<Envelope xmlns=\"urn:t\"><Body Id=\"b\"><Secret>Hello, world &amp; more</Secret></Body></Envelope>";

	@TempDir
	static Path dir;
	static PublicKeyHolder key, cert, otherKey, otherCert;

	@BeforeAll
	static void keys() throws Exception {
		for (String name : new String[] {"a", "b"}) {
			// -nodes leaves the private key unencrypted, so a holder can read it without a
			// password; the "b" pair is the wrong key.
			run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", name + "k.pem", "-out", name + "c.pem",
					"-subj", "/CN=" + name, "-days", "2");
		}
		// Private key and certificate joined in one PEM text.
		key = holder("ak.pem", "ac.pem");
		cert = holder("ac.pem");
		otherKey = holder("bk.pem", "bc.pem");
		otherCert = holder("bc.pem");
	}

	static PublicKeyHolder holder(String... files) throws Exception {
		String pem = "";
		for (String f : files) pem += Files.readString(dir.resolve(f));
		return new PublicKeyHolder(pem.getBytes());
	}

	static String run(String... command) throws Exception {
		// stderr is discarded so only stdout is returned, which is the document for encrypt and
		// sign.
		Process p = new ProcessBuilder(command).directory(dir.toFile()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor(), String.join(" ", command));
		return out;
	}

	/** DOC with Secret encrypted by xmlsec1: RSA-OAEP (mgf1p) key transport, the given content algorithm. */
	static String encrypt(String algorithm, String sessionKey, String oaepParams) throws Exception {
		Files.writeString(dir.resolve("doc.xml"), DOC);
		Files.writeString(dir.resolve("tmpl.xml"), "<EncryptedData xmlns=\"" + XENC + "\" Type=\"" + XENC + "Element\">"
				+ "<EncryptionMethod Algorithm=\"" + algorithm + "\"/><KeyInfo xmlns=\"http://www.w3.org/2000/09/xmldsig#\">"
				+ "<EncryptedKey xmlns=\"" + XENC + "\"><EncryptionMethod Algorithm=\"" + XENC + "rsa-oaep-mgf1p\">" + oaepParams
				+ "</EncryptionMethod><CipherData><CipherValue/></CipherData></EncryptedKey></KeyInfo>"
				+ "<CipherData><CipherValue/></CipherData></EncryptedData>");
		// --session-key has xmlsec1 make a new AES key of that size; --node-name picks Secret in
		// namespace urn:t.
		return run("xmlsec1", "encrypt", "--pubkey-cert-pem", "ac.pem", "--session-key", sessionKey, "--xml-data", "doc.xml",
				"--node-name", "urn:t:Secret", "tmpl.xml");
	}

	static String decrypt(String xml, PublicKeyHolder holder, String keyAlgorithm, String... settings) {
		XmlDecryptor decryptor = new XmlDecryptor(null, null);
		for (String s : settings) decryptor.config(s);
		if (keyAlgorithm != null) decryptor.setKeyAlgorithm(keyAlgorithm);
		decryptor.setDecryptionKey(holder);
		decryptor.setInputXml(xml);
		decryptor.decrypt();
		// The declaration is removed so the result compares with DOC.
		return decryptor.getOutput().replace("<?xml version=\"1.0\"?>", "").trim();
	}

	@Test
	void decryptsAesGcmAndAesCbcContentWithRsaOaepKeys() throws Exception {
		assertEquals(DOC, decrypt(encrypt(GCM, "aes-128", ""), key, null));
		// The OAEPparams value must be used again to unwrap the key.
		assertEquals(DOC, decrypt(encrypt(XENC + "aes256-cbc", "aes-256", "<OAEPparams>AQIDBA==</OAEPparams>"), key, null));
	}

	@Test
	void keyAlgorithmAndEncryptedKeyXPathSettingsTakeEffect() throws Exception {
		// data without EncryptionMethod; its key moved out of it, after the key of other data
		String xml = encrypt(GCM, "aes-128", "").replaceFirst("<EncryptionMethod Algorithm=\"[^\"]*gcm\"/>", "");
		String real = xml.replaceAll(KEY, "$1");
		// The other data's key comes first, so the real key is the second EncryptedKey.
		String keys = "<Keys>" + encrypt(XENC + "aes256-cbc", "aes-256", "").replaceAll(KEY, "$1") + real + "</Keys>";
		String input = xml.replace(real, "").replace("<Body Id=\"b\">", "<Body Id=\"b\">" + keys);
		String path = "EncryptedKeyXPath=/Envelope/Body/Keys/EncryptedKey[2]";
		// Each setting alone must fail; only both together decrypt.
		assertThrows(ComponentException.class, () -> decrypt(input, key, "AES128GCM"));
		assertThrows(ComponentException.class, () -> decrypt(input, key, null, path));
		// The Keys element stays in place; only the encrypted data is replaced.
		assertEquals(DOC.replace("<Body Id=\"b\">", "<Body Id=\"b\">" + keys), decrypt(input, key, "AES128GCM", path));
	}

	/** Signs the Body (Id b) with WsseUtil's primitives, the Signature going in Header, as WsseComponent does. */
	static String sign(String doc) {
		// The digest is over the canonical Body with Id b, taken before the Signature goes in.
		String digest = WsseUtil.computeDigest(StringUtil.toBytes(WsseUtil.canonicalizeXmlDefault(doc, "@Id=b", EXC, "")), "sha256");
		Vector refs = new Vector();
		refs.add(WsseUtil.buildReference("#b", EXC, "", XENC + "sha256", digest));
		// The Signature goes into the Header, so the document needs one, even empty.
		doc = WsseUtil.replaceElementText(doc, "/Envelope/Header", WsseUtil.buildSignature("S1", EXC, "", RSA_SHA256, refs, "", ""));
		// SignedInfo is canonicalized after insertion, as it stands in the document.
		String value = WsseUtil.signData(WsseUtil.canonicalizeXmlDefault(doc, SIG + "/SignedInfo", EXC, ""), key, RSA_SHA256);
		return WsseUtil.replaceElementText(doc, SIG + "/SignatureValue", value);
	}

	/** Checks the reference digest and the signature value; ComponentException when either fails. */
	static void verify(String doc, PublicKeyHolder cert) {
		XmlDocument parsed = new XmlDocument(null, null);
		parsed.parse(doc);
		XmlElement sig = parsed.selectElement(SIG);
		// The Body lies outside the Signature, so the same digest as in sign() is expected.
		String digest = WsseUtil.computeDigest(StringUtil.toBytes(WsseUtil.canonicalizeXmlDefault(doc, "@Id=b", EXC, "")), "sha256");
		if (!digest.equals(WsseUtil.findElementText(sig, "DigestValue", DS))) throw new ComponentException("The digest differs.");
		WsseUtil.verifySignature(WsseUtil.canonicalizeXmlDefault(doc, SIG + "/SignedInfo", EXC, ""), cert, RSA_SHA256,
				WsseUtil.findElementText(sig, "SignatureValue", DS));
	}

	@Test
	void signsAndVerifiesWithWsseUtilAndAChangedDocumentFails() throws Exception {
		String signed = sign(DOC.replace("<Body", "<Header></Header><Body"));
		verify(signed, cert);
		Files.writeString(dir.resolve("signed.xml"), signed);
		run("xmlsec1", "verify", "--pubkey-cert-pem", "ac.pem", "--id-attr:Id", "urn:t:Body", "signed.xml");
		assertThrows(ComponentException.class, () -> verify(signed.replace("Hello", "Hallo"), cert));
		// A change in the Reference alters SignedInfo, so the signature value fails though the
		// digest still matches.
		assertThrows(ComponentException.class, () -> verify(signed.replace("URI=\"#b\"", "URI=\"#b\" Type=\"t\""), cert));
	}

	@Test
	void verifiesWithTheFirstCertificateOfAPemChain() throws Exception {
		// A's certificate comes first and b's second; only the first must be used.
		verify(sign(DOC.replace("<Body", "<Header></Header><Body")), holder("ac.pem", "bc.pem"));
	}

	@Test
	void wrapsAKeyAndEncryptsWithWsseUtilForXmlDecryptor() throws Exception {
		SymmetricKey k = new SymmetricKey();
		WsseUtil.generateKey(XENC + "aes256-cbc", k);
		String data = WsseUtil.buildEncryptedData("ED1", XENC + "aes256-cbc", "#EK1",
				StringUtil.base64Encode(WsseUtil.encryptBytes("<Secret>Hello</Secret>", XENC + "aes256-cbc", k)), "wsse");
		Vector refs = new Vector();
		refs.add("#ED1");
		// The session key goes under RSA-OAEP to the certificate's public key, the same "0102"
		// value given here and on unwrapping.
		String wrapped = WsseUtil.signKeyBytes(k, XENC + "rsa-oaep-mgf1p", DS + "sha1", "SHA1", cert, "0102");
		String ek = WsseUtil.buildEncryptedKey("EK1", XENC + "rsa-oaep-mgf1p", DS + "sha1", "SHA1", wrapped, refs, "0102", "");
		// The EncryptedData becomes the plain text; the EncryptedKey stays in place.
		assertEquals("<Body><Secret>Hello</Secret>" + ek + "</Body>", decrypt("<Body>" + data + ek + "</Body>", key, null));
		SymmetricKey back = new SymmetricKey();
		// With the private key the same key bytes must come back.
		WsseUtil.signAndStore(wrapped, DS + "sha1", key, "http://www.w3.org/2009/xmlenc11#mgf1sha1", "0102", back);
		assertArrayEquals(k.getKeyBytes(), back.getKeyBytes());
	}

	@Test
	void aWrongKeyFailsToDecryptAndToVerify() throws Exception {
		ComponentException e = assertThrows(ComponentException.class, () -> decrypt(encrypt(GCM, "aes-128", ""), otherKey, null));
		// The wrong private key must fail with code 607.
		assertEquals(607, e.getCode());
		String signed = sign(DOC.replace("<Body", "<Header></Header><Body"));
		assertThrows(ComponentException.class, () -> verify(signed, otherCert));
	}

	@Test
	void readsTheKeyInfoOfASignedDocumentAndWritesItBack() throws Exception {
		Files.writeString(dir.resolve("sig.xml"), DOC.replace("</Envelope>", "<Signature xmlns=\"http://www.w3.org/2000/09/xmldsig#\">"
				+ "<SignedInfo><CanonicalizationMethod Algorithm=\"" + EXC + "\"/><SignatureMethod Algorithm=\"" + RSA_SHA256 + "\"/>"
				+ "<Reference URI=\"#b\"><DigestMethod Algorithm=\"" + XENC + "sha256\"/><DigestValue/></Reference></SignedInfo>"
				+ "<SignatureValue/><KeyInfo Id=\"ki1\"><KeyName>test key</KeyName><X509Data><X509Certificate/></X509Data></KeyInfo>"
				+ "</Signature></Envelope>"));
		// xmlsec1 fills the digest, signature and certificate; the RetrievalMethod put in
		// afterwards has spaces around the first algorithm.
		String signed = run("xmlsec1", "sign", "--privkey-pem", "ak.pem,ac.pem", "--id-attr:Id", "urn:t:Body", "sig.xml")
				.replace("<KeyName>", "<RetrievalMethod URI=\"#x\"><Transforms><Transform Algorithm=\" " + EXC + " \"/>"
						+ "<Transform Algorithm=\"urn:t2\"/></Transforms></RetrievalMethod><KeyName>");
		XmlKeyInfo info = new XmlKeyInfo();
		PublicKeyHolder holder = new PublicKeyHolder();
		// Must find the key under /Envelope/Signature and set the holder's public key from the
		// certificate.
		info.parseKeyInfo(new ErrorList(), new XmlDocument(null, null), signed, "/Envelope/Signature", holder, true);
		assertTrue(info.valid);
		assertEquals(cert.getPublicKey(), holder.getPublicKey());

		TextBuffer written = new TextBuffer();
		info.writeKeyInfo(written, false);
		XmlKeyInfo again = new XmlKeyInfo();
		// The written KeyInfo is wrapped in a Signature, so the same path form reads it.
		again.parseKeyInfo(new ErrorList(), new XmlDocument(null, null), "<Signature>" + written.getText() + "</Signature>",
				"/Signature", new PublicKeyHolder(), true);
		assertEquals("ki1", again.idBuffer.getText());
		assertEquals("test key", again.keyNameBuffer.getText());
		assertEquals("#x", again.retrievalUriBuffer.getText());
		// Transforms are joined by a comma, with the spaces from above trimmed.
		assertEquals(EXC + ",urn:t2", again.transformsBuffer.getText());
		assertEquals(info.certificates, again.certificates);
		assertTrue(again.valid);
	}

	@Test
	void readsAKeyInfoWithDsPrefixes() throws Exception {
		// Removing the PEM armour and whitespace leaves the base64 DER.
		String x509 = Files.readString(dir.resolve("ac.pem")).replaceAll("-----[^-]+-----|\\s", "");
		String signature = "<ds:Signature xmlns:ds=\"" + DS + "\"><ds:KeyInfo><ds:X509Data><ds:X509Certificate>" + x509
				+ "</ds:X509Certificate></ds:X509Data></ds:KeyInfo></ds:Signature>";
		XmlKeyInfo info = new XmlKeyInfo();
		PublicKeyHolder holder = new PublicKeyHolder();
		ErrorList errors = new ErrorList();
		info.parseKeyInfo(errors, new XmlDocument(null, null), signature, "/Signature", holder, true);
		assertTrue(info.valid, errors.toString());
		assertEquals(cert.getPublicKey(), holder.getPublicKey());
		TextBuffer written = new TextBuffer();
		info.writeKeyInfo(written, false);
		XmlDocument again = new XmlDocument(null, null);
		again.parse(written.getText());
		// Written elements carry the DS namespace even though the input used a ds prefix.
		assertEquals(DS, again.selectElement("/KeyInfo/X509Data/X509Certificate").getNamespace());
	}
}
