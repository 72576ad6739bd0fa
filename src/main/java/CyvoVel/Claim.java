package CyvoVel;

import java.util.Hashtable;

/**
 * A claim read from a SAML assertion: its type and value URIs, the type of the value, the issuer
 * and the original issuer, and properties such as the name format (property URI to value).
 */
public class Claim {

	private final String type;
	private final String value;
	private final String valueType;
	private final String issuer;
	private final String originalIssuer;
	/**
	 * A Hashtable refuses null keys and values, so setProperty with either throws
	 * NullPointerException.
	 */
	private final Hashtable<String, String> properties = new Hashtable<String, String>();

	public Claim(String type, String value, String valueType, String issuer, String originalIssuer) {
		this.type = type;
		this.value = value;
		this.valueType = valueType;
		this.issuer = issuer;
		this.originalIssuer = originalIssuer;
	}

	public String getType() {
		return type;
	}

	public String getValue() {
		return value;
	}

	public void setProperty(String name, String value) {
		// A second value for the same property URI replaces the first.
		properties.put(name, value);
	}
}
