/*
 * StsStandIn: a stand-in for a WS-Trust security token service (STS), for trying SamlTokenClient
 * here. An STS is a sign-in service that cannot be had on this machine, so this small server (JDK
 * HttpServer on 127.0.0.1) takes its place. It answers the SOAP 1.2 RequestSecurityToken Issue
 * request that SamlTokenClient sends (WS-Trust February 2005, a UsernameToken and a Timestamp in the
 * WS-Security header) with a RequestSecurityTokenResponse holding a SAML 2.0 assertion made from the
 * request: the user name as the subject's NameID, the AppliesTo address as the audience and the
 * Timestamp's Created and Expires as NotBefore and NotOnOrAfter. Given a certificate, it encrypts the
 * assertion to it (XML Encryption by Apache Santuario: AES-256-CBC, the key wrapped with RSA-OAEP)
 * as an EncryptedAssertion. It knows one user and password; a wrong one, a request for any other
 * token type or a message that is no such request gets a SOAP fault (HTTP 500). The assertion is not
 * signed.
 *
 * Tests: HttpServer s = StsStandIn.start("alice", "alice-pass", certificateOrNull); the STS address
 * is http://127.0.0.1:<s.getAddress().getPort()>/sts (any path will do); s.stop(0) ends it.
 */
package sts;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.UUID;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.apache.xml.security.encryption.EncryptedData;
import org.apache.xml.security.encryption.EncryptedKey;
import org.apache.xml.security.encryption.XMLCipher;
import org.apache.xml.security.keys.KeyInfo;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class StsStandIn {

	static final String SOAP = "http://www.w3.org/2003/05/soap-envelope";
	static final String WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
	static final String WSU = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
	static final String WSA = "http://www.w3.org/2005/08/addressing";
	static final String WST = "http://schemas.xmlsoap.org/ws/2005/02/trust";
	static final String SAML2 = "urn:oasis:names:tc:SAML:2.0:assertion";

	static {
		org.apache.xml.security.Init.init();
	}

	/** Starts the stand-in on 127.0.0.1 on a free port; encryptTo, when not null, gets the assertions encrypted to it. */
	public static HttpServer start(String user, String password, X509Certificate encryptTo) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			try {
				String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				reply(exchange, 200, issue(parse(request), user, password, encryptTo));
			} catch (Fault f) {
				reply(exchange, 500, fault(f.code, f.getMessage()));
			} catch (Exception e) {
				reply(exchange, 500, fault("Receiver", "The stand-in failed: " + e));
			}
		});
		server.start();
		return server;
	}

	/** A SOAP fault: a subcode of WS-Trust (or the SOAP code Receiver) and its reason. */
	static class Fault extends Exception {
		final String code;

		Fault(String code, String reason) {
			super(reason);
			this.code = code;
		}
	}

	static String issue(Document request, String user, String password, X509Certificate encryptTo) throws Exception {
		Element header = child(request.getDocumentElement(), SOAP, "Header");
		Element body = child(request.getDocumentElement(), SOAP, "Body");
		Element security = child(header, WSSE, "Security");
		Element token = child(security, WSSE, "UsernameToken");
		Element timestamp = child(security, WSU, "Timestamp");
		Element rst = child(body, WST, "RequestSecurityToken");
		if (!(WST + "/Issue").equals(text(rst, WST, "RequestType"))) {
			throw new Fault("InvalidRequest", "Only Issue requests are served.");
		}
		if (!user.equals(text(token, WSSE, "Username")) || !password.equals(text(token, WSSE, "Password"))) {
			throw new Fault("FailedAuthentication", "The user name or password is wrong.");
		}
		if (!SAML2.equals(text(rst, WST, "TokenType"))) {
			throw new Fault("BadRequest", "Only SAML 2.0 tokens (" + SAML2 + ") are issued.");
		}
		String appliesTo = text(child(child(rst, "http://schemas.xmlsoap.org/ws/2004/09/policy", "AppliesTo"), WSA, "EndpointReference"),
				WSA, "Address");
		String created = text(timestamp, WSU, "Created");
		String expires = text(timestamp, WSU, "Expires");
		String now = Instant.now().toString();
		String assertion = "<saml:Assertion xmlns:saml=\"" + SAML2 + "\" ID=\"_" + UUID.randomUUID() + "\" IssueInstant=\"" + now
				+ "\" Version=\"2.0\"><saml:Issuer>urn:sts:stand-in</saml:Issuer>"
				+ "<saml:Subject><saml:NameID Format=\"urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified\">" + escape(user)
				+ "</saml:NameID><saml:SubjectConfirmation Method=\"urn:oasis:names:tc:SAML:2.0:cm:bearer\"/></saml:Subject>"
				+ "<saml:Conditions NotBefore=\"" + escape(created) + "\" NotOnOrAfter=\"" + escape(expires) + "\">"
				+ "<saml:AudienceRestriction><saml:Audience>" + escape(appliesTo) + "</saml:Audience></saml:AudienceRestriction>"
				+ "</saml:Conditions>"
				+ "<saml:AuthnStatement AuthnInstant=\"" + now + "\"><saml:AuthnContext><saml:AuthnContextClassRef>"
				+ "urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport</saml:AuthnContextClassRef>"
				+ "</saml:AuthnContext></saml:AuthnStatement></saml:Assertion>";
		if (encryptTo != null) {
			assertion = encrypt(assertion, encryptTo);
		}
		return "<s:Envelope xmlns:s=\"" + SOAP + "\" xmlns:a=\"" + WSA + "\"><s:Header>"
				+ "<a:Action s:mustUnderstand=\"1\">" + WST + "/RSTR/Issue</a:Action></s:Header><s:Body>"
				+ "<t:RequestSecurityTokenResponse xmlns:t=\"" + WST + "\"><t:TokenType>" + SAML2 + "</t:TokenType>"
				+ "<t:RequestedSecurityToken>" + assertion + "</t:RequestedSecurityToken>"
				+ "</t:RequestSecurityTokenResponse></s:Body></s:Envelope>";
	}

	/** The assertion as a SAML EncryptedAssertion: AES-256-CBC, its key wrapped for the certificate's RSA key. */
	static String encrypt(String assertion, X509Certificate certificate) throws Exception {
		Document document = parse("<saml:EncryptedAssertion xmlns:saml=\"" + SAML2 + "\">" + assertion + "</saml:EncryptedAssertion>");
		KeyGenerator generator = KeyGenerator.getInstance("AES");
		generator.init(256);
		SecretKey key = generator.generateKey();
		XMLCipher keyCipher = XMLCipher.getInstance(XMLCipher.RSA_OAEP);
		keyCipher.init(XMLCipher.WRAP_MODE, certificate.getPublicKey());
		EncryptedKey encryptedKey = keyCipher.encryptKey(document, key);
		XMLCipher cipher = XMLCipher.getInstance(XMLCipher.AES_256);
		cipher.init(XMLCipher.ENCRYPT_MODE, key);
		EncryptedData data = cipher.getEncryptedData();
		KeyInfo keyInfo = new KeyInfo(document);
		keyInfo.add(encryptedKey);
		data.setKeyInfo(keyInfo);
		cipher.doFinal(document, (Element) document.getDocumentElement().getFirstChild(), false);
		StringWriter out = new StringWriter();
		var transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		transformer.transform(new DOMSource(document), new StreamResult(out));
		return out.toString();
	}

	static String fault(String code, String reason) {
		boolean receiver = code.equals("Receiver");
		return "<s:Envelope xmlns:s=\"" + SOAP + "\"><s:Body><s:Fault><s:Code><s:Value>" + (receiver ? "s:Receiver" : "s:Sender")
				+ "</s:Value>" + (receiver ? "" : "<s:Subcode><s:Value xmlns:t=\"" + WST + "\">t:" + code + "</s:Value></s:Subcode>")
				+ "</s:Code><s:Reason><s:Text xml:lang=\"en\">" + escape(reason) + "</s:Text></s:Reason>"
				+ "</s:Fault></s:Body></s:Envelope>";
	}

	static Document parse(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		try {
			return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (org.xml.sax.SAXException e) {
			throw new Fault("InvalidRequest", "The request is not XML: " + e.getMessage());
		}
	}

	/** The first child element of that name; a fault when there is none. */
	static Element child(Element parent, String namespace, String name) throws Fault {
		NodeList children = parent.getElementsByTagNameNS(namespace, name);
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i).getParentNode() == parent) {
				return (Element) children.item(i);
			}
		}
		throw new Fault("InvalidRequest", "The request has no " + name + " in " + parent.getLocalName() + ".");
	}

	static String text(Element parent, String namespace, String name) throws Fault {
		return child(parent, namespace, name).getTextContent().trim();
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static void reply(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
