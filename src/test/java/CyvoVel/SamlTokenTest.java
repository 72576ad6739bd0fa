package CyvoVel;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Vector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import sts.StsStandIn;

/** SamlTokenClient against the STS stand-in (stubs/sts) and on assertions given as text; AuthMethodMapper. */
class SamlTokenTest {

	static final String CLAIMS = "http://schemas.xmlsoap.org/ws/2005/05/identity/claims/";
	static final String MS = "http://schemas.microsoft.com/ws/2008/06/identity/";
	static final String MS_AM = MS + "authenticationmethod/";

	@TempDir
	static Path dir;
	static String certificate;
	static PublicKeyHolder key;
	static HttpServer plain, encrypting;

	@BeforeAll
	static void start() throws Exception {
		Process p = new ProcessBuilder("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "k.pem", "-out",
				"c.pem", "-subj", "/CN=client", "-days", "2").directory(dir.toFile()).redirectErrorStream(true).start();
		p.getInputStream().readAllBytes();
		assertEquals(0, p.waitFor());
		byte[] pem = Files.readAllBytes(dir.resolve("c.pem"));
		certificate = new String(pem).replaceAll("-----[A-Z ]+-----|\\s", "");
		key = new PublicKeyHolder((Files.readString(dir.resolve("k.pem")) + new String(pem)).getBytes());
		plain = StsStandIn.start("alice", "alice-pass", null);
		encrypting = StsStandIn.start("alice", "alice-pass",
				(X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(pem)));
	}

	@AfterAll
	static void stop() {
		plain.stop(0);
		encrypting.stop(0);
	}

	static SamlTokenClient client(HttpServer sts, String password) {
		SamlTokenClient client = new SamlTokenClient(null, null);
		client.setFederationType(2);
		client.setStsAuthUrl("http://127.0.0.1:" + sts.getAddress().getPort() + "/sts");
		client.setUserName("alice");
		client.setPassword(password);
		client.setAppliesTo("urn:app:orders");
		client.setSamlVersion(1);
		return client;
	}

	/** Subject, audience and validity (the request's timestamp, 5 minutes); the sign-in settings stay. */
	static void assertToken(SamlTokenClient client) {
		assertEquals("alice", client.getNameId());
		assertEquals("urn:app:orders", client.getTokenAudience());
		assertEquals(Instant.parse(client.getNotBefore()).plusSeconds(300), Instant.parse(client.getNotOnOrAfter()));
		assertTrue(client.getAssertionId().startsWith("_"));
		assertEquals("alice", client.getUserName());
		assertEquals("alice-pass", client.getPassword());
	}

	static Vector<String> claimTypes(SamlTokenClient client) {
		Vector<String> types = new Vector<String>();
		for (Object claim : client.getClaims()) {
			types.add(((Claim) claim).getType().replace(CLAIMS, "").replace(MS + "claims/", ""));
		}
		return types;
	}

	@Test
	void getsATokenFromTheStsAndReadsItAgainAndAgain() {
		SamlTokenClient client = client(plain, "alice-pass");
		for (int i = 0; i < 2; i++) {
			client.acquireAssertion();
			assertToken(client);
		}
		assertEquals("[nameidentifier, authenticationinstant, authenticationmethod]", claimTypes(client).toString());
		assertTrue(client.config("RawRequest").contains("<wsse:Username>alice</wsse:Username>"));
	}

	@Test
	void decryptsAnEncryptedAssertion() {
		SamlTokenClient client = client(encrypting, "alice-pass");
		client.setDecryptionKey(key);
		client.acquireAssertion();
		assertToken(client);
		assertTrue(client.getAssertion().contains("EncryptedData"));
		client.config("DecryptAssertion=true");
		assertTrue(client.getAssertion().contains(">alice</saml:NameID>"));
	}

	@Test
	void aFaultOfTheStsIsThrownWithItsReason() {
		ComponentException e = assertThrows(ComponentException.class, client(plain, "wrong")::acquireAssertion);
		assertEquals("The user name or password is wrong.", e.getMessage());
	}

	@Test
	void loadsSaml11AndSaml20Assertions() {
		SamlTokenClient client = new SamlTokenClient(null, null);
		String saml11 = "<saml:Assertion xmlns:saml=\"urn:oasis:names:tc:SAML:1.0:assertion\" MajorVersion=\"1\" MinorVersion=\"1\""
				+ " AssertionID=\"_a1\" Issuer=\"urn:issuer:one\" IssueInstant=\"2024-05-01T10:00:00Z\">"
				+ "<saml:Conditions NotBefore=\"2024-05-01T10:00:00Z\" NotOnOrAfter=\"2024-05-01T11:00:00Z\"><saml:AudienceRestrictionCondition>"
				+ "<saml:Audience>urn:app:one</saml:Audience></saml:AudienceRestrictionCondition></saml:Conditions>"
				+ "<saml:AttributeStatement><saml:Subject><saml:NameIdentifier>bob@example.org</saml:NameIdentifier></saml:Subject>"
				+ "<saml:Attribute AttributeName=\"name\" AttributeNamespace=\"" + CLAIMS.substring(0, CLAIMS.length() - 1) + "\">"
				+ "<saml:AttributeValue>Bob</saml:AttributeValue></saml:Attribute></saml:AttributeStatement>"
				+ "<saml:AuthenticationStatement AuthenticationMethod=\"" + MS_AM + "password\" AuthenticationInstant=\"2024-05-01T10:00:00Z\">"
				+ "<saml:Subject><saml:NameIdentifier>bob@example.org</saml:NameIdentifier></saml:Subject></saml:AuthenticationStatement>"
				+ "</saml:Assertion>";
		client.loadAssertion(saml11);
		assertEquals(0, client.getSamlVersion());
		assertEquals("_a1 urn:issuer:one 2024-05-01T10:00:00Z urn:app:one 2024-05-01T11:00:00Z Bob", client.getAssertionId() + " "
				+ client.getRealmUrl() + " " + client.getIssueInstant() + " " + client.getTokenAudience() + " " + client.getNotOnOrAfter()
				+ " " + client.getNameId());
		assertEquals("[nameidentifier, name, authenticationmethod, authenticationinstant]", claimTypes(client).toString());
		assertNull(client.getSecurityToken());

		client.loadAssertion("<Assertion xmlns=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"_a2\" IssueInstant=\"2024-05-01T10:00:00Z\""
				+ " Version=\"2.0\"><Issuer>urn:issuer:two</Issuer><ds:Signature xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\">"
				+ "<ds:KeyInfo><ds:X509Data><ds:X509Certificate>" + certificate + "</ds:X509Certificate></ds:X509Data></ds:KeyInfo>"
				+ "</ds:Signature><Subject><NameID>carol</NameID></Subject><Conditions NotBefore=\"2024-05-01T10:00:00Z\""
				+ " NotOnOrAfter=\"2024-05-01T11:00:00Z\"><AudienceRestriction><Audience>urn:app:two</Audience></AudienceRestriction>"
				+ "</Conditions><AttributeStatement><Attribute Name=\"" + CLAIMS + "role\"><AttributeValue>admin</AttributeValue>"
				+ "<AttributeValue>user</AttributeValue></Attribute></AttributeStatement></Assertion>");
		assertEquals(1, client.getSamlVersion());
		assertEquals("_a2 urn:issuer:two urn:app:two 2024-05-01T10:00:00Z carol", client.getAssertionId() + " " + client.getRealmUrl()
				+ " " + client.getTokenAudience() + " " + client.getNotBefore() + " " + client.getNameId());
		assertEquals("[nameidentifier, role, role]", claimTypes(client).toString());
		assertEquals("user", ((Claim) client.getClaims().get(2)).getValue());
		assertEquals(key.getPublicKey(), client.getSecurityToken().getPublicKey());

		// An assertion without Conditions or key keeps nothing of the one before; a key the caller set stays.
		client.loadAssertion(saml11.replaceAll("<saml:Conditions.*</saml:Conditions>", ""));
		assertEquals("  ", client.getTokenAudience() + " " + client.getNotBefore() + " " + client.getNotOnOrAfter());
		assertNull(client.getSecurityToken());
		client.setSecurityToken(key);
		client.loadAssertion(saml11);
		assertSame(key, client.getSecurityToken());
	}

	@Test
	void mapsTheAuthenticationMethodsItHolds() {
		assertEquals("urn:oasis:names:tc:SAML:1.0:am:password", AuthMethodMapper.toSamlUrn(MS_AM + "password", 0));
		assertEquals("urn:oasis:names:tc:SAML:2.0:ac:classes:Password", AuthMethodMapper.toSamlUrn(MS_AM + "password", 2));
		assertEquals("urn:oasis:names:tc:SAML:1.0:am:HardwareToken", AuthMethodMapper.toSamlUrn(MS_AM + "hardwaretoken", 1));
		assertEquals(MS_AM + "hardwaretoken", AuthMethodMapper.toSamlUrn(MS_AM + "hardwaretoken", 2));
		assertEquals("urn:oasis:names:tc:SAML:2.0:ac:classes:Smartcard", AuthMethodMapper.toSamlUrn(MS_AM + "smartcard", 2));
		assertEquals(MS_AM + "smartcard", AuthMethodMapper.toSamlUrn(MS_AM + "smartcard", 1));
	}
}
