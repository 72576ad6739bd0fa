package CyvoVel;

/**
 * The SOAP 1.2 messages SamlTokenClient sends to a security token service: WS-Trust (February 2005)
 * RequestSecurityToken Issue requests with WS-Addressing headers and a WS-Security header that holds
 * a timestamp and the credentials. dates holds the timestamp's Created and Expires times.
 */
class WsTrustRequestBuilder {

	private static final String SOAP = "http://www.w3.org/2003/05/soap-envelope";
	private static final String WSA = "http://www.w3.org/2005/08/addressing";
	private static final String WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
	private static final String WSU = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
	private static final String WSP = "http://schemas.xmlsoap.org/ws/2004/09/policy";
	private static final String WST = "http://schemas.xmlsoap.org/ws/2005/02/trust";
	private static final String PASSWORD_TEXT = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordText";

	/**
	 * A request for a SAML token for appliesTo, signed in with a user name and password.
	 * @param samlVersion 1 asks for a SAML 2.0 assertion, any other value for SAML 1.1.
	 */
	static String buildIssueRequest(String[] dates, String user, String password, String appliesTo, String endpoint,
			int samlVersion) {
		// Only 1 asks for the SAML 2.0 token type. Any other value asks for the SAML 1 assertion
		// URN.
		String tokenType = samlVersion == 1 ? "urn:oasis:names:tc:SAML:2.0:assertion" : "urn:oasis:names:tc:SAML:1.0:assertion";
		// Each call makes a new message ID and a new UsernameToken Id.
		return envelope(dates, "urn:uuid:" + StringUtil.newId(), endpoint,
				buildUsernameToken(user, password, "uuid-" + StringUtil.newId()),
				appliesTo(appliesTo)
				+ "<wst:KeyType>http://schemas.xmlsoap.org/ws/2005/05/identity/NoProofKey</wst:KeyType>"
				+ "<wst:TokenType>" + tokenType + "</wst:TokenType>");
	}

	/**
	 * A request that hands a token (XML, such as an assertion or a UsernameToken) to the service at
	 * url for a token for domain under the policy.
	 */
	static String buildExchangeRequest(String[] dates, String token, String messageId, String domain, String url,
			String policy) {
		// The token is inserted as it is, not escaped, so it must already be well-formed XML. The
		// policy is escaped, as it sits in an attribute.
		return envelope(dates, messageId, url, token,
				appliesTo(domain) + "<wsp:PolicyReference URI=\"" + escape(policy) + "\"/>");
	}

	/** A WS-Security UsernameToken with the password as text, its Id given. */
	static String buildUsernameToken(String user, String password, String id) {
		// The password travels as plain text (PasswordText), escaped only for XML.
		return "<wsse:UsernameToken xmlns:wsse=\"" + WSSE + "\" xmlns:wsu=\"" + WSU + "\" wsu:Id=\"" + escape(id) + "\">"
				+ "<wsse:Username>" + escape(user) + "</wsse:Username>"
				+ "<wsse:Password Type=\"" + PASSWORD_TEXT + "\">" + escape(password) + "</wsse:Password>"
				+ "</wsse:UsernameToken>";
	}

	private static String appliesTo(String address) {
		return "<wsp:AppliesTo><wsa:EndpointReference><wsa:Address>" + escape(address)
				+ "</wsa:Address></wsa:EndpointReference></wsp:AppliesTo>";
	}

	private static String envelope(String[] dates, String messageId, String to, String token, String request) {
		return "<s:Envelope xmlns:s=\"" + SOAP + "\" xmlns:wsa=\"" + WSA + "\" xmlns:wsse=\"" + WSSE + "\" xmlns:wsu=\""
				+ WSU + "\" xmlns:wsp=\"" + WSP + "\" xmlns:wst=\"" + WST + "\">"
				+ "<s:Header>"
				+ "<wsa:Action s:mustUnderstand=\"1\">" + WST + "/RST/Issue</wsa:Action>"
				+ "<wsa:MessageID>" + escape(messageId) + "</wsa:MessageID>"
				+ "<wsa:ReplyTo><wsa:Address>" + WSA + "/anonymous</wsa:Address></wsa:ReplyTo>"
				+ "<wsa:To s:mustUnderstand=\"1\">" + escape(to) + "</wsa:To>"
				+ "<wsse:Security s:mustUnderstand=\"1\">"
				+ "<wsu:Timestamp wsu:Id=\"_0\"><wsu:Created>" + dates[0] + "</wsu:Created><wsu:Expires>" + dates[1]
				+ "</wsu:Expires></wsu:Timestamp>"
				+ token
				+ "</wsse:Security>"
				+ "</s:Header>"
				+ "<s:Body><wst:RequestSecurityToken>" + request
				+ "<wst:RequestType>" + WST + "/Issue</wst:RequestType>"
				+ "</wst:RequestSecurityToken></s:Body>"
				+ "</s:Envelope>";
	}

	private static String escape(String text) {
		// & is replaced first so the entities added after it are not escaped again: "<" gives
		// "&lt;", not "&amp;lt;". text must not be null.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
