package CyvoVel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * The ebMS 3.0 / AS4 message of an As4Base as it goes over the wire: a SOAP 1.2 envelope with
 * the eb:Messaging header, and the payloads as MIME attachments (SOAP with attachments), signed
 * and encrypted with WS-Security by a WsseComponent. To send, the messaging header, body and parts
 * are set and writeMessage writes the multipart message. To receive, the input stream holds the
 * message's header lines (Content-Type), an empty line and its body: readMessage reads the MIME
 * parts and the envelope, parseMessage then decrypts it and checks its signatures. The
 * WS-Security events go to the listener as its certificate events, where the certificates may be
 * set.
 */
class MessageBuilder implements SecurityCallback {

	private final WsseComponent wsse;
	private ComponentEventListener listener;
	private ConfigStore configStore;
	/**
	 * Every log is written until setLogOptions says otherwise.
	 */
	private String logOptions = "all";
	private String tempPath = "";
	private String ebPrefix = "eb3";
	private String messagingType = "ebms";
	private String pullList = "";
	private InputStream inputStream;

	MessageBuilder(Object listener, Object context) {
		// Any other kind of listener is dropped, and the events then go nowhere.
		if (listener instanceof ComponentEventListener) {
			this.listener = (ComponentEventListener) listener;
		}
		// The component gets this object as its callback, so its security events come back through
		// the on... methods below.
		wsse = new WsseComponent(this, context);
	}

	void reset() {
		wsse.reset();
		// The stream is cleared as well, so the next message needs setInputStream before
		// readMessage.
		inputStream = null;
	}

	// ---- settings ----

	void setConfigStore(ConfigStore configStore) {
		this.configStore = configStore;
	}

	/** Which logs are written ("all", or a list of "log", "in", "out", ...). */
	void setLogOptions(String logOptions) {
		// Null becomes "" so hasLogOption never fails, and the component filters its debug output
		// the same way.
		this.logOptions = logOptions == null ? "" : logOptions;
		wsse.setDebugFilter(this.logOptions);
	}

	boolean hasLogOption(String option) {
		// Case is ignored and options match as substrings: any list containing "all" turns on
		// every log.
		String options = logOptions.toLowerCase();
		return options.contains("all") || options.contains(option.toLowerCase());
	}

	void setLogLevel(int logLevel) {
		wsse.setLogLevel(logLevel);
	}

	/** The folder received payloads are kept in while they are large; "" for memory. */
	void setTempPath(String tempPath) {
		this.tempPath = tempPath == null ? "" : tempPath;
	}

	/** The kind of messaging header; "ebms" (eb:Messaging) is the one there is. */
	void setMessagingType(String messagingType) {
		this.messagingType = messagingType;
	}

	/** The prefix of the eb:Messaging header's elements. */
	void setEbPrefix(String ebPrefix) {
		this.ebPrefix = ebPrefix;
	}

	/** The ids (comma separated) of the pull requests the component made. */
	void setPullList(String pullList) {
		this.pullList = pullList;
	}

	void setSoapPrefix(String soapPrefix) {
		wsse.setSoapPrefix(soapPrefix);
	}

	String getSoapPrefix() {
		return wsse.getSoapPrefix();
	}

	/** 1 for SOAP 1.1, 2 for SOAP 1.2. */
	void setSoapVersion(int soapVersion) {
		wsse.setSoapVersion(soapVersion);
	}

	void setSigningCertificate(PublicKeyHolder certificate) {
		wsse.setSigningCertificate(certificate);
	}

	/** The hash of the RSA signature (SHA256, ...). */
	void setSignatureAlgorithm(String algorithm) {
		wsse.setSignatureMethod(algorithm);
	}

	/** Whether only the signing certificate signs (else the decryption certificate may). */
	void setForceSigningCert(boolean force) {
		wsse.setUseDefaultCertificate(force);
	}

	/** The signer's CA certificates (base64): they check the signer's chain of a message read. */
	void setCertificates(Vector certificates) {
		// Sets the same signer CA list as setCaCertificates.
		wsse.setSignerCaCerts(certificates);
	}

	void setCaCertificates(Vector certificates) {
		wsse.setSignerCaCerts(certificates);
	}

	void setVerifySignerCertChain(boolean verify) {
		wsse.setVerifySignerChain(verify);
	}

	void setDecryptionCertificate(PublicKeyHolder certificate) {
		wsse.setDecryptionCertificate(certificate);
	}

	void setVerificationCertificate(PublicKeyHolder certificate) {
		wsse.setVerificationCertificate(certificate);
	}

	/** The certificate the signature of the message read was checked with. */
	PublicKeyHolder getSignerCertificate() {
		// The component's verification certificate, which is the one the signature was checked
		// with.
		return wsse.getVerificationCertificate();
	}

	/** The certificates of the receivers the message is encrypted for; none: not encrypted. */
	void setRecipientCertificates(Vector certificates) {
		wsse.setRecipientCertificates(certificates);
	}

	void setEncryptionAlgorithm(String algorithm) {
		wsse.setEncryptionAlgorithm(algorithm);
	}

	void setKeyEncryptionAlgorithm(String algorithm) {
		wsse.setKeyEncryptionAlgorithm(algorithm);
	}

	/** The hash of RSA-OAEP key transport. */
	void setDigestAlgorithm(String algorithm) {
		wsse.setDigestAlgorithm(algorithm);
	}

	/** The hash of the signature references. */
	void setReferenceHashAlgorithm(String algorithm) {
		wsse.setDigestMethod(algorithm);
	}

	/** The hash of the OAEP mask generation function. */
	void setOaepDigestAlgorithm(String algorithm) {
		wsse.setOaepDigestAlgorithm(algorithm);
	}

	/** The OAEP parameters (hex), the component's InclusiveNamespacePrefixes setting. */
	void setOaepParams(String params) {
		wsse.setInclusiveNamespacePrefixes(params);
	}

	void setEncryptionSecurityTokenFormat(int format) {
		wsse.setEncryptionTokenFormat(format);
	}

	void setSigningSecurityTokenFormat(int format) {
		wsse.setSigningTokenFormat(format);
	}

	void setBuildInclusiveNamespaces(boolean build) {
		wsse.setInclusiveNamespacesEnabled(build);
	}

	/** Whether certificates are named by key identifier (the component's NormalizeIssuerSubject). */
	void setNormalizeIssuerSubject(boolean normalize) {
		wsse.setUseKeyIdentifier(normalize);
	}

	void setUseUsernameToken(boolean use) {
		wsse.setUsePassword(use);
	}

	void setUsername(String username) {
		wsse.setUsername(username);
	}

	void setPassword(String password) {
		wsse.setPassword(password);
	}

	void setPasswordType(int passwordType) {
		wsse.setPasswordType(passwordType);
	}

	void setUseNonce(boolean useNonce) {
		wsse.setUseNonce(useNonce);
	}

	/** Extra elements of the security header, which are signed. */
	void setWsseHeaderPayloadNodesCount(int count) {
		wsse.setExtraSigningElementCount(count);
	}

	void setWsseHeaderPayloadNode(int index, String xml) {
		wsse.setExtraSigningElement(index, xml);
	}

	/** The elements of the security header of a message read besides signatures, keys and tokens. */
	int getWsseHeaderPayloadNodesCount() {
		return wsse.getExtraSigningElementCount();
	}

	String getWsseHeaderPayloadNode(int index) {
		return wsse.getExtraSigningElement(index);
	}

	/** The ContentTransferEncoding setting of the parts (see PayloadData.transferEncodingName). */
	void setContentTransferEncoding(int encoding) {
		wsse.setTransferEncoding(PayloadData.transferEncodingName(encoding));
	}

	/** The lifetime in seconds of a Timestamp in the security header; 0 for none. */
	void setTtl(int ttl) {
		wsse.setTimestampTtl(ttl);
	}

	void setSignTtl(boolean sign) {
		wsse.setSignTimestamp(sign);
	}

	/** Whether a message without attachments goes as a plain SOAP message. */
	void setEnableSendingSoap(boolean enable) {
		wsse.setEnableSendingSoap(enable);
	}

	/** A setting of the WS-Security component ("Name=value"). */
	void addConfig(String setting) {
		wsse.config(setting);
	}

	// ---- the message to send ----

	/** The eb:Messaging element, which goes into the SOAP header and is signed. */
	void setMessagingHeader(String xml) {
		wsse.setSignedHeaderContent(xml);
	}

	/** The wsu:Id of the eb:Messaging element. */
	void setSecurityId(String id) {
		wsse.setSignedElementId(id);
	}

	/** The content of the SOAP body. */
	void setBodyContent(String xml) {
		wsse.setSignedBodyContent(xml);
	}

	/** The attachments (MimePart, PayloadData); the parts of a message read once they are read. */
	Vector getParts() {
		return wsse.getAttachments();
	}

	/**
	 * Writes the message: each payload is taken in, signed when there is a signing certificate
	 * and encrypted when there are recipient certificates.
	 * @return the value of its Content-Type header.
	 */
	String writeMessage(OutputStream out) {
		// Set before encoding, so the component's log of this message goes to the file.
		useLog();
		Vector parts = getParts();
		for (int i = 0; i < parts.size(); i++) {
			MimePart part = (MimePart) parts.get(i);
			// Payload content is loaded before the component encodes the parts.
			if (part instanceof PayloadData) {
				((PayloadData) part).loadContent();
			}
			// Every part is marked signed, and encrypted only while at least one recipient
			// certificate is set. The flags are set again on each write.
			part.setSigned(true);
			part.setEncrypted(wsse.getRecipientCertificates().size() > 0);
		}
		wsse.setOutputStream(out);
		try {
			wsse.encodeSoapMessage();
		} catch (As4Exception e) {
			throw e;
		} catch (ComponentException e) {
			throw new As4Exception(e.getCode(), e.getMessage());
		}
		// The header text is "Content-Type: value"; everything after the first colon, trimmed, is
		// returned. Without a colon the whole text is returned.
		String header = wsse.getHeaderXml();
		return header.substring(header.indexOf(':') + 1).trim();
	}

	// ---- the message received ----

	void setInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
	}

	/** The XPath of the element that must be in the header, decrypted if need be (eb:Messaging). */
	void setMessagingPath(String path) {
		wsse.setRequiredElementPath(path);
	}

	/**
	 * Reads the header lines of the message up to the empty line, then its MIME parts and its
	 * SOAP envelope.
	 */
	void readMessage() throws IOException {
		useLog();
		StringBuilder headers = new StringBuilder();
		// Stops at the first empty line, which ends the header lines. The stream is then at the
		// body.
		for (String line = As4Base.readLine(inputStream); line.length() > 0; line = As4Base.readLine(inputStream)) {
			headers.append(line).append("\r\n");
		}
		// The added empty line ends the header block the parser reads.
		wsse.parseContentType(headers + "\r\n");
		wsse.setInputStream(inputStream);
		wsse.readSoapStream();
	}

	/** The eb:Messaging element of the message read. */
	String getHeaderXml() {
		return wsse.getSignedHeaderContent();
	}

	/** The SOAP envelope: the one read (decrypted once parsed), or the one written. */
	String getSoapMessage() {
		return wsse.getSoapContent();
	}

	/**
	 * Decrypts the message read and checks its signatures.
	 * @throws As4Exception with the code of the WS-Security error.
	 */
	void parseMessage() {
		try {
			wsse.processSecurityHeaders();
		} catch (As4Exception e) {
			throw e;
		} catch (ComponentException e) {
			throw new As4Exception(e.getCode(), e.getMessage());
		}
	}

	boolean isSigned() {
		return wsse.isSigned();
	}

	boolean isEncrypted() {
		// True when the message read was decrypted.
		return wsse.isDecrypted();
	}

	/** Sets the buffer to the path of the security header of the message read. */
	void getDecodedMessage(ByteBuffer securityPath) {
		TextBuffer path = new TextBuffer();
		wsse.appendSecurityPath(path);
		securityPath.setText(path.getText());
	}

	/** The attachment with the Content-ID, as it is now (decrypted once parsed); null when there is none. */
	PayloadData getPart(String contentId) {
		MimePart part;
		try {
			part = wsse.readPartById(contentId);
		} catch (As4Exception e) {
			throw e;
		} catch (ComponentException e) {
			throw new As4Exception(e.getCode(), e.getMessage());
		}
		// The part is wrapped with tempPath, so large content is kept in that folder; "" keeps it
		// in memory.
		return part == null ? null : new PayloadData(part, tempPath);
	}

	/** The SOAP body as a payload. */
	PayloadData getBodyPart() {
		PayloadData body = new PayloadData();
		// The body is always labelled application/xml.
		body.setContentType("application/xml");
		body.setContent(getBodyBytes());
		return body;
	}

	/** The content of the SOAP body. */
	byte[] getBodyBytes() {
		return wsse.getSignedBodyBytes();
	}

	/** The WS-Security component logs to the log files of the config store once it is opened. */
	private void useLog() {
		// Only once the store is loaded and names a log file; otherwise no log writer is set here.
		if (configStore != null && configStore.isConfigLoaded() && configStore.getLogFileName().length() > 0) {
			wsse.setLogWriter(new LogWriter(configStore.getLogFileName()));
		}
	}

	// ---- WS-Security events ----

	@Override
	public void onLog(String level, String message) {
		if (listener != null) {
			listener.onLog(level, message);
		}
	}

	@Override
	public void onRecipientKeyInfo(String issuer, String serialNumber, String keyIdentifier, String algorithm) {
		if (listener != null) {
			// A recipient's key info reaches the listener as its decryption-certificate event.
			listener.onDecryptionCertificate(issuer, serialNumber, keyIdentifier, algorithm);
		}
	}

	@Override
	public void onSignerKeyInfo(String issuer, String serialNumber, String keyIdentifier, byte[] certificate) {
		if (listener != null) {
			// A signer's key info reaches the listener as its verification-certificate event,
			// where the certificate may be set.
			listener.onVerificationCertificate(issuer, serialNumber, keyIdentifier, certificate);
		}
	}

	/** A UsernameToken is not accepted: the AS4 components check none. */
	@Override
	public void onUsernameToken(String user, String[] password, String passwordType, boolean[] accept) {
	}
}
