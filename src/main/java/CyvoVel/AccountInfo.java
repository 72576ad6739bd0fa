package CyvoVel;

/**
 * The signed-in user's account as a cloud file service reports it. role: 0 user, 1 co-admin,
 * 2 admin; status: 0 active, 1 inactive, 2 cannot delete or edit, 3 cannot delete, edit or upload.
 */
public class AccountInfo {

	private String address;
	private String createdAt;
	private String login;
	private String enterpriseId;
	private String id;
	private long maxUploadSize;
	private String modifiedAt;
	private String name;
	private String phone;
	private int role;
	private int status;
	private String tags;
	private long spaceAmount;
	private long spaceUsed;

	/**
	 * The constructor runs reset, so every string field starts empty rather than null and every
	 * number starts at zero.
	 */
	public AccountInfo() {
		reset();
	}

	/**
	 * Restores the state of a new object: empty strings, zero sizes, role 0 (user) and status 0
	 * (active). The setters store whatever they are given, null included.
	 */
	public void reset() {
		address = "";
		createdAt = "";
		login = "";
		enterpriseId = "";
		id = "";
		maxUploadSize = 0;
		modifiedAt = "";
		name = "";
		phone = "";
		role = 0;
		status = 0;
		tags = "";
		spaceAmount = 0;
		spaceUsed = 0;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setCreatedAt(String createdAt) {
		this.createdAt = createdAt;
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public void setEnterpriseId(String enterpriseId) {
		this.enterpriseId = enterpriseId;
	}

	public void setId(String id) {
		this.id = id;
	}

	public long getMaxUploadSize() {
		return maxUploadSize;
	}

	public void setMaxUploadSize(long maxUploadSize) {
		this.maxUploadSize = maxUploadSize;
	}

	public void setModifiedAt(String modifiedAt) {
		this.modifiedAt = modifiedAt;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public int getRole() {
		return role;
	}

	public void setRole(int role) {
		this.role = role;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public void setSpaceAmount(long spaceAmount) {
		this.spaceAmount = spaceAmount;
	}

	public void setSpaceUsed(long spaceUsed) {
		this.spaceUsed = spaceUsed;
	}
}
