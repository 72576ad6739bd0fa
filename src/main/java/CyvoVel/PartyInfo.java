package CyvoVel;

import java.util.Vector;

/**
 * A party of a user message, the From or the To element of eb:PartyInfo: its PartyIds, each with
 * an optional type, and its role.
 */
public class PartyInfo {

	/** Whether this is the sending party (From) rather than the receiving one (To). */
	private final boolean from;
	private final Vector<String> ids = new Vector<String>();
	private final Vector<String> idTypes = new Vector<String>();
	private String role = "";

	public PartyInfo(boolean from) {
		this.from = from;
	}

	public int getIdCount() {
		return ids.size();
	}

	/** Grows or shrinks the list of ids; new ones are empty. */
	public void setIdCount(int count) {
		// setSize pads with null, and the loop turns those slots into "". Shrinking drops entries
		// from the end. Both vectors keep one size, so an id and its type share an index.
		ids.setSize(count);
		idTypes.setSize(count);
		for (int i = 0; i < count; i++) {
			if (ids.get(i) == null) ids.set(i, "");
			if (idTypes.get(i) == null) idTypes.set(i, "");
		}
	}

	public String getId(int index) {
		return ids.get(index);
	}

	public void setId(int index, String id) {
		ids.set(index, id);
	}

	public String getIdType(int index) {
		return idTypes.get(index);
	}

	public void setIdType(int index, String type) {
		idTypes.set(index, type);
	}

	public void addId(String id, String type) {
		ids.add(id);
		// A null type is kept as "", so getIdTypes keeps one entry per id: types "t" and null give
		// "t,".
		idTypes.add(type == null ? "" : type);
	}

	/** The ids, comma separated. */
	public String getIds() {
		return String.join(",", ids);
	}

	/** The id types, comma separated. */
	public String getIdTypes() {
		return String.join(",", idTypes);
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role == null ? "" : role;
	}

	public void clear() {
		ids.clear();
		idTypes.clear();
		role = "";
	}
}
