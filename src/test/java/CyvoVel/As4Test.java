package CyvoVel;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** AS4 on loopback: the project's As4Client sending to its As4Server; keys by keytool. */
class As4Test {

	@TempDir
	static Path dir;
	static PublicKeyHolder aKey, aCert, bKey, bCert, cKey;
	static As4Server server;
	static final Vector<String> serverLog = new Vector<String>();
	static final byte[] XML = "<Invoice xmlns=\"urn:t\"><Total>42</Total></Invoice>".getBytes();
	static final byte[] BIN = new byte[5000];

	static class Log implements ComponentEventListener {
		final Vector<String> lines;
		Log(Vector<String> lines) { this.lines = lines; }
		public void onLog(String level, String message) { lines.add(level + " " + message); }
		public void onPacket(String direction, byte[] message) {}
		public void onDecryptionCertificate(String issuer, String serial, String keyId, String algorithm) {}
		public void onVerificationCertificate(String issuer, String serial, String keyId, byte[] certificate) {}
		public void onReceiptErrors(String messageId, String[] errors, String receiptId, boolean[] warnings) {}
	}

	@BeforeAll
	static void start() throws Exception {
		new java.util.Random(7).nextBytes(BIN);
		PublicKeyHolder[] a = keys("a"), b = keys("b");
		aKey = a[0]; aCert = a[1]; bKey = b[0]; bCert = b[1]; cKey = keys("c")[0];
		server = new As4Server(new Log(serverLog));
		server.setDecryptionCertificate(bKey);
		server.setSigningCertificate(bKey);
		server.setVerificationCertificate(aCert);
		server.setTempDirectory(dir.resolve("in").toString());
		server.setLogFilePath(dir.resolve("log").resolve("as4").toString());
		server.config("DetectDuplicates=true");
		server.config("TempPath=" + dir);
		server.listen("127.0.0.1", 0);
	}

	@AfterAll
	static void stop() {
		server.shutdown();
	}

	/** A key with its self-signed certificate, and the certificate alone (PEM). */
	static PublicKeyHolder[] keys(String name) throws Exception {
		Path store = dir.resolve(name + ".p12");
		Process p = new ProcessBuilder("keytool", "-genkeypair", "-alias", name, "-keyalg", "RSA", "-keysize", "2048",
				"-dname", "CN=" + name, "-validity", "2", "-storetype", "PKCS12", "-keystore", store.toString(),
				"-storepass", "secret").redirectErrorStream(true).start();
		p.getInputStream().readAllBytes();
		assertEquals(0, p.waitFor());
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(Files.newInputStream(store), "secret".toCharArray());
		String cert = pem("CERTIFICATE", ks.getCertificate(name).getEncoded());
		String key = pem("PRIVATE KEY", ks.getKey(name, "secret".toCharArray()).getEncoded());
		return new PublicKeyHolder[] {new PublicKeyHolder((key + cert).getBytes()), new PublicKeyHolder(cert.getBytes())};
	}

	static String pem(String label, byte[] der) {
		return "-----BEGIN " + label + "-----\n" + Base64.getMimeEncoder().encodeToString(der) + "\n-----END " + label + "-----\n";
	}

	/** A client with two payloads, compressed, signed with signer and encrypted for the server. */
	static As4Client client(PublicKeyHolder signer, Vector<String> log) {
		As4Client client = new As4Client(new Log(log));
		client.setUrl("http://127.0.0.1:" + server.getLocalPort() + "/as4");
		client.getFromParty().addId("urn:a", "");
		client.getFromParty().setRole("http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/initiator");
		client.getToParty().addId("urn:b", "");
		client.getToParty().setRole("http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/responder");
		client.setService("urn:invoices");
		client.setAction("deliver");
		client.setCompressionType(1);
		client.setSigningCertificate(signer);
		client.setEncryptionCertificate(bCert);
		client.setVerificationCertificate(bCert);
		client.config("FireEDILogInEvent=true");
		String[][] parts = {{"invoice.xml", "application/xml"}, {"scan.bin", "application/octet-stream"}};
		for (int i = 0; i < 2; i++) {
			PayloadPart part = new PayloadPart();
			part.setName(parts[i][0]);
			part.setMimeType(parts[i][1]);
			part.setData(i == 0 ? XML : BIN);
			client.getPayloadParts().add(part);
		}
		return client;
	}

	@Test
	void sendsCompressedSignedEncryptedMessageAndGetsSignedReceipt() {
		Vector<String> log = new Vector<String>();
		client(aKey, log).sendFiles();
		String out = log.stream().filter(l -> l.startsWith("out ")).findFirst().get();
		assertTrue(out.contains("CipherReference") && out.contains("application/gzip") && out.contains("SignatureValue"), out);
		assertFalse(out.contains("<Total>42</Total>"));
		String in = log.stream().filter(l -> l.startsWith("in ")).findFirst().get();
		assertTrue(in.contains("NonRepudiationInformation") && in.contains("SignatureValue"), in);
	}

	@Test
	void receiverStoresThePayloadsAsSent() throws Exception {
		As4Client client = client(aKey, new Vector<String>());
		client.config("TempPath=" + dir);
		client.sendFiles();
		assertArrayEquals(XML, Files.readAllBytes(dir.resolve("in").resolve("invoice.xml")));
		assertArrayEquals(BIN, Files.readAllBytes(dir.resolve("in").resolve("scan.bin")));
	}

	@Test
	void corruptGzipPayloadIsRefused() throws Exception {
		As4Client client = client(aKey, new Vector<String>());
		client.setCompressionType(0);
		java.io.ByteArrayOutputStream gz = new java.io.ByteArrayOutputStream();
		GzipOutputStream out = new GzipOutputStream(gz);
		out.write(BIN);
		out.close();
		byte[] data = gz.toByteArray();
		data[data.length / 2] ^= 1;
		PayloadPart part = (PayloadPart) client.getPayloadParts().get(1);
		part.setData(data);
		part.addProperty(new MessageProperty("CompressionType", "application/gzip"));
		assertThrows(As4Exception.class, client::sendFiles);
		assertTrue(serverLog.toString().contains("Bad GZIP format."), serverLog.toString());
	}

	@Test
	void detectsDuplicateMessage() throws Exception {
		As4Client client = client(aKey, new Vector<String>());
		client.setMessageId("dup-1@test");
		client.sendFiles();
		assertFalse(serverLog.toString().contains("Duplicate message detected with Id: dup-1@test"));
		client.sendFiles();
		assertTrue(serverLog.toString().contains("Duplicate message detected with Id: dup-1@test"));
		// the id file holds the message (checkFile wrote the file's name)
		assertTrue(Files.readString(dir.resolve("log").resolve("{dup-1%40test}")).contains("dup-1@test</eb3:MessageId>"));
	}

	@Test
	void detectsDuplicatePullRequest() throws Exception {
		String pull = "<S:Envelope xmlns:S=\"http://www.w3.org/2003/05/soap-envelope\"><S:Header>"
				+ "<eb3:Messaging xmlns:eb3=\"http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/\"><eb3:SignalMessage>"
				+ "<eb3:MessageInfo><eb3:Timestamp>2024-01-01T00:00:00Z</eb3:Timestamp><eb3:MessageId>pull-1@test</eb3:MessageId>"
				+ "</eb3:MessageInfo><eb3:PullRequest mpc=\"urn:mpc\"/></eb3:SignalMessage></eb3:Messaging></S:Header><S:Body/></S:Envelope>";
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getLocalPort() + "/"))
				.header("Content-Type", "application/soap+xml").POST(HttpRequest.BodyPublishers.ofString(pull)).build();
		for (int i = 0; i < 2; i++) {
			String answer = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
			assertTrue(answer.contains("EBMS:0006"), answer);
			assertEquals(i == 1, serverLog.toString().contains("Duplicate message detected with Id: pull-1@test"));
		}
	}

	@Test
	void badSignatureGetsEbmsError() {
		As4Exception e = assertThrows(As4Exception.class, () -> client(cKey, new Vector<String>()).sendFiles());
		assertEquals(1213, e.getCode());
		assertTrue(e.getMessage().contains("EBMS:0101 FailedAuthentication"), e.getMessage());
	}

	@Test
	void receiverNotListening() throws Exception {
		As4Client client = client(aKey, new Vector<String>());
		try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
			client.setUrl("http://127.0.0.1:" + socket.getLocalPort() + "/");
		}
		assertEquals(1224, assertThrows(As4Exception.class, client::sendFiles).getCode());
	}

	@Test
	void asyncReceiptStoreKeepsTheFileInItsFolder() {
		As4Client client = client(aKey, new Vector<String>());
		client.setAsyncReceiptInfoDir(dir.resolve("async").toString());
		client.setMessageId("../escaped@test");
		assertEquals(1215, assertThrows(As4Exception.class, client::sendFiles).getCode());
		assertFalse(Files.exists(dir.resolve("escaped@test.msg")));
	}
}
