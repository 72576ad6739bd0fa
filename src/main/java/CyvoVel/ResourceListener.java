package CyvoVel;

/**
 * Events of a cloud file client: a resource (file, folder or file version) read from a listing
 * or a fetch, and a metadata item read from a resource's metadata.
 */
public interface ResourceListener {

	/** A status report. */
	void onStatus(int code, int detail, boolean[] details);

	/**
	 * Called once for each metadata item read. The name and value come as text, with valueType
	 * giving the value's kind as a code.
	 */
	void onMetadata(String name, String value, int valueType, String scope, String template, String parentId);

	/** type is 0 for a file, 1 for a folder. */
	void onResource(String resourceId, String name, String description, int type, String createdAt,
			String modifiedAt, long size, String versionId, String etag, String sha1, boolean trashed,
			String sharedLinkUrl);
}
