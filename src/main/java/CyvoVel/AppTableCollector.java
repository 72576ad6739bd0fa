package CyvoVel;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Discover a list of available tables
 */
public class AppTableCollector extends KintoneRecordBuilder implements RecordHandler, TableProvider {

	private Hashtable guestSpaceCache = new Hashtable<>();
	private Hashtable tableNameCache = new Hashtable<>();
	private boolean useSimpleNames = false;
	private int recordCount = 0;
	private int offset = 0;
	private boolean hasMorePages = true;
	private List<TableInfo> tables = new ArrayList<>();
	private Hashtable<String, String> tablesCheckedForSubtables = null;
	private boolean includeAllSubtables = false;
	private String baseCatalogName;
	private String baseSchemaName;
	/**
	 * The one table a list is asked for. No caller gives one, so CheckForSubtablesIn alone decides
	 * whose subtables are listed.
	 */
	private String tableFilter;


	public void processRequest(ExecutionContext request) throws CatalogException {
		if( !StatementNames.isTablesRequest(request) ) {
			return;
		}

		initialize(request);

		baseCatalogName = connection.getCatalog();
		baseSchemaName = connection.getSchema();

		setAuthentication();
	}

	/**
	 * Requests the app list and emits a row for each app.
	 *
	 * @throws CatalogException
	 */
	private void setAuthentication() throws CatalogException {
		// With password authentication all apps are paged through apps.json, 100 at a time. With
		// API token authentication only the comma-separated AppId list is fetched, one app.json
		// call each.
		String url = KintoneApiHelper.buildApiUrl(baseUrl, guestSpaceId) + "apps.json";
		String LIMIT = "\"limit\":100";
		String OFFSET = "";

		useSimpleNames = OsUtils.parseBoolean(connection.getProperty("UseSimpleNames"), false);

		normalizeJsonTrees();


		// If no appIds specified, iterate all Apps
		if ( !apiTokenAuth) {

			// We have to call apps.json once per iteration (100 tables max) with an offset bookmark
			while ( hasMorePages ) {
				recordCount = 0;

				// Cleared before each page; handleElement sets it again only when a page returns
				// exactly 100 apps, which triggers one more request with offset increased by 100.
				hasMorePages = false;

				if( offset > 0 ){
					OFFSET = ",\"offset\":" + offset;
				}

				String postData = OsUtils.format("{0}{1}", new String[]{LIMIT, OFFSET});

				params.set("postdata", "{" + postData + "}");
				params.set("repeatElementXpath", "/json/apps"); // apps are the child node of the json root

				params.set("url", url);
				params.set("requesttype", "GET");

				context.execute(new KintoneJsonRequest(), params, this);
			}
		}
		else {

			for (String id : OsUtils.tokenize(connection.getProperty("AppId"), ",")) {

				url =  new StringBuilder().append(KintoneApiHelper.buildApiUrl(baseUrl, guestSpaceId)).append("app.json").append("?id=").append(id).toString();

				params.set("repeatElementXpath", "/json");
				params.set("url", url);
				params.set("requesttype", "GET");
				params.set("isAppIdRequest", "true");
				// The URL names the app; a body left by an earlier request (space.json's id) would
				// name another one.
				params.remove("postdata");
				context.execute(new KintoneJsonRequest(), params, this);
				// Removed so that the flag does not stay in the shared params for later requests.
				params.remove("isAppIdRequest");
			}
		}
		// Runs after every app row has been emitted, because it relies on the tables collected by
		// collectSubtable.
		emitSubtableRecords();
	}


	/**
	 * The list of tables-with-subtable names must be converted from
	 * a comma-separated-list into a hashtable for fast searching,
	 * or the special "*" character must be converted into a flag.
	 */
	private void normalizeJsonTrees() {

		// "*" turns on every subtable, "None" or an empty value turns on none, and anything else
		// is a comma list of exact raw table names.
		String tableNames = OsUtils.ifNull(connection.getProperty("CheckForSubtablesIn"), "");

		tableNames = OsUtils.trim(tableNames);

		if( !OsUtils.isNullOrEmpty(tableNames) ){

			if (OsUtils.equalsIgnoreCase(tableNames, "*")) {

				includeAllSubtables = true;

			}
			else if (OsUtils.equalsIgnoreCase(tableNames, "None")) {

				// Do nothing

			}
			else {

				tablesCheckedForSubtables = new Hashtable<>();

				String[] names = OsUtils.split(tableNames, true, ",");

				for (int n = 0; n < names.length; n++) {
					tablesCheckedForSubtables.put(names[n], "1");
				}
			}
		}
	}

	/**
	 * Receives one element of the response and emits a table row for it.
	 * @param repeatContextElement a child json node like one element of apps node of apps.json
	 */
	public void handleRecord(ParameterRecord repeatContextElement) throws CatalogException {

		// Runs before the row columns are set, because it adds IsGuestSpace to the same row.
		addGuestSpaceFlag(repeatContextElement);

		recordCount++;

		if ( recordCount == 100 ) {
			hasMorePages = true;
			offset += 100;
		}

		String tableName = repeatContextElement.get("name");

		String tableNameUnique = makeUniqueName(tableName, tableNameCache, useSimpleNames);

		tableNameUnique = escapeSpecialChars(tableNameUnique);

		context.setOutputValue("BaseCatalogName", baseCatalogName);
		context.setOutputValue("BaseSchemaName", baseSchemaName);
		context.setOutputValue("TableType", "TABLE");
		context.setOutputValue("tablename", tableNameUnique);
		collectSubtable(context.getOutput(), repeatContextElement.get("spaceid"));
		context.flushRow();
	}

	private void collectSubtable(ParameterRecord responseElement, String spaceId) throws CatalogException
	{
		String rawTableName = responseElement.get("tablename");
		String tableName = responseElement.get("name");
		String isSubtable = responseElement.get("IsSubtable");

		List otherFields = new ArrayList<>();
		otherFields.add("appid");
		otherFields.add(responseElement.get("appid"));
		otherFields.add("other:internaltablename");
		otherFields.add(tableName);
		otherFields.add("spaceid");
		otherFields.add(OsUtils.isNullOrEmpty(spaceId) ? "" : spaceId);
		otherFields.add("IsGuestSpace");
		otherFields.add(responseElement.get("IsGuestSpace"));
		otherFields.add("IsSubtable");
		otherFields.add(OsUtils.isNullOrEmpty(isSubtable) ? "" : isSubtable);


		TableInfo table = new TableInfo(
		"",
		"",
		rawTableName,
		"",
		"",
		"",
		false, otherFields);

		// When a table filter is given, a subtable is collected only if the filter starts with its
		// raw name followed by "_", and CheckForSubtablesIn is then ignored. The substring call
		// throws if rawTableName is longer than tableFilter.
		if (tableFilter != null && OsUtils.parseBoolean(isSubtable, false)) {
			if (OsUtils.startsWith(tableFilter, rawTableName, true)) {
				if (OsUtils.startsWith(tableFilter.substring(0, rawTableName.length()), "_", true)) {
					tables.add(table);
				}
			}
		}
		else if (includeAllSubtables || (tablesCheckedForSubtables != null && tablesCheckedForSubtables.containsKey(rawTableName))) {
			tables.add(table);
		}
	}

	/**
	 * Adds an IsGuestSpace column with the value true or false
	 * to the current row.
	 */
	private void addGuestSpaceFlag(ParameterRecord repeatContextElement) throws CatalogException {

		Boolean isGuestSpace = false;
		String spaceIdStr = repeatContextElement.get("spaceid");

		// A connection-level GuestSpaceId marks every app as a guest space without lookups.
		// Otherwise each spaceid is looked up once and the result is cached.
		if ( OsUtils.isNullOrEmpty(connection.getProperty("GuestSpaceId")) ){

			if(!OsUtils.isNullOrEmpty(spaceIdStr)){

				// See if we've fetched this one into the cache yet

				if( !guestSpaceCache.containsKey(spaceIdStr) ){

					isGuestSpace = fetchSubtableData(spaceIdStr);

					guestSpaceCache.put(spaceIdStr, isGuestSpace);

				}
				else {

					Object yesNo = guestSpaceCache.get(spaceIdStr);
					isGuestSpace = OsUtils.parseBoolean(yesNo.toString(), false);
				}
			}
		}
		else {
			isGuestSpace = true;
		}
		context.setOutputValue("IsGuestSpace", isGuestSpace.toString());
	}

	/**
	 * Fetch the description for the specified space
	 * , and return true if it is a guest space
	 */
	private Boolean fetchSubtableData(String spaceId)
	throws CatalogException {

		// A successful fetch means the space is not a guest space. Only a failure whose message
		// contains "guest" counts as one, and any other failure also yields false.
		Boolean isGuestSpace = false;
		String url = KintoneApiHelper.buildApiUrl(baseUrl, null) + "space.json";

		params.set("repeatElementXpath", "/json");
		params.set("url", url);
		params.set("postdata", "{\"id\": "+spaceId+"}");
		params.set("requesttype", "GET");

		try {
			context.execute(new KintoneJsonRequest(), params);
		}
		catch (Exception e) {
			String errorMessage = ExceptionUtil.getMessage(e);
			isGuestSpace = errorMessage.contains("guest");
		}
		return isGuestSpace;
	}

	/**
	 * Emits a row for each subtable field of the collected tables.
	 */
	private void emitSubtableRecords() throws CatalogException {

		for (TableInfo table : tables) {

			if (!OsUtils.isNullOrEmpty(table.getAttribute("appid")))
			{
				// Overwrites the shared params, so this must not run while an apps.json page loop
				// is still using them.
				configureFormRequest(table);

				for (ParameterRecord form : context.execute(new KintoneJsonRequest(), params)) {

					KintoneApiHelper.FieldType fieldType = KintoneApiHelper.parseFieldType(form.get("type"));

					if (fieldType == KintoneApiHelper.FieldType.SUBTABLE) {

						String subtableName = form.get("code");
						String toName = makeUniqueName(table.getTableName() + subtableSeparator + subtableName, tableNameCache, useSimpleNames);
						String anotherTableName = toName;

						if(useSimpleNames){
							// With simple names the display name and the internal name differ, so
							// a separate unique internal name is built from the unsimplified
							// parent name.
							anotherTableName = makeUniqueName(table.getAttribute("other:internaltablename") + subtableSeparator + subtableName, tableNameCache, false);
						}

						context.setOutputValue("TableName", escapeSpecialChars(toName));
						context.setOutputValue("ParentTable", table.getTableName());
						context.setOutputValue("IsSubtable", "true");
						context.setOutputValue("TableType", "TABLE");
						context.setOutputValue("Subtablecode", subtableName);
						context.setOutputValue("IsGuestSpace", table.getAttribute("IsGuestSpace"));
						context.setOutputValue("spaceid", table.getAttribute("spaceid"));
						context.setOutputValue("appid", table.getAttribute("appid"));
						context.setOutputValue("other:internaltablename", anotherTableName);
						context.setOutputValue("subrepeatelement", "/json/records/" + subtableName +"/value");
						context.flushRow();
					}
				}
			}
		}
	}

	public String getName(){
		return null;
	}
}
