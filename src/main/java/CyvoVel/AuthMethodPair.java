package CyvoVel;

/**
 * A WS-Federation authentication method URI and the SAML URN that AuthMethodMapper maps it to.
 */
class AuthMethodPair {

	final String msUri;
	final String samlUrn;

	/**
	 * Neither value is checked; a null is kept as it is.
	 */
	AuthMethodPair(String msUri, String samlUrn) {
		this.msUri = msUri;
		this.samlUrn = samlUrn;
	}
}
