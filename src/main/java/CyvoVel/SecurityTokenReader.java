package CyvoVel;

/**
 * Reads the certificate of a SAML assertion (the document element of the input) into a
 * PublicKeyHolder: the X509Certificate in the KeyInfo of the assertion's signature or, for an
 * unsigned assertion, in the KeyInfo of its subject confirmation (holder of key). Where the subject stands
 * depends on the SAML version: 1 (SAML 2.0) a child of the assertion, 0 (SAML 1.1) in a statement.
 * A certificate that cannot be read is reported as an error event of the client.
 */
class SecurityTokenReader {

	private final Object context;
	private final int samlVersion;
	private SamlTokenClient client;
	private String input = "";
	private PublicKeyHolder securityToken;

	SecurityTokenReader(Object owner, Object context, int samlVersion) {
		this.context = context;
		this.samlVersion = samlVersion;
	}

	void setClient(SamlTokenClient client) {
		this.client = client;
	}

	void setInput(String xml) {
		input = xml;
	}

	/**
	 * @throws ComponentException (606) when the assertion holds no certificate.
	 */
	void read() {
		// The signature's KeyInfo is tried first; the subject confirmation is used only when the
		// signature holds no certificate.
		String[] paths = {"/Assertion/Signature",
				samlVersion == 1 ? "/Assertion/Subject/SubjectConfirmation/SubjectConfirmationData"
						: "/Assertion/*/Subject/SubjectConfirmation"};
		XmlDocument document = new XmlDocument(null, context);
		document.parse(input);
		for (String path : paths) {
			if (document.exists(path + "/KeyInfo/X509Data/X509Certificate")) {
				PublicKeyHolder holder = new PublicKeyHolder();
				ErrorList errors = new ErrorList();
				new XmlKeyInfo().parseKeyInfo(errors, document, input, path, holder, false);
				// When the certificate cannot be read, the token is left as it was, and 611 is
				// reported only if a client is set.
				if (errors.isEmpty()) {
					securityToken = holder;
				} else if (client != null) {
					client.fireError(611, errors.get(0).getMessage());
				}
				// Once a path holds a certificate, the read ends there, even when that certificate
				// failed, so 606 is not thrown.
				return;
			}
		}
		throw new ComponentException(606, "The assertion holds no certificate.");
	}

	/** The key read, or null when there was none that could be read. */
	PublicKeyHolder getSecurityToken() {
		return securityToken;
	}
}
