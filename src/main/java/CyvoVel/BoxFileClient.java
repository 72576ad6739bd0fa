/*
 * Drives the Box REST API for files, folders, metadata and the user account. Each public call
 * checks its resource Ids, builds a URL from baseUrl or uploadBaseUrl plus the Id with its "f:" or
 * "d:" prefix removed, writes a JSON body through the inherited writer and sends it with
 * doRequest. The reply is then read through the inherited JSON path reader into AccountInfo,
 * ResourceInfo or MetadataEntry objects. Listed items and metadata are kept in the resources and
 * metadataOps vectors and reported to the delegate listener passed in as the source. Uploads go
 * either as one multipart request or, with chunked uploads on, through an upload session whose
 * parts are sent by uploadFragment, then listed and committed. The flags resetHeaders,
 * resumeRequest and fetchingItem carry per-request choices into sendRequest, buildUrl and
 * finishRequest, which clears the first two after each request unless fetchingItem is set.
 */
package CyvoVel;

import java.util.Vector;

/**
 * Keeps one client's settings, the paging state of the last listing and any open upload session in
 * fields; reset() returns all of them to the defaults set in resetState.
 */
public class BoxFileClient extends RestClient implements ResourceListener {
	private AccountInfo			account;
	/**
	 * Shared link access level 0 to 2, which accessName turns into "open", "company" or
	 * "collaborators" when a link is created.
	 */
	private int					createLinkAccess;
	private boolean				createLinkAllowDownloads;
	private TextBuffer				createLinkExpiration;
	private TextBuffer				createLinkPassword;
	private TextBuffer				defaultAccountFields;
	private TextBuffer				defaultResourceFields;
	/**
	 * 0 downloads the file content; 1 downloads a thumbnail built from thumbnailFormat and
	 * thumbnailSize.
	 */
	private int					downloadType;
	private boolean					hashSimpleUploads;
	/**
	 * Page size for folder, trash and version listings; -1 sends no limit parameter.
	 */
	private int					maxResults;
	/**
	 * Page size for search; -1 sends no limit parameter.
	 */
	private int					maxSearchResults;
	/**
	 * Holds the metadata entries read by listMetadata and the pending operations that sendMetadata
	 * sends; an entry's operation is set to 0 once it has been sent.
	 */
	private Vector					metadataOps;
	/**
	 * Comma-separated indexes into metadataOps that give the order of a group update's patch
	 * operations.
	 */
	private TextBuffer				metadataUpdateOrder;
	/**
	 * Holds upload data set by the caller, and is also where sendCustomRequest and download put
	 * the response body.
	 */
	private ByteBuffer		requestBody;
	/**
	 * Next-page token: the Box marker for folder listings, or a numeric offset for trash listings.
	 */
	private TextBuffer				paginationMarker;
	/**
	 * Status endpoint of the open upload session; the part listing, commit, refresh and abort URLs
	 * are all built from it.
	 */
	private TextBuffer				resumeUrl;
	/**
	 * Retry-After value of the last thumbnail request; a non-empty value means the thumbnail was
	 * not ready.
	 */
	private TextBuffer				retryAfter;
	private int					thumbnailFormat;
	private int					thumbnailSize;
	private TextBuffer				versionId;
	/**
	 * Name/value pairs that buildUrl adds to each request URL unless resumeRequest is set.
	 */
	private Vector					extraParams;
	private TextBuffer				searchOffset;
	/**
	 * Items of the last listing or fetch; updateResource and deleteResource look items up here by
	 * Id.
	 */
	private Vector					resources;
	private TextBuffer				clientCreatedTime;
	private TextBuffer				clientModifiedTime;
	private TextBuffer				uploadExpiration;
	private TextBuffer				versionOffset;
	/**
	 * Receives resource, metadata and status events; null when the source object does not
	 * implement ResourceListener.
	 */
	private ResourceListener			delegate;
	/**
	 * Hash engine used by computeHash for upload digests and the Content-MD5 header.
	 */
	private HashCalculator		connection;
	private MultipartWriter		multipartBody;
	/**
	 * Set before a request to make sendRequest send it with an empty content type; cleared by
	 * finishRequest.
	 */
	private boolean					resetHeaders;
	/**
	 * Set before a request to keep extraParams off its URL; cleared by finishRequest.
	 */
	private boolean					resumeRequest;
	/**
	 * List type of the previous listItems call, -1 before any; a folder or trash marker is reused
	 * only when the same type is listed again.
	 */
	private int						lastListType;
	/**
	 * True while fetchResourceInfo runs, so that finishRequest leaves the request state in place
	 * for the /trash retry.
	 */
	private boolean					fetchingItem;
	/**
	 * Path of a file the multipart body is written to before a simple upload; empty keeps the body
	 * in memory.
	 */
	private TextBuffer				tempFilePath;
	// The addresses of the Box API and of its upload host (settings BaseURL and UploadBaseURL).
	private String					baseUrl = "https://api.box.com/2.0";
	private String					uploadBaseUrl = "https://upload.box.com/api/2.0";

	/**
	 * Creates the buffers and helper objects, then resetState sets every setting to its default.
	 * resetState must run last because it resets connection and multipartBody, which are created
	 * just before it.
	 */
	public BoxFileClient (Object source, Object pool) {
		super (source, pool);
		account = new AccountInfo ();
		metadataOps = new Vector ();
		extraParams = new Vector ();
		resources = new Vector ();
		createLinkExpiration = new TextBuffer ();
		createLinkPassword = new TextBuffer ();
		defaultAccountFields = new TextBuffer ();
		defaultResourceFields = new TextBuffer ();
		metadataUpdateOrder = new TextBuffer ();
		requestBody = new ByteBuffer ();
		paginationMarker = new TextBuffer ();
		resumeUrl = new TextBuffer ();
		retryAfter = new TextBuffer ();
		searchOffset = new TextBuffer ();
		clientCreatedTime = new TextBuffer ();
		clientModifiedTime = new TextBuffer ();
		uploadExpiration = new TextBuffer ();
		versionId = new TextBuffer ();
		versionOffset = new TextBuffer ();
		tempFilePath = new TextBuffer ();
		delegate = null;

		if (source instanceof ResourceListener) {
			delegate = (ResourceListener)source;
		}

		connection = new HashCalculator (source, pool);
		multipartBody = new MultipartWriter (source, pool);
		resetState ();

	}

	/**
	 * Shared by the constructor and reset(). Paging tokens, upload session state, pending metadata
	 * ops and cached resources are all dropped, and the default field lists sent as the "fields"
	 * query parameter are restored.
	 */
	private void resetState () {
		createLinkAccess = 0;
		createLinkAllowDownloads = true;
		downloadType = 0;
		partSize = -1;
		hashSimpleUploads = false;
		resetHeaders = false;
		resumeRequest = false;
		lastListType = -1;
		maxResults = -1;
		maxSearchResults = -1;
		fetchingItem = false;
		thumbnailFormat = 0;
		thumbnailSize = 0;
		setContentType ("application/json");
		setRequestMode (1);
		account.reset ();
		createLinkExpiration.clear ();
		createLinkPassword.clear ();
		defaultAccountFields.setText ("address,created_at,enterprise,id,login,max_upload_size,modified_at,my_tags,name,phone,role,space_amount,space_used,status,type");
		defaultResourceFields.setText ("content_created_at,content_modified_at,created_at,created_by,description,etag,expires_at,file_version,id,item_status,modified_at,modified_by,name,owned_by,parent,purged_at,sha1,shared_link,size,sync_state,tags,trashed_at,type");
		connection.reset ();
		metadataOps.clear ();
		metadataUpdateOrder.clear ();
		multipartBody.reset ();
		extraParams.clear ();
		resources.clear ();
		requestBody.clear ();
		paginationMarker.clear ();
		resumeUrl.clear ();
		retryAfter.clear ();
		searchOffset.clear ();
		tempFilePath.clear ();
		clientCreatedTime.clear ();
		clientModifiedTime.clear ();
		uploadExpiration.clear ();
		versionId.clear ();
		versionOffset.clear ();
	}

	public AccountInfo getAccount () {
		return account;
	}

	public int getCreateLinkAccess () {
		return createLinkAccess;
	}

	public void setCreateLinkAccess (int flag) {
		// Only 0, 1 and 2 are accepted; any other value raises error 202 and keeps the old
		// setting.
		if (flag < 0 || flag > 2) throw new ComponentException (202, "CreateLinkAccess must be set to 0, 1, or 2.");
		createLinkAccess = flag;
	}

	public int getDownloadType () {
		return downloadType;
	}

	public void setDownloadType (int flag) {
		if (flag < 0 || flag > 1) throw new ComponentException (202, "DownloadType must be set to 0 or 1.");
		downloadType = flag;
	}

	public int getMaxResults () {
		return maxResults;
	}

	public void setMaxResults (int flag) {
		// Because && binds tighter than ||, -1 passes, 0 and -5 fail the first test and 1001 fails
		// the second; a value such as 500 is stored.
		if (flag != -1 && flag < 1 || flag > 1000) throw new ComponentException (202, "Valid values for MaxResults are -1 or 1-1000 (inclusive).");
		maxResults = flag;
	}

	public int getMaxSearchResults () {
		return maxSearchResults;
	}

	public void setMaxSearchResults (int flag) {
		// Same rule as MaxResults with an upper bound of 200, so 200 is stored and 201 raises
		// error 202.
		if (flag != -1 && flag < 1 || flag > 200) throw new ComponentException (202, "Valid values for MaxSearchResults are -1 or 1-200 (inclusive).");
		maxSearchResults = flag;
	}

	public Vector getMetadataOps () {
		return metadataOps;
	}

	public Vector getExtraParams () {
		return extraParams;
	}

	/**
	 * The buffer is shared with uploads and with response reading, so this returns whatever was
	 * stored last: caller data, or the response last read into it by sendCustomRequest or a
	 * download.
	 */
	public byte[] getRequestBody () {
		return requestBody.toByteArray ();
	}

	public void setRequestBody (byte[] data) {
		requestBody.setData (data);
	}

	public String getPaginationMarker () {
		return paginationMarker.getText ();
	}

	public void setPaginationMarker (String value) {
		paginationMarker.setText (value);
	}

	public Vector getResources () {
		return resources;
	}

	public String getResumeUrl () {
		return resumeUrl.getText ();
	}

	public void setResumeUrl (String value) {
		resumeUrl.setText (value);
	}

	public String getSearchOffset () {
		return searchOffset.getText ();
	}

	public void setSearchOffset (String value) {
		searchOffset.setText (value);
	}

	public int getThumbnailFormat () {
		return thumbnailFormat;
	}

	public void setThumbnailFormat (int flag) {
		if (flag < 0 || flag > 1) throw new ComponentException (202, "ThumbnailFormat must be set to 0 or 1");
		thumbnailFormat = flag;
	}
	public int getThumbnailSize () {
		return thumbnailSize;
	}

	public void setThumbnailSize (int size) {
		// Values 0 to 6 index the sizes in thumbnailSizeName, with 0 giving 32 and 6 giving 320.
		if (size < 0 || size > 6) throw new ComponentException (202, "ThumbnailSize must be set to a value in the range 0-6 (inclusive).");
		thumbnailSize = size;
	}

	public String getVersionOffset () {
		return versionOffset.getText ();
	}

	public void setVersionOffset (String value) {
		versionOffset.setText (value);
	}

	@Override
	public void reset () {
		// The base state is reset first, then this class's own settings.
		super.reset ();
		resetState ();
	}

	@Override
	protected String handleConfig (ConfigProperty prop) throws ComponentException {
		String value = "";

		if (prop.hasName ("AccountMaxFileSize") && prop.isGet ())
			return "" + account.getMaxUploadSize ();
		else if (prop.hasName ("ClientCreatedTime"))
			if (prop.isGet ())
				value = clientCreatedTime.getText ();
			else
				clientCreatedTime.setText (prop.getValue ());
		else if (prop.hasName ("ClientModifiedTime"))
			if (prop.isGet ())
				value = clientModifiedTime.getText ();
			else
				clientModifiedTime.setText (prop.getValue ());
		else if (prop.hasName ("CreateLinkAccess"))
			if (prop.isGet ())
				return "" + getCreateLinkAccess ();
			else
				setCreateLinkAccess (prop.getInt ());
		else if (prop.hasName ("CreateLinkAllowDownloads"))
			if (prop.isGet ())
				value = createLinkAllowDownloads ? "True" : "False";
			else
				createLinkAllowDownloads = prop.getBoolean ();
		else if (prop.hasName ("CreateLinkExpiration"))
			if (prop.isGet ())
				value = createLinkExpiration.getText ();
			else
				createLinkExpiration.setText (prop.getValue ());
		else if (prop.hasName ("CreateLinkPassword"))
			if (prop.isGet ())
				value = createLinkPassword.getText ();
			else
				createLinkPassword.setText (prop.getValue ());
		else if (prop.hasName ("DefaultAccountFields"))
			if (prop.isGet ())
				value = defaultAccountFields.getText ();
			else
				defaultAccountFields.setText (prop.getValue ());
		else if (prop.hasName ("DefaultResourceFields"))
			if (prop.isGet ())
				value = defaultResourceFields.getText ();
			else
				defaultResourceFields.setText (prop.getValue ());
		else if (prop.hasName ("HashSimpleUploads"))
			if (prop.isGet ())
				value = hashSimpleUploads ? "True" : "False";
			else
				hashSimpleUploads = prop.getBoolean ();
		else if (prop.hasName ("MaxResults"))
			if (prop.isGet ())
				return "" + getMaxResults ();
			else
				setMaxResults (prop.getInt ());
		else if (prop.hasName ("MaxSearchResults"))
			if (prop.isGet ())
				return "" + getMaxSearchResults ();
			else
				setMaxSearchResults (prop.getInt ());
		else if (prop.hasName ("MetadataUpdateOrder"))
			if (prop.isGet ())
				value = metadataUpdateOrder.getText ();
			else
				metadataUpdateOrder.setText (prop.getValue ());
		else if (prop.hasName ("ResourceClientCreatedTime") && prop.isGet ()) {
			// Indexes address the resources vector of the last listing; anything outside 0 to
			// size-1 raises error 605.
			int index = prop.getIndex ();

			if (index >= 0 && index < resources.size ())
				return ((ResourceInfo)resources.get (index)).getClientCreatedTime ();

			throw new ComponentException (605, "Invalid index.");
		}
		else if (prop.hasName ("ResourceClientModifiedTime") && prop.isGet ()) {
			int index = prop.getIndex ();

			if (index >= 0 && index < resources.size ())
				return ((ResourceInfo)resources.get (index)).getClientModifiedTime ();

			throw new ComponentException (605, "Invalid index.");
		}
		else if (prop.hasName ("ResourceExpirationTime") && prop.isGet ()) {
			int index = prop.getIndex ();

			if (index >= 0 && index < resources.size ())
				return ((ResourceInfo)resources.get (index)).getExpirationTime ();

			throw new ComponentException (605, "Invalid index.");
		}
		else if (prop.hasName ("ResourcePurgeTime") && prop.isGet ()) {
			int index = prop.getIndex ();

			if (index >= 0 && index < resources.size ())
				return ((ResourceInfo)resources.get (index)).getPurgeTime ();

			throw new ComponentException (605, "Invalid index.");
		}
		else if (prop.hasName ("ResourceSharedLinkCanDownload") && prop.isGet ()) {
			int index = prop.getIndex ();

			if (index >= 0 && index < resources.size ())
				return ((ResourceInfo)resources.get (index)).getSharedLinkCanDownload () ? "True" : "False";

			throw new ComponentException (605, "Invalid index.");
		}
		else if (prop.hasName ("ResourceSharedLinkDownloadURL") && prop.isGet ()) {
			int index = prop.getIndex ();

			if (index >= 0 && index < resources.size ())
				return ((ResourceInfo)resources.get (index)).getSharedLinkDownloadUrl ();

			throw new ComponentException (605, "Invalid index.");
		}
		else if (prop.hasName ("ResourceSharedLinkExpiration") && prop.isGet ()) {
			int index = prop.getIndex ();

			if (index >= 0 && index < resources.size ())
				return ((ResourceInfo)resources.get (index)).getSharedLinkExpiration ();

			throw new ComponentException (605, "Invalid index.");
		}
		else if (prop.hasName ("RetryAfter"))
			if (prop.isGet ())
				return retryAfter.getText ();
			else
				retryAfter.setText (prop.getValue ());
		else if (prop.hasName ("ThumbnailFormat"))
			if (prop.isGet ())
				return "" + getThumbnailFormat ();
			else
				setThumbnailFormat (prop.getInt ());
		else if (prop.hasName ("ThumbnailSize"))
			if (prop.isGet ())
				return "" + getThumbnailSize ();
			else
				setThumbnailSize (prop.getInt ());
		else if (prop.hasName ("UploadExpDate") && prop.isGet ())
			return uploadExpiration.getText ();
		else if (prop.hasName ("UploadFragmentSize") || prop.hasName ("FragmentSize")) {
			// Only the read side exists: a written value is dropped, and partSize keeps coming
			// from the upload session.
			if (prop.isGet ())
				return "" + partSize;
		}
		else if (prop.hasName ("UploadTempFile"))
			if (prop.isGet ())
				return tempFilePath.getText ();
			else
				tempFilePath.setText (prop.getValue ());
		else if (prop.hasName ("VersionId"))
			if (prop.isGet ())
				return versionId.getText ();
			else
				versionId.setText (prop.getValue ());
		else if (prop.hasName ("BaseURL"))
			if (prop.isGet ())
				return baseUrl;
			else
				baseUrl = prop.getValue ();
		else if (prop.hasName ("UploadBaseURL"))
			if (prop.isGet ())
				return uploadBaseUrl;
			else
				uploadBaseUrl = prop.getValue ();
		else
			return super.handleConfig (prop);

		// Reached by the set branches and by gets that store into value, so every set returns "".
		return value;
	}

	/**
	 * Sends verb code 6 to the session's status URL with resumeRequest set, so no extra parameters
	 * are added. It then drops all local session state, so the next upload starts a new session.
	 */
	public void abortUploadSession () {
		requireValue (resumeUrl.getText (), "ResumeURL must be set before calling this method.");
		resumeRequest = true;
		sendRawRequest (resumeUrl.getText (), 6, "", false);
		resumeUrl.clear ();
		uploadExpiration.clear ();
		// Clearing the offset also keeps a later download from sending a Range header.
		uploadOffset = 0L;
		partSize = -1;
	}

	public void addExtraParam (String name, String value) {
		// Stored pairs are added to later request URLs by buildUrl unless resumeRequest is set.
		addParam (extraParams, name, value, false);
	}

	/**
	 * The source may be a file or a folder; the destination must be a folder, or empty for the
	 * root. Example: copyResource("f:11", "", "b.txt") posts a body naming "b.txt" with parent id
	 * "0" to baseUrl/files/11/copy and returns the new Id with the "f:" prefix.
	 */
	public String copyResource (String sourceId, String destId, String destName) {
		validateId ("ResourceId", sourceId, true, true, false);
		validateId ("ParentId", destId, false, true, true);
		TextBuffer path = new TextBuffer ();
		boolean isFile = isFile (sourceId);
		buildResourceUrl ("/copy", sourceId, path);
		startObject ();
		jsonWriter.beginObject ();
		writeJsonValue ("name", destName, 2);
		jsonWriter.writeName ("parent");
		jsonWriter.beginObject ();
		writeJsonString ("id", stripIdPrefix (readId (destId) > 0 ? destId : "d:0"));
		jsonWriter.endObject ();
		// A version is given only for file copies; folders pass an empty value.
		writeJsonValue ("version", isFile ? versionId.getText () : "", 2);
		jsonWriter.endObject ();
		doRequest (path.getText (), 2, jsonWriter.toJson ());
		return readResourceId (isFile);
	}

	/**
	 * An empty parentId creates the folder under "d:0", whose bare Id 0 is sent as the parent. The
	 * new Id comes back with the "d:" prefix.
	 */
	public String createFolder (String folderName, String parentId) {
		requireValue (folderName, "FolderName must be specified when calling this method.");
		validateId ("ParentId", parentId, false, true, true);
		startObject ();
		jsonWriter.beginObject ();
		writeJsonString ("name", folderName);
		jsonWriter.writeName ("parent");
		jsonWriter.beginObject ();
		writeJsonString ("id", stripIdPrefix (readId (parentId) > 0 ? parentId : "d:0"));
		jsonWriter.endObject ();
		jsonWriter.endObject ();
		doRequest (baseUrl + "/folders", 2, jsonWriter.toJson ());
		return readResourceId (false);
	}

	/**
	 * The link is created through updateSharedLink with the CreateLink* settings. The returned URL
	 * is read from the shared_link object of the response.
	 */
	public String createSharedLink (String resourceId) {
		validateId ("ResourceId", resourceId, true, true, true);
		updateSharedLink (readId (resourceId) > 0 ? resourceId : "d:0", false);
		selectPath ("/json/shared_link/url");
		return readString ();
	}

	/**
	 * Sends a non-group metadata create; an empty scope or template falls back to "global" or
	 * "properties".
	 */
	public void createMetadata (String resourceId, String scope, String template) {
		validateId ("ResourceId", resourceId, true, true, false);
		sendMetadata (resourceId, readId (scope) > 0 ? scope : "global", readId (template) > 0 ? template : "properties", false);
	}

	/**
	 * Only a file Id is valid. The request asks for the expiring_embed_link field alone and is
	 * marked resumeRequest, so extraParams stay off its URL.
	 */
	public String getEmbedLink (String resourceId) {
		validateId ("FileId", resourceId, true, false, false);
		TextBuffer path = new TextBuffer ();
		buildResourceUrl ("", resourceId, path);
		addQueryParam ("fields", "expiring_embed_link");
		resumeRequest = true;
		doRequest (path.getText (), 1, "");
		selectPath ("/json/expiring_embed_link/url");
		return readString ();
	}

	public void deleteMetadata (String resourceId, String scope, String template) {
		validateId ("ResourceId", resourceId, true, true, false);
		TextBuffer path = new TextBuffer ();
		buildResourceUrl ("/metadata", resourceId, path);
		// Example: an empty scope and template on "f:7" give
		// baseUrl/files/7/metadata/global/properties.
		path.appendFormat ("/%s/%s", readId (scope) > 0 ? scope : "global", readId (template) > 0 ? template : "properties");
		doRequest (path.getText (), 6, "");
	}

	/**
	 * The item is taken from the resources cache or fetched, so its trash state and ETag are known
	 * before the delete.
	 */
	public void deleteResource (String resourceId) {
		validateId ("ResourceId", resourceId, true, true, false);
		ResourceInfo fi = new ResourceInfo ();
		TextBuffer path = new TextBuffer ();
		TextBuffer currentHeaders = new TextBuffer ();
		TextBuffer oldHeaders = new TextBuffer ();
		loadResource (resourceId, fi);
		buildResourceUrl ("", resourceId, path);
		// Headers are saved so that the If-Match header set for this call does not outlast it; the
		// finally block restores them even when the request fails.
		oldHeaders.setText (getHeaders ());

		try {
			// A trashed item has to be addressed through its /trash endpoint, as in
			// fetchResourceInfo.
			if (fi.isTrashed ()) {
				path.append ("/trash");
			}

			// If-Match ties the delete to the ETag read above.
			if (readId (fi.getETag ()) > 0) {
				currentHeaders.format ("If-Match: %s\r\n", fi.getETag ());
			}
			// Folders are deleted together with their contents.
			if (isFolder (resourceId)) {
				addQueryParam ("recursive", "true");
			}

			setHeaders (currentHeaders.getText ());
			doRequest (path.getText (), 6, "");
		} finally {
			setHeaders (oldHeaders.getText ());
			finishRequest ();
		}

	}

	public void downloadFile (String fileId) {
		if (readId (fileId) == 0)
			throw new ComponentException (604, "FileId must be specified when calling this method.");
		else if (!isFile (fileId))
			throw new ComponentException (607, "The specified resource is a folder and cannot be downloaded.");

		TextBuffer url = new TextBuffer ();
		long limit = -1L;
		boolean needsAuthHeader = true;

		// With DownloadType 0 the remote size is fetched first and passed to download as a limit,
		// -1 when it cannot be read; a VersionId selects that version.
		if (downloadType == 0) {
			limit = fetchRemoteSize (fileId, versionId.getText ());
			url.setText ("/content");
			addOptionalQueryParam ("version", versionId.getText ());
		} else {
			// Example: ThumbnailFormat 1 and ThumbnailSize 3 give the path /thumbnail.png with
			// min_height=128 and min_width=128. Thumbnails are requested with needsAuthHeader
			// false.
			TextBuffer value = new TextBuffer ();
			thumbnailFormatName (thumbnailFormat, value);
			url.format ("/thumbnail.%s", value.getText ());
			thumbnailSizeName (thumbnailSize, value);
			addQueryParam ("min_height", value.getText ());
			addQueryParam ("min_width", value.getText ());
			// Cleared first so that a stale value from an earlier request cannot trigger the check
			// below.
			retryAfter.clear ();
			needsAuthHeader = false;
		}

		TextBuffer filePath = new TextBuffer ();
		buildResourceUrl (url.getText (), fileId, filePath);
		download (filePath.getText (), needsAuthHeader, limit);

		// A Retry-After header means the thumbnail is not built yet. Error 700 tells the caller to
		// retry, and the wait stays readable through the RetryAfter setting.
		if (downloadType == 1) {
			retryAfter.setText (getResponseHeader ("Retry-After"));

			if (retryAfter.length () > 0)
				throw new ComponentException (700, "The thumbnail is not ready yet; retry the request later.");
		}
	}

	/**
	 * resetHeaders sends the request without a content type. The account is reset before parsing,
	 * so fields missing from the response do not keep old values.
	 */
	public void fetchAccount () {
		resetHeaders = true;
		addQueryParam ("fields", defaultAccountFields.getText ());
		doRequest (baseUrl + "/users/me", 1, "");
		account.reset ();
		parseAccount (account);
	}

	/**
	 * An empty Id reads the root folder "d:0". The result replaces the whole resources vector, so
	 * index 0 is the fetched item.
	 */
	public void fetchResource (String resourceId) {
		validateId ("ResourceId", resourceId, true, true, true);
		ResourceInfo fi = new ResourceInfo ();
		fetchResourceInfo (readId (resourceId) > 0 ? resourceId : "d:0", fi);
		resources.clear ();
		resources.add (fi);
		// Arguments are passed in this order: Id, name, description, type, created time, modified
		// time, size, version Id, ETag, SHA-1, trashed flag and shared link URL.
		onResource (fi.getId (), fi.getName (), fi.getDescription (), fi.getType (), fi.getCreatedAt (), fi.getModifiedAt (), fi.getSize (), fi.getVersionId (), fi.getETag (), fi.getSha1 (), fi.isTrashed (), fi.getSharedLinkUrl ());
	}

	/**
	 * With neither scope nor template, every instance on the item is listed from /metadata; with
	 * both, only that instance is listed. Example: listMetadata("d:5", "enterprise", "tmpl")
	 * requests baseUrl/folders/5/metadata/enterprise/tmpl.
	 */
	public void listMetadata (String resourceId, String name, String value) {
		validateId ("ResourceId", resourceId, true, true, false);

		// Giving exactly one of the two raises error 202.
		if (readId (name) > 0 && readId (value) == 0 || readId (name) == 0 && readId (value) > 0)
			throw new ComponentException (202, "Scope and Schema must be specified together or not at all when calling this method.");

		boolean defaultMetadata = readId (name) == 0;
		TextBuffer path = new TextBuffer ();
		buildResourceUrl ("/metadata", resourceId, path);

		if (!defaultMetadata) {
			path.appendFormat ("/%s/%s", name, value);
		}

		doRequest (path.getText (), 1, "");
		// Earlier entries and pending ops are dropped before the reply is parsed into metadataOps.
		metadataOps.clear ();

		if (defaultMetadata)
			readMetadataEntries ();
		else
			parseMetadataItems ("/json");
	}

	/**
	 * The word "trash", in any case, lists the trash through "d:trash", which buildResourceUrl
	 * turns into baseUrl/folders/trash/items. Any other value must be a folder Id, or empty for
	 * the root.
	 */
	public void listResources (String restoreId) {
		if (compareStringsIgnoreCase ("trash", restoreId) == 0)
			listItems (2, "d:trash");
		else {
			validateId ("ResourceId", restoreId, false, true, true);
			listItems (0, (readId (restoreId) > 0) ? restoreId : "d:0");
		}
	}

	/**
	 * Only a file Id is valid; the versions are paged through VersionOffset.
	 */
	public void listVersions (String fileId) {
		validateId ("FileId", fileId, true, false, false);
		listItems (3, fileId);
	}

	/**
	 * Sends a lock object with the given expiry; is_download_prevented is the inverse of
	 * allowExternalGet.
	 */
	public void lockFile (String fileId, String date, boolean allowExternalGet) {
		validateId ("FileId", fileId, true, false, false);
		TextBuffer url = new TextBuffer ();
		buildResourceUrl ("", fileId, url);
		startObject ();
		jsonWriter.beginObject ();
		jsonWriter.writeName ("lock");
		jsonWriter.beginObject ();
		writeJsonString ("type", "lock");
		writeJsonValue ("expires_at", date, 2);
		writeJsonBoolean ("is_download_prevented", !allowExternalGet);
		jsonWriter.endObject ();
		jsonWriter.endObject ();
		doRequest (url.getText (), 5, jsonWriter.toJson ());
	}

	/**
	 * Builds a ResourceInfo holding only the Id, type, new parent and name, and sends it with
	 * updateFileContent true, so only the parent and name are written. An empty parentId moves the
	 * item to the root.
	 */
	public void moveResource (String fileId, String parentId, String fileName) {
		validateId ("ResourceId", fileId, true, true, false);
		validateId ("ParentId", parentId, false, true, true);
		ResourceInfo fi = new ResourceInfo ();
		fi.setId (fileId);
		fi.setType (isFile (fileId) ? 0 : 1);
		fi.setParentId (readId (parentId) > 0 ? parentId : "d:0");
		fi.setName (fileName);
		sendResourceUpdate (fi, true);
	}

	/**
	 * Reads the session status from ResumeURL again, which refreshes resumeUrl, the expiry,
	 * partSize and uploadOffset.
	 */
	public void refreshUploadSession () {
		requireValue (resumeUrl.getText (), "ResumeURL must be set before calling this method.");
		resumeRequest = true;
		doRequest (resumeUrl.getText (), 1, "");
		parseUploadSession ();
	}

	public void promoteVersion (String fileId, String newVersionId) {
		validateId ("FileId", fileId, true, false, false);
		requireValue (newVersionId, "VersionId must be specified when calling this method.");
		TextBuffer url = new TextBuffer ();
		TextBuffer json = new TextBuffer ();
		buildResourceUrl ("/versions/current", fileId, url);
		// The body is formatted by hand, and newVersionId is inserted as given with no JSON
		// escaping.
		json.format ("{\"type\":\"file_version\",\"id\":\"%s\"}", newVersionId);
		doRequest (url.getText (), 2, json.getText ());
	}

	/**
	 * Restores a trashed item by posting to its own URL. The name and parent are optional, and the
	 * parent is written only when its Id is not empty.
	 */
	public void restoreResource (String resourceId, String newParentId, String newName) {
		validateId ("ResourceId", resourceId, true, true, false);
		validateId ("ParentId", newParentId, false, true, true);
		TextBuffer url = new TextBuffer ();
		buildResourceUrl ("", resourceId, url);
		startObject ();
		jsonWriter.beginObject ();
		writeJsonValue ("name", newName, 2);

		if (readId (newParentId) > 0) {
			jsonWriter.writeName ("parent");
			jsonWriter.beginObject ();
			writeJsonString ("id", stripIdPrefix (newParentId));
			jsonWriter.endObject ();
		}

		jsonWriter.endObject ();

		// When neither a name nor a parent was given, the body is just "{}". The writer is then
		// restarted and resetHeaders set, so sendRequest sends the request with an empty content
		// type.
		if (compareStrings ("{}", jsonWriter.toJson ()) == 0) {
			startObject ();
			resetHeaders = true;
		}

		doRequest (url.getText (), 2, jsonWriter.toJson ());
	}

	public void deleteSharedLink (String fileId) {
		validateId ("ResourceId", fileId, true, true, true);
		// An empty Id removes the root folder's link through "d:0", like createSharedLink.
		updateSharedLink (readId (fileId) > 0 ? fileId : "d:0", true);
	}

	public void search (String searchQuery) {
		// Search paging uses SearchOffset, and results go through the same listItems path as
		// folder listings.
		listItems (1, searchQuery);
	}

	/**
	 * The verb must map to one of the five codes accepted below, and the path must not be empty.
	 * Example: "users/me" becomes baseUrl + "/users/me", while a path that already starts with '/'
	 * is appended unchanged.
	 */
	public void sendCustomRequest (String verb, String pathArgs, String data) {
		int method = parseHttpMethod (verb, 1);

		if (method != 1 && method != 3 && method != 2 
				&& method != 5 && method != 6) {
			throw new ComponentException (202, "HttpMethod must be GET, HEAD, POST, PUT, or DELETE.");
		} else if (readId (pathArgs) == 0) {
			throw new ComponentException (202, "RequestPath must not be empty.");
		}

		TextBuffer url = new TextBuffer ();
		url.setText (baseUrl);

		if (pathArgs.charAt (0) != '/') {
			url.append ('/');
		}

		url.append (pathArgs);

		// Without data, the request is sent with an empty content type.
		if (readId (data) == 0) {
			resetHeaders = true;
		}

		prepareTransfer (false, -1L, false);
		sendRawRequest (url.getText (), method, data, false);
		// The response body lands in requestBody, where getRequestBody returns it, and any
		// response headers are then passed to fireResponseHeaders.
		readResponseBody (requestBody, false);

		if (hasResponseHeaders ()) {
			TextBuffer tb = new TextBuffer ();
			getResponseHeaders (tb);
			fireResponseHeaders (tb);
		}
	}

	public void unlockFile (String fileId) {
		validateId ("FileId", fileId, true, false, false);
		TextBuffer url = new TextBuffer ();
		buildResourceUrl ("", fileId, url);
		// The lock is cleared by sending {"lock":null} as an item update.
		doRequest (url.getText (), 5, "{\"lock\":null}");
	}

	public void updateMetadata (String resourceId, String scope, String template) {
		validateId ("ResourceId", resourceId, true, true, false);
		// Same as createMetadata but as a group update, so pending ops of every kind become a JSON
		// Patch array.
		sendMetadata (resourceId, readId (scope) > 0 ? scope : "global", readId (template) > 0 ? template : "properties", true);
	}

	/**
	 * The Id must match an item of the resources vector exactly, prefix included, and that item's
	 * edited name, description, tags, parent and sync state are sent. For a file, the response is
	 * parsed into a fresh ResourceInfo and upload sends new content against it; upload returns
	 * early when it finds no data.
	 */
	public void updateResource (String resourceId) {
		validateId ("ResourceId", resourceId, true, true, true);
		ResourceInfo ri = findResource (readId (resourceId) > 0 ? resourceId : "d:0");

		if (ri == null) {
			TextBuffer tb = new TextBuffer ();
			tb.setText ("Could not find an item in the Resource");
			tb.append ("s collection property");
			tb.append (" with the specified resource Id.");
			throw new ComponentException (604, tb.getText ());
		}
		sendResourceUpdate (ri, false);

		if (ri.getType () == 0) {
			ResourceInfo fi = new ResourceInfo ();
			parseResource ("/json", fi);
			upload (fi, true);
		}
	}

	/**
	 * The file goes to folderId, or to the root "d:0". The new Id is read from the upload reply
	 * and returned with the "f:" prefix.
	 */
	public String uploadFile (String fileName, String folderId) {
		requireValue (fileName, "FileName must be specified when calling this method.");
		validateId ("ParentId", folderId, false, true, true);
		ResourceInfo fi = new ResourceInfo ();
		fi.setName (fileName);
		fi.setParentId (readId (folderId) > 0 ? folderId : "d:0");
		upload (fi, false);
		return readResourceId (true);
	}

	/**
	 * Writes one JSON Patch operation: the op name, a JSON Pointer path built from the item name,
	 * then a value for add, replace and test, or a from path for copy and move. Remove (5) writes
	 * neither.
	 */
	private void writeMetadataOperation (MetadataEntry item, boolean group) {
		TextBuffer value = new TextBuffer ();
		jsonWriter.beginObject ();
		operationName (item.getOperation (), value);
		writeJsonString ("op", value.getText ());
		value.setText ("/");
		value.append (escapePointer (item.getName ()));
		writeJsonString ("path", value.getText ());

		// Cases 1 and 2 fall through to 6, and case 3 falls through to 4, so each group shares one
		// branch.
		switch (item.getOperation ()) {
		case 1:
			
		case 2:
			
		case 6:
			jsonWriter.writeName ("value");
			writeMetadataValue (item, group);
			break;

		case 3:
			
		case 4:
			value.setText ("/");
			value.append (escapePointer (item.getFromName ()));
			writeJsonString ("from", value.getText ());
			break;
		}

		jsonWriter.endObject ();
	}

	/**
	 * group carries sendMetadata's defaultMetadata flag: for global/properties every value is
	 * written as a plain string. Otherwise value type 2 is split on commas into a list, so "a,b"
	 * becomes ["a","b"], and value type 1 is written with writer value type 3 instead of 2.
	 */
	private void writeMetadataValue (MetadataEntry item, boolean group ) {
		if (!group && item.getValueType () == 2) {
			StringList values = new StringList ();
			splitString (item.getValue (), ",", values);
			writeJsonList ("", values, 2);
		} else {
			int value = 2;

			if (!group && item.getValueType () == 1) {
				value = 3;
			}

			jsonWriter.writeValue (item.getValue (), value);
		}
	}

	/**
	 * Example: ("/copy", "f:42") gives baseUrl/files/42/copy and ("", "d:0") gives
	 * baseUrl/folders/0. An Id without one of the two prefixes raises error 604.
	 */
	private void buildResourceUrl (String folderPath, String resourceId, TextBuffer result) {
		if (isFile (resourceId)) {
			result.setText (baseUrl + "/files");
		} else if (isFolder (resourceId)) {
			result.setText (baseUrl + "/folders");
		} else {
			throw new ComponentException (604, "Invalid resource Id; missing resource type prefix (\"f:\" or \"d:\").");
		}

		result.append ('/');
		result.append (stripIdPrefix (resourceId));
		result.append (folderPath);
	}

	/**
	 * Example: offset 0, limit 100 and total_count 250 store "100", and the next page stores
	 * "200". On the last page 200 + 100 is not below 250, so the result stays empty and paging
	 * ends. The result is also empty when any of the three fields is missing.
	 */
	private void readNextOffset (TextBuffer result) {
		result.clear ();

		if (hasPath ("/json/total_count") && hasPath ("/json/limit") && trySelectPath ("/json/offset")) {
			int offset = readInt ();
			selectPath ("/json/limit");
			offset += readInt ();
			selectPath ("/json/total_count");

			if (offset > 0 && offset < readInt ())
				result.append (offset);
		}
	}

	/**
	 * The three flags list the accepted forms: empty, an "f:" Id or a "d:" Id. Example:
	 * ("ParentId", "f:5", false, true, true) raises error 604, because a file cannot be a parent.
	 */
	private void validateId (String msg, String param, boolean canBeFile, boolean canBeFolder, boolean canBeEmpty) {
		if ((canBeEmpty && readId (param) == 0) || (canBeFile && isFile (param)) || (canBeFolder && isFolder (param))) {
			return;
		}

		TextBuffer tb = new TextBuffer ();
		tb.format ("Invalid value \"%s\" provided for the '%s' parameter.", param, msg);
		throw new ComponentException (604, tb.getText ());
	}

	/**
	 * Builds one request for a single scope/template instance of fileId. A non-group request is a
	 * JSON object of name to value for items with operation 1. A group request is a JSON Patch
	 * array of every item with a non-zero operation, taken in MetadataUpdateOrder when that is
	 * set.
	 */
	private void sendMetadata (String fileId, String scope, String template, boolean groupUpdate) {
		TextBuffer path = new TextBuffer ();
		// For the global/properties pair, writeMetadataValue writes every value as a plain string.
		boolean defaultMetadata = compareStrings ("global", scope) == 0 && compareStrings ("properties", template) == 0;
		buildResourceUrl ("/metadata", fileId, path);
		path.appendFormat ("/%s/%s", scope, template);
		startObject ();
		IndexList modifiedItems = new IndexList ();
		MetadataEntry item;

		if (groupUpdate)
			jsonWriter.beginArray ();
		else
			jsonWriter.beginObject ();

		if (groupUpdate && metadataUpdateOrder.length () > 0) {
			StringList modOrder = new StringList ();
			splitString (metadataUpdateOrder.getText (), ",", modOrder);
			int itemIndex;

			// Indexes that are out of range, already sent, or belong to another resource, scope or
			// template are skipped by getMetadataItem.
			for (int i = 0; i < modOrder.size (); i++) {
				itemIndex = modOrder.getInt (i);
				item = getMetadataItem (itemIndex, fileId, scope, template, true);

				if (item != null) {
					writeMetadataOperation (item, defaultMetadata);
					modifiedItems.add (itemIndex);
				}
			}
		} else {
			for (int i = 0; i < metadataOps.size (); i++) {
				item = getMetadataItem (i, fileId, scope, template, groupUpdate);

				if (item != null) {
					if (groupUpdate) {
						writeMetadataOperation (item, defaultMetadata);
					} else {
						jsonWriter.writeName (item.getName ());
						writeMetadataValue (item, defaultMetadata);
					}

					modifiedItems.add (i);
				}
			}
		}

		if (groupUpdate)
			jsonWriter.endArray ();
		else
			jsonWriter.endObject ();

		// An empty patch array raises error 701 before any request is made.
		if (compareStrings ("[]", jsonWriter.toJson ()) == 0)
			throw new ComponentException (701, "No valid metadata item modification operations to send.");

		TextBuffer previousHeaders = new TextBuffer ();

		// The content type is saved because group updates switch it to
		// application/json-patch+json; the finally block puts it back.
		previousHeaders.setText (getContentType ());

		try {
			if (groupUpdate)
				setContentType ("application/json-patch+json");

			// Group updates use verb code 5 and non-group creates use code 2.
			doRequest (path.getText (), groupUpdate ? 5 : 2, jsonWriter.toJson ());

			// Sent items get operation 0, so a later call skips them; this runs only after the
			// request returns without an error.
			for (int i = 0; i < modifiedItems.size (); i++) {
				item = (MetadataEntry)metadataOps.get (modifiedItems.get (i));
				item.setOperation (0);
			}
		} finally {		
			setContentType (previousHeaders.getText ());
		}
	}

	/**
	 * Sends a request with verb code 1 for url and reads the body into requestBody. When
	 * uploadOffset is above 0, a Range header resumes from that byte; an offset of 1000 adds
	 * "Range: bytes=1000-". The caller's headers are restored and finishDownload runs in the
	 * finally block, before the body is read.
	 */
	private void download (String url, boolean addAuthHeader, long limit) {
		TextBuffer newHeaders = new TextBuffer ();
		TextBuffer currentHeaders = new TextBuffer ();

		try {
			setDownloadMode (addAuthHeader);
			currentHeaders.setText (getHeaders ());
			if (uploadOffset > 0L) {
				newHeaders.setText (getHeaders ());
				// A CRLF is added only when the existing headers lack one, so the Range line
				// starts on its own line.
				if (newHeaders.length () > 0 && !newHeaders.endsWith ("\r\n"))
					newHeaders.append ("\r\n");
				newHeaders.append ("Range: bytes=");
				newHeaders.append (uploadOffset);
				newHeaders.append ("-\r\n");
				setHeaders (newHeaders.getText ());
			}
			resetHeaders = true;
			prepareDownload (addAuthHeader, limit);
			sendRawRequest (url, 1, "", false);
		} finally {
			setHeaders (currentHeaders.getText ());
			finishDownload ();
		}

		readResponseBody (requestBody, addAuthHeader);
	}

	/**
	 * Linear search by exact Id text, prefix included; an empty Id gives null without searching.
	 */
	private ResourceInfo findResource (String fileId) {
		if (readId (fileId) == 0) {
			return null;
		}

		for (int i = 0; i < resources.size (); i++) {
			ResourceInfo ri = (ResourceInfo)resources.get (i);

			if (compareStrings (fileId, ri.getId ()) == 0)
				return ri;
		}

		return null;
	}

	/**
	 * The cached copy is used when present, so items from the last listing need no request.
	 */
	private void loadResource (String fileId, ResourceInfo ri) {
		ResourceInfo existing = findResource (fileId);

		if (existing != null) {
			ri.copyFrom (existing);
		} else {
			fetchResourceInfo (fileId, ri);
		}
	}

	/**
	 * Maps the role text to 2 for admin, 1 for coadmin and 0 for any other text.
	 */
	private int parseRole (String value) {
		if (compareStrings (value, "admin") == 0)
			return 2;
		else if (compareStrings (value, "coadmin") == 0)
			return 1;
		else
			return 0;
	}

	/**
	 * Maps the status text to 3, 2 or 1 for the three restricted or inactive states, and 0 for any
	 * other text.
	 */
	private int parseStatus (String value) {
		if (compareStrings (value, "cannot_delete_edit_upload") == 0)
			return 3;
		else if (compareStrings (value, "cannot_delete_edit") == 0)
			return 2;
		else if (compareStrings (value, "inactive") == 0)
			return 1;
		else
			return 0;
	}

	/**
	 * Inverse of accessName: collaborators gives 2, company gives 1, and any other text gives 0,
	 * which accessName writes back as "open".
	 */
	private int parseAccess (String value) {
		if (compareStrings (value, "collaborators") == 0)
			return 2;
		else if (compareStrings (value, "company") == 0)
			return 1;
		else
			return 0;
	}

	private void accessName (int flag, TextBuffer value) {
		switch (flag) {
		case 1:
			value.setText ("company");
			break;
		case 2:
			value.setText ("collaborators");
			break;
		default:
			value.setText ("open");
			break;
		}
	}

	/**
	 * Returns the entry at index flag when it is in range, pending and matches the resource, scope
	 * and template. Group updates take any non-zero operation; non-group requests take only
	 * operation 1 (add).
	 */
	private MetadataEntry getMetadataItem (int flag, String fileId, String schema, String tag, boolean groupUpdate) {
		if (flag < 0 || flag >= metadataOps.size ()) {
			return null;
		}

		MetadataEntry item = (MetadataEntry)metadataOps.get (flag);

		if ((groupUpdate && item.getOperation () > 0) || item.getOperation () == 1) {
			if (item.matches (fileId, schema, tag))
				return item;
		}

		return null;
	}

	/**
	 * Codes 1 to 6 map to the six JSON Patch op names. Any other code, such as 0 for an entry with
	 * nothing to send, yields an empty name.
	 */
	private void operationName (int op, TextBuffer value) {
		switch (op) {
		case 1:
			value.setText ("add");
			break;
		case 2:
			value.setText ("replace");
			break;
		case 3:
			value.setText ("copy");
			break;
		case 4:
			value.setText ("move");
			break;
		case 5:
			value.setText ("remove");
			break;
		case 6:
			value.setText ("test");
			break;
		default:
			value.clear ();
			break;
		}
	}

	/**
	 * Reads one item with the default field list unless the caller already set "fields". While
	 * fetchingItem is set, finishRequest leaves the request state alone, so the /trash retry after
	 * a 702 error reuses it; the finally block then clears the flag and finishes the request for
	 * real.
	 */
	protected void fetchResourceInfo (String fileId, ResourceInfo ri) {
		TextBuffer path = new TextBuffer ();
		buildResourceUrl ("", fileId, path);

		if (!containsParam (queryParams, "fields")) {
			addQueryParam ("fields", defaultResourceFields.getText ());
		}

		try {
			fetchingItem = true;
			doRequest (path.getText (), 1, "");
		} catch (ComponentException e) {
			// A trashed item is only reachable through its /trash endpoint.
			if (e.getCode () == 702) {
				path.append ("/trash");
				doRequest (path.getText (), 1, "");
			} else {
				throw e;
			}
		} finally {
			fetchingItem = false;
			finishRequest ();
		}

		parseResource ("/json", ri);
	}

	/**
	 * Maps the sync state text to 3, 2, 1, or 0 for any other text.
	 */
	private int parseSyncState (String value) {
		if (compareStrings (value, "partially_synced") == 0)
			return 3;
		else if (compareStrings (value, "not_synced") == 0)
			return 2;
		else if (compareStrings (value, "synced") == 0)
			return 1;
		else
			return 0;
	}

	/**
	 * Only 1 and 2 have names here; 0, 3 and any other value give an empty text.
	 */
	private void syncStateName (int flag, TextBuffer value) {
		switch (flag) {
		case 1:
			value.setText ("synced");
			break;
		case 2:
			value.setText ("not_synced");
			break;
		default:
			value.clear ();
			break;
		}
	}

	/**
	 * 1 gives png; 0 and any other value give jpg.
	 */
	private void thumbnailFormatName (int flag, TextBuffer value) {
		if (flag == 1) {
			value.setText ("png");
		} else {
			value.setText ("jpg");
		}
	}

	/**
	 * The chosen text is sent as both min_height and min_width; 0 and any out-of-range value give
	 * 32.
	 */
	private void thumbnailSizeName (int flag, TextBuffer value) {
		switch (flag) {
		case 1:
			value.setText ("64");
			break;
		case 2:
			value.setText ("94");
			break;
		case 3:
			value.setText ("128");
			break;
		case 4:
			value.setText ("160");
			break;
		case 5:
			value.setText ("256");
			break;
		case 6:
			value.setText ("320");
			break;
		default:
			value.setText ("32");
			break;
		}
	}

	/**
	 * Hashes the first input found, in this order: key bytes, filePath, the source stream, the
	 * source path, then requestBody. With splitToFragments the hash is read raw, turned into bytes
	 * by StringUtil.decodeBytes and Base64-encoded for the Digest header. Otherwise it is hex
	 * text, lowercased, as used for Content-MD5.
	 */
	private void computeHash (ByteBuffer key, String filePath, boolean handleAsStream,
			boolean splitToFragments, TextBuffer base64Key) {
		connection.reset ();
		connection.setInputFile (fileName);
		connection.setAlgorithm (0);
		connection.setEncodeHex (!splitToFragments);
		connection.config (handleAsStream ? "CloseInputStreamAfterProcessing=True"
				: "CloseInputStreamAfterProcessing=False");
		long cnt = -1L;

		if (key.length () > 0) {
			connection.setInputBytes (key.toByteArray ());
		} else if (readId (filePath) > 0) {
			connection.setInputFile (filePath);
		} else if (sourceFile != null) {
			// The stream position is saved so that, unless handleAsStream is set, the stream is
			// rewound after hashing for the upload that follows.
			cnt = getStreamPosition ();
			connection.setInputStream (sourceFile);
		} else if (sourcePath.length () > 0) {
			connection.setInputFile (getSourcePath ());
		} else {
			connection.setInputBytes (requestBody.toByteArray ());
		}

		connection.calculate ();

		if (!handleAsStream) {
			restoreStreamPosition (cnt);
		}

		if (splitToFragments) {
			base64Key.setText (StringUtil.base64Encode (StringUtil.decodeBytes (connection
					.getHash ())));
		} else {
			base64Key.setText (connection.getHash ());
			base64Key.toLowerCase ();
		}
	}

	/**
	 * isFolder and isFile decide every route in buildResourceUrl and every check in validateId.
	 */
	private boolean isFolder (String id) {
		return readId (id) > 2 && comparePrefix ("d:", id, 2) == 0;
	}

	private boolean isFile (String id) {
		return readId (id) > 2 && comparePrefix ("f:", id, 2) == 0;
	}

	/**
	 * JSON Pointer escaping: "~" is replaced before "/", so "a/b~c" becomes "a~1b~0c"; the other
	 * order would turn the "~" of "~1" into "~01". The shared pathBuilder is overwritten, so the
	 * result must be used before the next call that uses it.
	 */
	private String escapePointer (String str) {
		pathBuilder.setText (str);
		pathBuilder.replace ("~", "~0");
		pathBuilder.replace ("/", "~1");
		return pathBuilder.getText ();
	}

	/**
	 * List types are 0 folder, 1 search, 2 trash and 3 file versions. Folders page with marker and
	 * usemarker=true, trash with an offset kept in paginationMarker, search with searchOffset and
	 * versions with versionOffset. The next token is stored back after the reply.
	 */
	private void listItems (int listType, String queryArg) {
		TextBuffer path = new TextBuffer ();
		boolean refreshMarker = false;

		switch (listType) {
		case 0:

		case 2:
			buildResourceUrl ("/items", queryArg, path);
			if (maxResults > 0) {
				addIntQueryParam ("limit", maxResults);
			}
			if (listType == 0) {
				addQueryParam ("usemarker", "true");
			}
			// A stored marker applies only to the same kind of listing as the previous call, so
			// switching between folder and trash fetches the first page.
			refreshMarker = lastListType == listType && paginationMarker.length () > 0;
			if (refreshMarker) {
				addQueryParam (listType == 0 ? "marker" : "offset", paginationMarker.getText ());
			}
			break;

		case 1:
			path.setText (baseUrl + "/search");
			addQueryParam ("query", queryArg);
			if (maxSearchResults > 0) {
				addIntQueryParam ("limit", maxSearchResults);
			}
			refreshMarker = searchOffset.length () > 0;
			if (refreshMarker) {
				addQueryParam ("offset", searchOffset.getText ());
			}
			// Ancestor folder Ids in extraParams have their "d:" prefixes removed in place, so
			// "d:1,d:2" becomes "1,2".
			int idx = indexOfParam (extraParams, "ancestor_folder_ids");

			if (idx > -1) {
				QueryParam qp = (QueryParam)extraParams.get (idx);
				TextBuffer value = new TextBuffer ();
				value.setText (qp.getValue ());
				value.replace ("d:", "");
				qp.setValue (value.getText ());
			}
			break;

		case 3:
			buildResourceUrl ("/versions", queryArg, path);
			if (maxResults > 0) {
				addIntQueryParam ("limit", maxResults);
			}
			refreshMarker = versionOffset.length () > 0;
			if (refreshMarker) {
				addQueryParam ("offset", versionOffset.getText ());
			}
			break;

		default:
			break;
		}

		// Version listings take the server's default fields; the others ask for
		// defaultResourceFields.
		if (listType != 3) {
			addQueryParam ("fields", defaultResourceFields.getText ());
		}

		resetHeaders = true;
		doRequest (path.getText (), 1, "");

		// The resources vector is kept and appended to only when the cached flag is set, the list
		// type is unchanged and a paging token was sent; otherwise the new page replaces it.
		if (!this.cached || this.lastListType != listType || !refreshMarker) {
			resources.clear ();
		}

		// For versions, the file Id is passed so that each version entry keeps the file's Id, with
		// the version in its versionId.
		parseResources ((listType == 3) ? queryArg : "");

		switch (listType) {
		case 0:
			// A missing or null next_marker clears the marker, which marks the last folder page.
			setPaginationMarker (trySelectPath ("/json/next_marker") && !isNullValue () ? readString () : "");
			break;
		case 1:
			readNextOffset (searchOffset);
			break;
		case 2:
			readNextOffset (paginationMarker);
			break;
		case 3:
			readNextOffset (versionOffset);
			break;
		}

		// Recorded last so the next call can tell whether its stored marker belongs to this list
		// type.
		lastListType = listType;
	}

	// Removes the "f:" or "d:" type prefix from a resource Id.
	private String stripIdPrefix (String id) {
		pathBuilder.setText (id);

		// Example: "f:123" becomes "123" and "d:trash" becomes "trash". The result lives in the
		// shared pathBuilder text.
		if (pathBuilder.charAt (1) == ':') {
			pathBuilder.removeFirst (2);
		}

		return pathBuilder.getText ();
	}

	/**
	 * Copies each account field present in the reply; missing fields keep the value set by
	 * account.reset. Role and status text become codes through parseRole and parseStatus, and
	 * my_tags becomes one comma-joined string.
	 */
	private void parseAccount (AccountInfo info) {
		if (trySelectPath ("/json/address")) {
			info.setAddress (readString ());
		}

		if (trySelectPath ("/json/created_at")) {
			info.setCreatedAt (readString ());
		}

		if (trySelectPath ("/json/login")) {
			info.setLogin (readString ());
		}

		if (trySelectPath ("/json/enterprise/id")) {
			info.setEnterpriseId (readString ());
		}

		if (trySelectPath ("/json/id")) {
			info.setId (readString ());
		}

		if (trySelectPath ("/json/max_upload_size")) {
			info.setMaxUploadSize (readLong ());
		}

		if (trySelectPath ("/json/modified_at")) {
			info.setModifiedAt (readString ());
		}

		if (trySelectPath ("/json/name")) {
			info.setName (readString ());
		}

		if (trySelectPath ("/json/phone")) {
			info.setPhone (readString ());
		}

		if (trySelectPath ("/json/role")) {
			info.setRole (parseRole (readString ()));
		}

		if (trySelectPath ("/json/status")) {
			info.setStatus (parseStatus (readString ()));
		}

		if (trySelectPath ("/json/my_tags")) {
			StringList tags = new StringList ();
			readStringArray (tags);
			joinList (tags, ",", pathBuilder);
			info.setTags (pathBuilder.getText ());
		}

		if (trySelectPath ("/json/space_amount")) {
			info.setSpaceAmount (readLong ());
		}

		if (trySelectPath ("/json/space_used")) {
			info.setSpaceUsed (readLong ());
		}
	}

	/**
	 * Each element of entries is one metadata instance; the path index starts at 1, as in the
	 * other entry loops here.
	 */
	private void readMetadataEntries () {
		TextBuffer path = new TextBuffer ();
		selectPath ("/json/entries");
		int cnt = readCount ();

		for (int i = 1; i <= cnt; i++) {
			path.format ("/json/entries/[%d]", i);
			parseMetadataItems (path.getText ());
		}

	}

	/**
	 * Reads the $parent, $scope and $template fields of one instance, turning "file_123" into
	 * "f:123" and "folder_5" into "d:5". It then adds one MetadataEntry to metadataOps for every
	 * other property and reports it through onMetadata.
	 */
	private void parseMetadataItems (String path) {
		TextBuffer parent = new TextBuffer ();
		TextBuffer scope = new TextBuffer ();
		TextBuffer tmpl = new TextBuffer ();

		selectSubPath (path, "/$parent");
		parent.setText (readString ());
		parent.replace ("file_", "f:");
		parent.replace ("folder_", "d:");
		selectSubPath (path, "/$scope");
		scope.setText (readString ());
		selectSubPath (path, "/$template");
		tmpl.setText (readString ());

		selectPath (path);
		JsonNode item = jsonParser.getNode ().getFirstChild ();

		while (item != null) {
			// Properties starting with "$" are Box system fields, not metadata items.
			if (comparePrefix ("$", item.getName (), 1) == 0) {
				item = item.getNext ();
				continue;
			}
			MetadataEntry entry = new MetadataEntry ();
			entry.setParentId (parent.getText ());
			entry.setScope (scope.getText ());
			entry.setTemplate (tmpl.getText ());
			entry.setName (item.getName ());
			parseMetadataValue (item, entry);
			metadataOps.add (entry);
			onMetadata (entry.getName (), entry.getValue (), entry.getValueType (), entry
					.getScope (), entry.getTemplate (), entry.getParentId ());
			item = item.getNext ();
		}
	}

	/**
	 * Node type 1 becomes value type 2, with the non-empty child values joined by commas, so
	 * children x and y give "x,y". Type 3 sets value type 1 and falls through to store the text
	 * like types 2 and 4. Type 5 stores nothing, and any other type raises error 600.
	 */
	private void parseMetadataValue (JsonNode item, MetadataEntry entry) {
		switch (item.getType ()) {
		case 1:
			entry.setValueType (2);
			TextBuffer value = new TextBuffer ();
			JsonNode cur = item.getFirstChild ();

			while (cur != null) {
				if (readId (cur.getValue ()) > 0) {
					if (value.length () > 0)
						value.append (',');
					value.append (cur.getValue ());
				}
				cur = cur.getNext ();
			}
			entry.setValue (value.getText ());
			break;

		case 3:
			entry.setValueType (1);
		case 2:
		case 4:
			entry.setValue (item.getValue ());
			break;

		case 5:
			break;

		default:
			throw new ComponentException (600, "Could not parse metadata item type.");
		}
	}

	/**
	 * Every entry except web_link items becomes a ResourceInfo that is added to resources and
	 * reported through onResource. parentId pre-fills the Id; parseResource replaces it for files
	 * and folders but keeps it for file versions.
	 */
	private void parseResources (String parentId) {
		TextBuffer path = new TextBuffer ();
		selectPath ("/json/entries");
		int cnt = readCount ();

		for (int i = 1; i <= cnt; i++) {
			path.format ("/json/entries/[%d]", i);
			selectSubPath (path.getText (), "/type");
			if (compareStrings ("web_link", readString ()) == 0)
				continue;
			ResourceInfo fi = new ResourceInfo ();
			fi.setId (parentId);
			parseResource (path.getText (), fi);
			resources.add (fi);
			onResource (fi.getId (), fi.getName (), fi.getDescription (), fi.getType (), fi.getCreatedAt (),
					fi.getModifiedAt (), fi.getSize (), fi.getVersionId (), fi.getETag (),
					fi.getSha1 (), fi.isTrashed (), fi.getSharedLinkUrl ());
		}
	}

	/**
	 * A file_version is stored as a file (type 0) whose version Id is its own id; folders are type
	 * 1, and any other type raises error 600. Ids and parent Ids get the "f:" or "d:" prefix, so
	 * they can be passed back to the public methods.
	 */
	private void parseResource (String path, ResourceInfo fi) {
		TextBuffer value = new TextBuffer ();

		selectSubPath (path, "/type");
		value.setText (readString ());
		boolean isVersion = value.equals ("file_version");

		if (isVersion || value.equalsIgnoreCase ("file")) {
			fi.setType (0);
		} else if (value.equals ("folder")) {
			fi.setType (1);
		} else {
			throw new ComponentException (600, "Couldn't parse resource; unsupported type.");
		}

		if (trySelectSubPath (path, "/content_created_at") && !isNullValue ())
			fi.setClientCreatedTime (readString ());

		if (trySelectSubPath (path, "/content_modified_at") && !isNullValue ())
			fi.setClientModifiedTime (readString ());

		if (trySelectSubPath (path, "/created_by/login"))
			fi.setCreatedBy (readString ());

		if (trySelectSubPath (path, "/created_at") && !isNullValue ())
			fi.setCreatedAt (readString ());

		if (trySelectSubPath (path, "/description"))
			fi.setDescription (readString ());

		if (trySelectSubPath (path, "/etag") && !isNullValue ())
			fi.setETag (readString ());

		if (trySelectSubPath (path, "/expires_at") && !isNullValue ())
			fi.setExpirationTime (readString ());

		if (trySelectSubPath (path, "/sha1"))
			fi.setSha1 (readString ());

		if (trySelectSubPath (path, "/id"))
			if (isVersion)
				fi.setVersionId (readString ());
			else
				fi.setId (addIdPrefix (readString (), fi.getType () == 0));

		if (trySelectSubPath (path, "/modified_by/login"))
			fi.setModifiedBy (readString ());

		if (trySelectSubPath (path, "/modified_at"))
			fi.setModifiedAt (readString ());

		if (trySelectSubPath (path, "/name"))
			fi.setName (readString ());

		if (trySelectSubPath (path, "/owned_by/login"))
			fi.setOwner (readString ());

		if (trySelectSubPath (path, "/parent/id"))
			fi.setParentId (addIdPrefix (readString (), false));

		if (trySelectSubPath (path, "/purged_at") && !isNullValue ())
			fi.setPurgeTime (readString ());

		// A null shared_link means there is no link, so its sub-fields are skipped.
		if (trySelectSubPath (path, "/shared_link") && !isNullValue ()) {
			if (trySelectSubPath (path, "/shared_link/url"))
				fi.setSharedLinkUrl (readString ());

			if (trySelectSubPath (path, "/shared_link/effective_access"))
				fi.setSharedLinkAccess (parseAccess (readString ()));

			if (trySelectSubPath (path, "/shared_link/permissions/can_download"))
				fi.setSharedLinkCanDownload (readBoolean ());

			if (trySelectSubPath (path, "/shared_link/download_url") && !isNullValue ())
				fi.setSharedLinkDownloadUrl (readString ());

			if (trySelectSubPath (path, "/shared_link/unshared_at") && !isNullValue ())
				fi.setSharedLinkExpiration (readString ());

			if (trySelectSubPath (path, "/shared_link/is_password_enabled"))
				fi.setSharedLinkPasswordEnabled (readBoolean ());
		}

		if (trySelectSubPath (path, "/size"))
			fi.setSize (readLong ());

		if (trySelectSubPath (path, "/sync_state"))
			fi.setSyncState (parseSyncState (readString ()));

		if (trySelectSubPath (path, "/tags")) {
			StringList tags = new StringList ();
			readStringArray (tags);
			joinList (tags, ",", value);
			fi.setTags (value.getText ());
		}

		// Any item_status other than "active" marks the item trashed, which deleteResource uses to
		// pick the /trash URL.
		if (trySelectSubPath (path, "/item_status"))
			fi.setTrashed (compareStrings ("active", readString ()) != 0);

		if (trySelectSubPath (path, "/trashed_at") && !isNullValue ())
			fi.setTrashedTime (readString ());

		if (trySelectSubPath (path, "/file_version/id"))
			fi.setVersionId (readString ());

	}

	/**
	 * Plain replies carry /json/id, while upload replies carry an entries array whose first id is
	 * used. The flag selects "f:" when true and "d:" otherwise.
	 */
	private String readResourceId (boolean nameExtensionCheck) {
		if (trySelectPath ("/json/id")) {
			return addIdPrefix (readString (), nameExtensionCheck);
		} else if (trySelectSubPath ("/json/entries", "/[1]/id")) {
			return addIdPrefix (readString (), nameExtensionCheck);
		} else
			throw new ComponentException (600, "Cannot parse resource Id from response.");
	}

	/**
	 * Reads the session state from a create or status reply. Example: part_size 8388608 and
	 * num_parts_processed 3 give an uploadOffset of 25165824, the byte where the next part starts.
	 */
	private void parseUploadSession () {
		selectPath ("/json/session_endpoints/status");
		resumeUrl.setText (readString ());
		selectPath ("/json/session_expires_at");
		uploadExpiration.setText (readString ());
		selectPath ("/json/part_size");
		partSize = readInt ();
		selectPath ("/json/num_parts_processed");
		uploadOffset = partSize * readLong ();
	}

	/**
	 * true gives "f:" and false gives "d:"; the result is held in the shared pathBuilder.
	 */
	private String addIdPrefix (String fileId, boolean nameExtensionCheck) {
		pathBuilder.setText (nameExtensionCheck ? "f:" : "d:");
		pathBuilder.append (fileId);
		return pathBuilder.getText ();
	}

	/**
	 * Marked resumeRequest so extraParams stay off the session URL; the reply fills resumeUrl,
	 * partSize and uploadOffset.
	 */
	private void createUploadSession (String url, String body) {
		resumeRequest = true;
		setContentType ("application/json");
		doRequest (url, 2, body);
		parseUploadSession ();
	}

	/**
	 * Collects the raw part objects of all pages into result as one comma-separated text, ready to
	 * go inside the commit's parts array. The offset buffer first holds the raw entries JSON and
	 * is then overwritten with the next page's offset; the loop ends when readNextOffset leaves it
	 * empty.
	 */
	private void listUploadedParts (TextBuffer result) {
		TextBuffer url = new TextBuffer ();
		requireValue (resumeUrl.getText (), "ResumeURL must be set before attempting to retrieve list of already uploaded fragments.");
		url.setText (resumeUrl.getText ());
		url.append ("/parts");
		setContentType ("");
		result.clear ();
		TextBuffer offset = new TextBuffer ();

		do {
			// Set again on every page, because finishRequest clears it after each request.
			resumeRequest = true;

			if (offset.length () > 0)
				addQueryParam ("offset", offset.getText ());
			doRequest (url.getText (), 1, "");
			jsonParser.setBuildDom (true);

			if (!tryReadJson ("/json/entries", offset)) {
				throw new ComponentException (600, "Failed to commit resumable upload.");
			}

			// Keep only the contents of the entries array.
			offset.keepRange (offset.indexOf ('[') + 1, offset
					.lastIndexOf (']'));
			offset.trim ();

			// Example: pages whose entries are [p1,p2] and [p3] give "p1,p2,p3".
			if (result.length () > 0)
				result.append (',');
			result.append (offset.getText ());
			readNextOffset (offset);
		} while (offset.length () > 0);
	}

	/**
	 * Sends parent's data as a new file or, with addChildren, as new content for an existing file.
	 * With chunked uploads, or a session being resumed, it creates or reuses an upload session,
	 * sends the parts, hashes the whole data and commits. Otherwise it sends one multipart request
	 * through simpleUpload.
	 */
	private void upload (ResourceInfo parent, boolean addChildren) {
		// A non-zero uploadOffset left by a session means the upload resumes at that byte, which
		// needs the session's ResumeURL.
		boolean resuming = chunkedUploads && uploadOffset > 0L;
		if (resuming && resumeUrl.length () == 0) {
			throw new ComponentException (609, "UploadSessionId must be set before attempting to resume an upload.");
		}

		checkUploadSettings ();
		TextBuffer fragTemp = new TextBuffer ();
		boolean hasFragments = false;
		long dataLen = getDataLength (requestBody);

		// Folders are not uploaded, and a content update with no data returns without any request.
		if (parent.getType () != 0 || (dataLen == 0L && addChildren))
			return;

		if (dataLen > 0L || sourceFile != null) {
			// Data that has to be staged is written to a temp file first; its size then becomes
			// the upload length, and the file is deleted in the finally block.
			if (needsTempFile ()) {
				createTempFileName (fragTemp);
				writeTempFile (fragTemp.getText (), true, requestBody, sourceFile);
				hasFragments = true;
				dataLen = getFileSize (fragTemp.getText ());
			}
		}

		boolean useUploadSession = resuming || (chunkedUploads && dataLen > 0L);
		long bytesToRead = -1L;

		// The stream position is saved so the stream can be rewound and hashed again after the
		// parts are sent.
		if (useUploadSession && !hasFragments && sourceFile != null)
			bytesToRead = getStreamPosition ();

		// The caller's close-stream setting is kept and restored at the end. It is turned off
		// while parts are sent from a stream, so the stream stays open for hashing.
		boolean updateHashKeys = isCloseInputStream ();
		TextBuffer oldContentType = new TextBuffer ();
		TextBuffer oldHeaders = new TextBuffer ();

		try {
			oldContentType.setText (getContentType ());
			oldHeaders.setText (getHeaders ());
			clearRequestBodyFile ();
			uploading = true;
			TextBuffer data = new TextBuffer ();

			// A resumed session already has its attributes, so no body is built.
			if (!resuming) {
				startObject ();
				jsonWriter.beginObject ();
				if (!addChildren) {
					// Session creation uses file_name, file_size and folder_id, while a simple
					// upload uses name, the content times and a parent object. With addChildren,
					// the file's name and parent are left out.
					writeJsonString (useUploadSession ? "file_name" : "name", parent.getName ());
				}
				if (useUploadSession) {
					writeJsonLong ("file_size", dataLen);
					if (!addChildren) {
						writeJsonString ("folder_id", stripIdPrefix (parent.getParentId ()));
					}
				} else {
					writeJsonValue ("content_modified_at", clientModifiedTime.getText (), 2);
					if (!addChildren) {
						writeJsonValue ("content_created_at", clientCreatedTime.getText (), 2);
						jsonWriter.writeName ("parent");
						jsonWriter.beginObject ();
						writeJsonString ("id", stripIdPrefix (parent.getParentId ()));
						jsonWriter.endObject ();
					}
				}

				jsonWriter.endObject ();
				data.setText (jsonWriter.toJson ());

				// An empty object is dropped so that simpleUpload adds no attributes part.
				if (data.equals ("{}"))
					data.clear ();
			}

			TextBuffer url = new TextBuffer ();
			url.setText (uploadBaseUrl + "/files");

			// Example: new content for "f:42" goes to uploadBaseUrl/files/42/upload_sessions or to
			// uploadBaseUrl/files/42/content.
			if (addChildren && !resuming) {
				url.appendFormat ("/%s", stripIdPrefix (parent.getId ()));
			}

			if (useUploadSession) {
				if (!resuming) {
					url.append ("/upload_sessions");
					createUploadSession (url.getText (), data.getText ());
				}

				if (bytesToRead > -1L) {
					setCloseInputStream (false);
				}

				uploadFragments (dataLen, requestBody, fragTemp.getText ());
				ByteBuffer retval = new ByteBuffer ();

				TextBuffer digest = new TextBuffer ();
				TextBuffer base64Digest = new TextBuffer ();

				// The stream is rewound to where the upload started before the whole data is
				// hashed for the commit's Digest header.
				restoreStreamPosition (bytesToRead);
				computeHash (retval, fragTemp.getText (), updateHashKeys, true, base64Digest);
				digest.format ("Digest: sha=%s\r\n", base64Digest.getText ());

				// If-Match ties the commit to the ETag of the file being replaced.
				if (addChildren && readId (parent.getETag ()) > 0) {
					digest.appendFormat ("If-Match: %s\r\n", parent.getETag ());
				}

				setHeaders (digest.getText ());
				// base64Digest is overwritten here with the uploaded parts list, so the Digest
				// header must be built from it before this call. Moving this call earlier would
				// send the parts JSON as the digest. The listing clears the content type, so the
				// commit's is set after it.
				listUploadedParts (base64Digest);
				setContentType ("application/json");
				startObject ();
				jsonWriter.beginObject ();

				if (clientModifiedTime.length () > 0) {
					jsonWriter.writeName ("attributes");
					jsonWriter.beginObject ();
					writeJsonString ("content_modified_at", clientModifiedTime.getText ());
					jsonWriter.endObject ();
				}

				jsonWriter.writeName ("parts");
				jsonWriter.beginArray ();
				// The parts text is inserted raw between the brackets, so it must already be valid
				// JSON object text.
				jsonWriter.writeRaw (base64Digest.getText ());
				jsonWriter.endArray ();
				jsonWriter.endObject ();
				url.setText (resumeUrl.getText ());
				url.append ("/commit");
				resumeRequest = true;
				doRequest (url.getText (), 2, jsonWriter.toJson ());
				// The session is committed: the offset goes back to 0, so that the next upload does
				// not resume it and the next download does not start from it.
				uploadOffset = 0L;
			} else {
				url.append ("/content");
				// New content is sent with the file's ETag for If-Match; a new file sends none.
				simpleUpload (url.getText (), parent.getName (), (addChildren ? parent.getETag () : ""), data, fragTemp.getText ());
			}

		} finally {
			// Cleanup runs on failure too: the temp file is deleted, headers and content type
			// return to the caller's values, and the close-stream setting is restored.
			if (hasFragments) {
				deleteFile (fragTemp.getText ());
			}

			setContentType (oldContentType.getText ());
			setHeaders (oldHeaders.getText ());
			uploading = false;
			finishRequest ();
			setCloseInputStream (updateHashKeys);
		}
	}

	/**
	 * Asks only for the size field of the file or version. Any ComponentException gives -1, the
	 * same value returned for a folder Id or a reply without a size.
	 */
	private long fetchRemoteSize (String fileId, String versionId) {
		long result = -1L;

		if (!isFile (fileId))
			return result;

		TextBuffer path = new TextBuffer ();
		buildResourceUrl ("", fileId, path);
		addOptionalQueryParam ("version", versionId);
		addQueryParam ("fields", "size");

		try {
			doRequest (path.getText (), 1, "");

			if (trySelectPath ("/json/size"))
				result = readLong ();
		} catch (ComponentException e) {
			// The size is optional; -1 is returned when it cannot be read.
		}

		return result;
	}

	/**
	 * With updateFileContent (used by moves), only the parent and name are written. Otherwise the
	 * name, description, comma-split tags and, for folders, the sync state are written. The
	 * parentId buffer is reused for the sync state name once the parent is out, an ETag adds
	 * If-Match, and the caller's headers come back in the finally block.
	 */
	private void sendResourceUpdate (ResourceInfo item, boolean updateFileContent) {
		TextBuffer parentId = new TextBuffer ();
		startObject ();
		jsonWriter.beginObject ();
		parentId.setText (stripIdPrefix (item.getParentId ()));

		// An empty parent Id leaves the item where it is.
		if (parentId.length () > 0) {
			jsonWriter.writeName ("parent");
			jsonWriter.beginObject ();
			writeJsonString ("id", parentId.getText ());
			jsonWriter.endObject ();
		}

		if (updateFileContent) {
			writeJsonValue ("name", item.getName (), 2);
		} else {
			StringList tags = new StringList ();
			writeJsonString ("name", item.getName ());
			writeJsonString ("description", item.getDescription ());
			splitString (item.getTags (), ",", tags);
			writeJsonList ("tags", tags, 2);

			if (item.getType () == 1) {
				syncStateName (item.getSyncState (), parentId);
				writeJsonValue ("sync_state", parentId.getText (), 2);
			}
		}

		jsonWriter.endObject ();
		TextBuffer url = new TextBuffer ();
		TextBuffer newHeaders = new TextBuffer ();
		TextBuffer currentHeaders = new TextBuffer ();
		buildResourceUrl ("", item.getId (), url);
		currentHeaders.setText (getHeaders ());

		if (readId (item.getETag ()) > 0) {
			newHeaders.format ("If-Match: %s\r\n", item.getETag ());
		}

		try {
			resumeRequest = true;
			setHeaders (newHeaders.getText ());
			addQueryParam ("fields", defaultResourceFields.getText ());
			doRequest (url.getText (), 5, jsonWriter.toJson ());
		} finally {
			setHeaders (currentHeaders.getText ());
			finishRequest ();
		}
	}

	/**
	 * unshare writes "shared_link": null. Otherwise the link gets the access name, an optional
	 * expiry and password, and a can_download permission unless access is 2 (collaborators). Only
	 * the shared_link field is requested in the reply.
	 */
	private void updateSharedLink (String fileId, boolean unshare) {
		startObject ();
		jsonWriter.beginObject ();

		if (unshare) {
			writeJsonNull ("shared_link");
		} else {
			TextBuffer str = new TextBuffer ();
			accessName (createLinkAccess, str);
			jsonWriter.writeName ("shared_link");
			jsonWriter.beginObject ();
			writeJsonString ("access", str.getText ());
			writeJsonValue ("unshared_at", createLinkExpiration.getText (), 2);

			// The literal text "null" removes an existing password with a JSON null; an empty
			// setting sends no password field.
			if (createLinkPassword.equals ("null")) {
				writeJsonNull ("password");
			} else if (createLinkPassword.length () > 0) {
				writeJsonString ("password", createLinkPassword.getText ());
			}

			if (createLinkAccess != 2) {
				jsonWriter.writeName ("permissions");
				jsonWriter.beginObject ();
				writeJsonBoolean ("can_download",
						createLinkAllowDownloads);
				jsonWriter.endObject ();
			}

			jsonWriter.endObject ();
		}

		jsonWriter.endObject ();
		TextBuffer url = new TextBuffer ();
		buildResourceUrl ("", fileId, url);
		addQueryParam ("fields", "shared_link");
		resumeRequest = true;
		doRequest (url.getText (), 5, jsonWriter.toJson ());
	}

	/**
	 * Builds a multipart/form-data body with an optional attributes JSON part and a file part,
	 * then sends it to url with verb code 2. The file part takes the first of filePath, the source
	 * stream, the source path and requestBody.
	 */
	private void simpleUpload (String url, String fileName, String rev, TextBuffer json, String filePath) {
		TextBuffer newHeaders = new TextBuffer ();

		// With HashSimpleUploads the content hash goes in a Content-MD5 header; handleAsStream is
		// false, so the stream is rewound after hashing.
		if (hashSimpleUploads) {
			ByteBuffer retval = new ByteBuffer ();
			TextBuffer md5 = new TextBuffer ();
			computeHash (retval, filePath, false, false, md5);
			newHeaders.format ("Content-MD5: %s\r\n", md5.getText ());
		}

		if (readId (rev) > 0) {
			newHeaders.appendFormat ("If-Match: %s\r\n", rev);
		}

		multipartBody.reset ();

		if (json.length () > 0) {
			XmlNodeSet attrs = new XmlNodeSet ();
			attrs.setPartType (4);
			attrs
					.setHeaders ("Content-Disposition: form-data; name=\"attributes\"\r\nContent-Type: application/json\r\n");
			attrs.setContent (json.getText ());
			multipartBody.getParts ().addElement (attrs);
		}

		XmlNodeSet file = new XmlNodeSet ();

		if (readId (filePath) > 0) {
			file.setFileName (filePath);
		} else if (sourceFile != null) {
			file.setInputStream (sourceFile);
		} else if (sourcePath.length () > 0) {
			file.setFileName (getSourcePath ());
		} else if (requestBody.length () > 0) {
			file.data = requestBody.toByteArray ();
		}

		TextBuffer buf = new TextBuffer ();
		buf
				.format ("Content-Disposition: form-data; name=\"file\"; filename=\"%s\"\r\nContent-Type: application/octet-stream\r\n",
						fileName);
		file.setPartType (4);
		file.setHeaders (buf.getText ());
		multipartBody.getParts ().addElement (file);
		boolean useTempFile = false;

		try {
			// With UploadTempFile set, the body is written to that file, sent from it and deleted
			// in the finally block. Otherwise it is built in memory and its byte count is set as
			// the content length.
			if (tempFilePath.length () > 0) {
				useTempFile = true;
				multipartBody.setOutputFile (tempFilePath.getText ());
				multipartBody.writeToFile ();
				setRequestBodyFile (tempFilePath.getText ());
			} else {
				multipartBody.build ();
			}

			TextBuffer newContentType = new TextBuffer ();
			// The boundary chosen by the writer must appear in the content type, or the server
			// cannot split the parts.
			newContentType.format ("multipart/form-data; boundary=\"%s\"", multipartBody.getBoundary ());
			setContentType (newContentType.getText ());
			setHeaders (newHeaders.getText ());

			resumeRequest = true;

			if (!useTempFile) {
				byte[] body = multipartBody.toBytes ();
				setContentLength ((long) body.length);
				sendRequest (url, 2, body, body.length, true);
			} else {
				setContentLength (getFileSize (tempFilePath.getText ()));
				doRequest (url, 2, "");
			}

		} finally {
			if (useTempFile) {
				deleteFile (tempFilePath.getText ());
			}
		}
	}

	/**
	 * Sends one part of the session to resumeUrl with its own Digest and a Content-Range header.
	 * Example: uploadOffset 0, an 8388608-byte part and a total of 20000000 give "bytes
	 * 0-8388607/20000000", and uploadOffset then becomes 8388608.
	 */
	@Override
	protected void uploadFragment (ByteBuffer portion, long totalSize) {
		resumeRequest = true;
		TextBuffer base64Digest = new TextBuffer ();
		TextBuffer newHeaders = new TextBuffer ();
		computeHash (portion, "", false, true, base64Digest);
		newHeaders.format ("Content-Range: bytes %d-%d/%d\r\nDigest: sha=%s\r\n", Long.valueOf (uploadOffset), Long.valueOf (uploadOffset + portion.length ()
				- 1L), Long.valueOf (totalSize), base64Digest.getText ());
		setHeaders (newHeaders.getText ());
		setContentType ("application/octet-stream");
		sendRequest (resumeUrl.getText (), 5, portion.toByteArray (),
				portion.length (), true);
		// The offset moves only after sendRequest returns, so a failed part is sent again from the
		// same byte on resume.
		uploadOffset += (long) portion.length ();
	}

	/**
	 * Builds the final URL: extraParams are added first unless resumeRequest is set, a query
	 * string already in path is moved into the parameter list, and every parameter is then
	 * appended encoded after '?' or '&'. Example: path "/x?a=1&b" gives "/x" with the params a=1
	 * and b with an empty value.
	 */
	private void buildUrl (String path, TextBuffer result) {
		result.setText (path);
		result.trim ();

		if (!resumeRequest) {
			for (int i = 0; i < extraParams.size (); i++) {
				QueryParam qp = (QueryParam)extraParams.get (i);
				addQueryParam (qp.getName (), qp.getValue ());
			}
		}

		int pos = result.indexOf ('?');

		// Query parameters already present in the path are moved to the parameter list.
		if (pos > -1) {
			StringList qParams = new StringList ();
			splitString (result.substringFrom (pos + 1), "&", qParams);
			result.keepRange (0, pos);
			TextBuffer name = new TextBuffer ();
			TextBuffer value = new TextBuffer ();

			for (int i = 0; i < qParams.size (); i++) {
				name.setText (qParams.get (i));

				pos = name.indexOf ('=');
				// A piece with no '=' or ending in '=' is added whole as the name with an empty
				// value; a piece that starts with '=' has no name and is skipped.
				if (pos < 0 || pos >= name.length () - 1) {
					value.clear ();
				} else if (pos > 0) {
					value.setText (name.substringFrom (pos + 1));
					name.keepRange (0, pos);
				} else {
					continue;
				}

				addQueryParam (name.getText (), value.getText ());
			}

		}

		for (int i = 0; i < queryParams.size (); i++) {
			QueryParam qp = (QueryParam)queryParams.get (i);
			result.append (i > 0 ? '&' : '?');
			result.appendEncoded (qp.getName ());
			result.append ('=');
			result.appendEncoded (qp.getValue ());
		}
	}

	/**
	 * A negative dataSize means the whole array. When resetHeaders is set, the content type is
	 * blanked for this request only and restored afterwards. The finally block also drops the
	 * request body file unless an upload is running, then ends the request.
	 */
	@Override
	protected void sendRequest (String url, int verb, byte[] data, int dataSize, boolean dynamicHeaders) {
		if (dataSize < 0) {
			dataSize = data.length;
		}

		TextBuffer urlBuilder = new TextBuffer ();
		TextBuffer oldContentType = new TextBuffer ();

		try {
			if (resetHeaders) {
				oldContentType.setText (getContentType ());
				setContentType ("");
			}

			buildUrl (url, urlBuilder);
			setUrl (urlBuilder.getText ());
			setPostData (data, 0, dataSize);
			execute (verb, dynamicHeaders);
		} finally {
			if (oldContentType.length () > 0) {
				setContentType (oldContentType.getText ());
			}
			if (!uploading) {
				clearRequestBodyFile ();
			}

			cleanupRequest ();
			finishRequest ();
		}
	}

	@Override
	protected void finishRequest () {
		if (!fetchingItem) {
			resetHeaders = false;
			resumeRequest = false;
			super.finishRequest ();
		}
	}

	/**
	 * Builds "Server Error [code]: message" from the JSON error, or uses the raw text when it
	 * cannot be parsed. Authorization failures raise error 603, a "[trashed]" code raises 702
	 * (which fetchResourceInfo catches), and everything else raises 600.
	 */
	@Override
	protected void handleErrorResponse (TextBuffer result) {
		TextBuffer msg = new TextBuffer ();
		resetJsonParser ();

		try {
			jsonParser.setInput (result.getText ());
			jsonParser.parse ();
			jsonParser.setXPath ("/json/code");
			msg.format ("Server Error [%s]", readString ());

			if (trySelectPath ("/json/message")) {
				msg.appendFormat (": %s", readString ());
			}
		} catch (Exception e) {
			msg.setText (result.getText ());
		}

		// Example: the code "unauthorized" gives the message "Server Error [unauthorized]" and
		// error 603.
		if (msg.contains ("unauthorized") || msg.contains ("invalid_grant") || msg.contains ("access_denied_insufficient_permissions")) {
			throw new ComponentException (603, msg.getText ());
		} else if (msg.contains ("[trashed]")) {
			throw new ComponentException (702, msg.getText ());
		} else {
			throw new ComponentException (600, msg.getText ());
		}
	}

	@Override
	public void onStatus (int code, int detail, boolean[] details) {
		// Events are forwarded to the delegate and dropped when there is none.
		if (delegate != null) {
			delegate.onStatus (code, detail, details);
		}
	}

	@Override
	public void onMetadata (String resourceId, String resourceName, int resourceType,
			String parentId, String parentName, String tags) {
		if (delegate != null) {
			delegate.onMetadata (resourceId, resourceName, resourceType, parentId, parentName, tags);
		}
	}

	@Override
	public void onResource (String resourceId, String resourceName,String resourcePath, int resourceType, String parentId,
			String parentName, long fileSize, String sharedUrl, String versionId, String etag,
			boolean isTrashed, String tags) {
		if (delegate != null) {
			delegate.onResource (resourceId, resourceName, resourcePath, resourceType, parentId, parentName, fileSize,
					sharedUrl, versionId, etag, isTrashed, tags);
		}
	}
}
