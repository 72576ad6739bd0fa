package CyvoVel;

/**
 * A file, folder or file version of a cloud file service. type: 0 file, 1 folder. Ids carry the
 * type prefix ("f:" or "d:"). syncState: 0 none, 1 synced, 2 not synced, 3 partially synced;
 * sharedLinkAccess: 0 open, 1 company, 2 collaborators. Times are the service's ISO 8601 text.
 */
public class ResourceInfo {

	/**
	 * Text fields start as "" so that an unset value reads as empty rather than null. The setters
	 * store null as given.
	 */
	private String id = "";
	private String name = "";
	/**
	 * 0 for a file, 1 for a folder.
	 */
	private int type;
	private String parentId = "";
	private String description = "";
	private String tags = "";
	private String createdAt = "";
	private String modifiedAt = "";
	private String createdBy = "";
	private String modifiedBy = "";
	private String owner = "";
	private String clientCreatedTime = "";
	private String clientModifiedTime = "";
	private String expirationTime = "";
	private String purgeTime = "";
	private String trashedTime = "";
	private long size;
	private String versionId = "";
	private String eTag = "";
	private String sha1 = "";
	/**
	 * Kept apart from trashedTime; the two are set independently.
	 */
	private boolean trashed;
	/**
	 * 0 none, 1 synced, 2 not synced, 3 partially synced.
	 */
	private int syncState;
	private String sharedLinkUrl = "";
	/**
	 * 0 open, 1 company, 2 collaborators. This field has a setter but no getter.
	 */
	private int sharedLinkAccess;
	private boolean sharedLinkCanDownload;
	private String sharedLinkDownloadUrl = "";
	private String sharedLinkExpiration = "";
	private boolean sharedLinkPasswordEnabled;

	/** Takes every value of the other resource. */
	public void copyFrom(ResourceInfo other) {
		// Every field is copied here, including those with only a setter (createdBy, modifiedBy,
		// owner, trashedTime, sharedLinkAccess, sharedLinkPasswordEnabled). A field added to the
		// class must be added here too, or copies lose it. The strings are shared, not copied;
		// being immutable, they cannot change under either object.
		id = other.id;
		name = other.name;
		type = other.type;
		parentId = other.parentId;
		description = other.description;
		tags = other.tags;
		createdAt = other.createdAt;
		modifiedAt = other.modifiedAt;
		createdBy = other.createdBy;
		modifiedBy = other.modifiedBy;
		owner = other.owner;
		clientCreatedTime = other.clientCreatedTime;
		clientModifiedTime = other.clientModifiedTime;
		expirationTime = other.expirationTime;
		purgeTime = other.purgeTime;
		trashedTime = other.trashedTime;
		size = other.size;
		versionId = other.versionId;
		eTag = other.eTag;
		sha1 = other.sha1;
		trashed = other.trashed;
		syncState = other.syncState;
		sharedLinkUrl = other.sharedLinkUrl;
		sharedLinkAccess = other.sharedLinkAccess;
		sharedLinkCanDownload = other.sharedLinkCanDownload;
		sharedLinkDownloadUrl = other.sharedLinkDownloadUrl;
		sharedLinkExpiration = other.sharedLinkExpiration;
		sharedLinkPasswordEnabled = other.sharedLinkPasswordEnabled;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public String getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(String createdAt) {
		this.createdAt = createdAt;
	}

	public String getModifiedAt() {
		return modifiedAt;
	}

	public void setModifiedAt(String modifiedAt) {
		this.modifiedAt = modifiedAt;
	}

	/**
	 * createdBy, modifiedBy and owner have setters but no getters; outside this class their values
	 * are read only by copyFrom.
	 */
	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}

	public void setModifiedBy(String modifiedBy) {
		this.modifiedBy = modifiedBy;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getClientCreatedTime() {
		return clientCreatedTime;
	}

	public void setClientCreatedTime(String clientCreatedTime) {
		this.clientCreatedTime = clientCreatedTime;
	}

	public String getClientModifiedTime() {
		return clientModifiedTime;
	}

	public void setClientModifiedTime(String clientModifiedTime) {
		this.clientModifiedTime = clientModifiedTime;
	}

	public String getExpirationTime() {
		return expirationTime;
	}

	public void setExpirationTime(String expirationTime) {
		this.expirationTime = expirationTime;
	}

	public String getPurgeTime() {
		return purgeTime;
	}

	public void setPurgeTime(String purgeTime) {
		this.purgeTime = purgeTime;
	}

	public void setTrashedTime(String trashedTime) {
		this.trashedTime = trashedTime;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public String getVersionId() {
		return versionId;
	}

	public void setVersionId(String versionId) {
		this.versionId = versionId;
	}

	/**
	 * The getter is spelled ETag, while the field is eTag.
	 */
	public String getETag() {
		return eTag;
	}

	public void setETag(String eTag) {
		this.eTag = eTag;
	}

	public String getSha1() {
		return sha1;
	}

	public void setSha1(String sha1) {
		this.sha1 = sha1;
	}

	public boolean isTrashed() {
		return trashed;
	}

	public void setTrashed(boolean trashed) {
		this.trashed = trashed;
	}

	public int getSyncState() {
		return syncState;
	}

	public void setSyncState(int syncState) {
		this.syncState = syncState;
	}

	public String getSharedLinkUrl() {
		return sharedLinkUrl;
	}

	public void setSharedLinkUrl(String sharedLinkUrl) {
		this.sharedLinkUrl = sharedLinkUrl;
	}

	/**
	 * This value is write-only: no getter reads it back.
	 */
	public void setSharedLinkAccess(int sharedLinkAccess) {
		this.sharedLinkAccess = sharedLinkAccess;
	}

	/**
	 * Named get rather than is, unlike isTrashed.
	 */
	public boolean getSharedLinkCanDownload() {
		return sharedLinkCanDownload;
	}

	public void setSharedLinkCanDownload(boolean sharedLinkCanDownload) {
		this.sharedLinkCanDownload = sharedLinkCanDownload;
	}

	public String getSharedLinkDownloadUrl() {
		return sharedLinkDownloadUrl;
	}

	public void setSharedLinkDownloadUrl(String sharedLinkDownloadUrl) {
		this.sharedLinkDownloadUrl = sharedLinkDownloadUrl;
	}

	public String getSharedLinkExpiration() {
		return sharedLinkExpiration;
	}

	public void setSharedLinkExpiration(String sharedLinkExpiration) {
		this.sharedLinkExpiration = sharedLinkExpiration;
	}

	/**
	 * Write-only, like sharedLinkAccess.
	 */
	public void setSharedLinkPasswordEnabled(boolean sharedLinkPasswordEnabled) {
		this.sharedLinkPasswordEnabled = sharedLinkPasswordEnabled;
	}
}
