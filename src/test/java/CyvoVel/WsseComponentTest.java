package CyvoVel;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;
import java.util.function.Consumer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** WsseComponent encodes SOAP 1.2 messages with WS-Security and decodes them; keys by keytool, xmlsec1 checks once. */
class WsseComponentTest {

	static final String BODY = "<m:Order xmlns:m=\"urn:o\"><m:Item>1</m:Item></m:Order>";

	/**
	 * Static, so one directory serves all tests and the keys are made once in keys().
	 */
	@TempDir
	static Path dir;
	static PublicKeyHolder key, cert, otherKey;

	@BeforeAll
	static void keys() throws Exception {
		key = holder("a", true);
		// The store for "a" exists by now, so keytool is not run again and this certificate
		// matches key.
		cert = holder("a", false);
		otherKey = holder("b", true);
	}

	/** A keytool PKCS12 key pair as PEM (and a.pem holding the certificate, for xmlsec1). */
	static PublicKeyHolder holder(String name, boolean withKey) throws Exception {
		Path store = dir.resolve(name + ".p12");
		// Generated only once per name, so every holder for a name shares one key pair.
		if (!Files.exists(store)) {
			Process p = new ProcessBuilder("keytool", "-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-alias", "k",
					"-keystore", store.toString(), "-storetype", "PKCS12", "-storepass", "secret", "-dname", "CN=" + name,
					"-validity", "2").redirectErrorStream(true).start();
			// The output is drained so keytool cannot stall on a full pipe before waitFor.
			p.getInputStream().readAllBytes();
			assertEquals(0, p.waitFor());
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(Files.newInputStream(store), "secret".toCharArray());
		String pem = pem("CERTIFICATE", ks.getCertificate("k").getEncoded());
		Files.writeString(dir.resolve(name + ".pem"), pem);
		// The private key goes before the certificate; the .pem file on disk was written first and
		// holds only the certificate.
		if (withKey) pem = pem("PRIVATE KEY", ks.getKey("k", "secret".toCharArray()).getEncoded()) + pem;
		return new PublicKeyHolder(pem.getBytes());
	}

	static String pem(String label, byte[] der) {
		// The MIME encoder breaks lines at 76 characters, as PEM expects.
		return "-----BEGIN " + label + "-----\n" + Base64.getMimeEncoder().encodeToString(der) + "\n-----END " + label + "-----\n";
	}

	/** The message an encoding writes: [0] its Content-Type header, [1] the body. */
	static String[] encode(Consumer<WsseComponent> setup, Consumer<WsseComponent> operation) {
		WsseComponent sender = new WsseComponent(null, null);
		sender.setSignedBodyContent(BODY);
		setup.accept(sender);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		sender.setOutputStream(out);
		operation.accept(sender);
		// The header is read after the operation, which is what writes it.
		return new String[] {sender.getHeaderXml(), out.toString()};
	}

	static WsseComponent decode(String[] message, Object callback, Consumer<WsseComponent> setup) {
		WsseComponent receiver = new WsseComponent(callback, null);
		setup.accept(receiver);
		receiver.parseContentType(message[0]);
		receiver.setInputStream(new ByteArrayInputStream(message[1].getBytes()));
		receiver.decodeSoapMessage();
		return receiver;
	}

	static int failure(Runnable run) {
		return assertThrows(ComponentException.class, run::run).getCode();
	}

	@Test
	void signsAndVerifiesAndAChangedBodyFails() throws Exception {
		// the SHA-256 OID (it was only found by the SHA-1 OID)
		String[] message = encode(s -> { s.setSigningCertificate(key); s.setSignatureMethod("2.16.840.1.101.3.4.2.1"); },
				WsseComponent::encodeSoapMessageSigned);
		assertTrue(message[1].contains("Algorithm=\"http://www.w3.org/2001/04/xmldsig-more#rsa-sha256\""));
		WsseComponent receiver = decode(message, null, r -> r.setVerificationCertificate(cert));
		assertTrue(receiver.isSigned());
		assertEquals(BODY, receiver.getSignedBodyContent());

		// Changing the item after signing must make verification fail with code 1229.
		String[] changed = {message[0], message[1].replace("<m:Item>1", "<m:Item>2")};
		assertEquals(1229, failure(() -> decode(changed, null, r -> r.setVerificationCertificate(cert))));

		// xmlsec1 checks the signature on its own
		String soap = message[1].substring(message[1].indexOf("<?xml"), message[1].indexOf("</soapenv:Envelope>") + 19);
		Files.writeString(dir.resolve("signed.xml"), soap);
		// --id-attr makes Id on the SOAP 1.2 Body an ID, so xmlsec1 can resolve the reference to
		// it.
		Process p = new ProcessBuilder("xmlsec1", "verify", "--pubkey-cert-pem", "a.pem", "--id-attr:Id",
				"http://www.w3.org/2003/05/soap-envelope:Body", "signed.xml").directory(dir.toFile()).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor(), out);
	}

	@Test
	void encryptsTheBodyAndDecryptsIt() {
		String[] message = encode(s -> { s.getRecipientCertificates().add(cert); s.setEncryptionAlgorithm("AES256GCM"); },
				WsseComponent::encodeSoapMessageEncrypted);
		// No element of the body may remain in clear text.
		assertFalse(message[1].contains("m:Item"));
		// at log level 2 with no log writer set
		WsseComponent receiver = decode(message, null, r -> { r.setDecryptionCertificate(key); r.setLogLevel(2); });
		assertTrue(receiver.isDecrypted());
		assertEquals(BODY, receiver.getSignedBodyContent());
		// The key of another pair must be refused, with code 1238.
		assertEquals(1238, failure(() -> decode(message, null, r -> r.setDecryptionCertificate(otherKey))));
	}

	/** Knows alice's password "secret", as the application behind the component would. */
	static class Passwords implements SecurityCallback {
		public void onLog(String level, String message) {}
		public void onRecipientKeyInfo(String issuer, String serialNumber, String keyIdentifier, String algorithm) {}
		public void onSignerKeyInfo(String issuer, String serialNumber, String keyIdentifier, byte[] certificate) {}
		public void onUsernameToken(String user, String[] password, String passwordType, boolean[] accept) {
			// For any other user the password slot is left unset.
			if (user.equals("alice")) password[0] = "secret";
		}
	}

	@Test
	void addsAUsernameTokenAndChecksItAWrongPasswordIsRefused() {
		String[] message = encode(s -> { s.setUsername("alice"); s.setPassword("secret"); }, WsseComponent::encodeSoapMessage);
		// The password goes as a digest, not as the password type in clear.
		assertTrue(message[1].contains("#PasswordDigest\">"));
		assertEquals(BODY, decode(message, new Passwords(), r -> {}).getSignedBodyContent());
		String[] wrong = encode(s -> { s.setUsername("alice"); s.setPassword("guess"); }, WsseComponent::encodeSoapMessage);
		assertEquals(1242, failure(() -> decode(wrong, new Passwords(), r -> {})));
	}

	@Test
	void aSoap11MessageNamesItsSecurityActorInTheActorAttribute() {
		String[] message = encode(s -> { s.setSoapVersion(1); s.setSecurityActor("urn:a"); s.setUsername("alice"); s.setPassword("secret"); },
				WsseComponent::encodeSoapMessage);
		// With SOAP version 1 the actor goes in soapenv:actor, checked here by its attribute name.
		assertTrue(message[1].contains("soapenv:actor=\"urn:a\""));
	}

	@Test
	void signsAMessageWithAnAttachment() {
		MimePart attachment = new MimePart();
		attachment.setContentId("<doc1>");
		attachment.setContentType("text/plain");
		attachment.setContent("Invoice 42\r\n".getBytes());
		attachment.setSigned(true);
		String[] message = encode(s -> { s.setSigningCertificate(key); s.getAttachments().add(attachment); },
				WsseComponent::encodeSoapMessageSigned);
		// The reference drops the angle brackets of the Content-ID.
		assertTrue(message[1].contains("URI=\"cid:doc1\""));
		WsseComponent receiver = decode(message, null, r -> r.setVerificationCertificate(cert));
		assertTrue(receiver.isSigned());
		ByteBuffer content = new ByteBuffer();
		assertDoesNotThrow(() -> ((MimePart) receiver.getAttachments().get(0)).copyContentTo(content));
		assertEquals("Invoice 42\r\n", content.toString());
		String[] changed = {message[0], message[1].replace("Invoice 42", "Invoice 43")};
		assertEquals(1229, failure(() -> decode(changed, null, r -> r.setVerificationCertificate(cert))));
	}
}
