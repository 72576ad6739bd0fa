package CyvoVel;

/**
 * One metadata item of a resource, in the template scope/template of the resource parentId.
 * valueType: 0 text, 1 number, 2 list (the items joined with ','). operation is what the next
 * metadata request does with the item: 0 nothing, 1 add, 2 replace, 3 copy, 4 move, 5 remove,
 * 6 test; copy and move take the value from the item named fromName.
 */
public class MetadataEntry {

	private String parentId = "";
	private String scope = "";
	private String template = "";
	private String name = "";
	/**
	 * Only read by copy and move; other operations ignore it.
	 */
	private String fromName = "";
	private String value = "";
	/**
	 * valueType and operation both start at 0: a text value, with nothing to do on the next
	 * request.
	 */
	private int valueType;
	private int operation;

	/** Whether the item belongs to this resource, scope and template. */
	public boolean matches(String resourceId, String scope, String template) {
		// All three must be exactly equal, with case counting; the item's name plays no part in
		// the match.
		return parentId.equals(resourceId) && this.scope.equals(scope) && this.template.equals(template);
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	public String getTemplate() {
		return template;
	}

	public void setTemplate(String template) {
		this.template = template;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFromName() {
		return fromName;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public int getValueType() {
		return valueType;
	}

	public void setValueType(int valueType) {
		this.valueType = valueType;
	}

	public int getOperation() {
		return operation;
	}

	public void setOperation(int operation) {
		this.operation = operation;
	}
}
