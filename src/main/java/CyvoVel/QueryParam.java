package CyvoVel;

/**
 * One name=value query parameter of a REST request.
 */
public class QueryParam {

	private final String name;
	/**
	 * Not final: the value may be replaced after the parameter is made, but the name may not.
	 */
	private String value;

	public QueryParam(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
