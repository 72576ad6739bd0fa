/*
 * Shared helpers for a REST API: date formats, relative API paths, property names, a base URL
 * builder, name-to-enum parsers, error conversion and authentication headers. buildApiUrl chooses
 * between the ordinary and the guest-space base path. parseApiScope and parseFieldType map names
 * to enums without regard to case. throwApiError turns a failed response into a CatalogException,
 * and applyAuthHeaders puts credentials on an HTTP connection. Every member is static and the
 * class keeps no state.
 */
package CyvoVel;

public class KintoneApiHelper {
  public static final String DATE_FORMAT = "yyyy-MM-dd";
  public static final String DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:sszzz";
  public static final String TIME_FORMAT = "HH:mm";

  public static final String CONTENT_TYPE_JSON = "application/json";

  /**
   * Paths have no leading slash, and a base from buildApiUrl ends with one, so joining the two
   * yields a single separator.
   */
  public static final String SPACE_JSON_PATH = "space.json";
  public static final String APPS_JSON_PATH = "apps.json";
  public static final String APP_JSON_PATH = "app.json";
  public static final String PREVIEW_APP_DEPLOY_PATH = "preview/app/deploy.json";
  public static final String PREVIEW_APP_PATH = "preview/app.json";
  public static final String RECORD_ASSIGNEES_PATH = "record/assignees.json";
  public static final String RECORD_JSON_PATH = "record.json";
  public static final String RECORDS_STATUS_PATH = "records/status.json";
  public static final String FILE_JSON_PATH = "file.json";

  public static final String GUEST_SPACE_ID = "GuestSpaceId";
  public static final String IS_GUEST_SPACE = "IsGuestSpace";
  public static final String IS_SUBTABLE = "IsSubtable";
  public static final String SUBTABLE_CODE = "Subtablecode";
  public static final String SPACE_ID = "spaceid";
  public static final String APP_ID = "appid";
  public static final String PARENT_TABLE = "ParentTable";
  public static final String PAGE_SIZE = "PageSize";

  /**
   * {0} takes the server URL and {1} the guest space id, in the order buildApiUrl passes them.
   */
  private static final String API_BASE_PATTERN = "{0}/k/v1/";
  private static final String GUEST_API_BASE_PATTERN = "{0}/k/guest/{1}/v1/";

  /**
   * parseApiScope maps table names onto these values.
   */
  public static enum ApiScope {
    DYNAMIC,
    APPS,
    COMMENTS
  }

  public static enum FieldType {
    INVALID,
    RECORD_NUMBER,
    __ID__,
    __REVISION__,
    CREATOR,
    CREATED_TIME,
    MODIFIER,
    UPDATED_TIME,
    NUMBER,
    CALC,
    MULTI_LINE_TEXT,
    RICH_TEXT,
    CHECK_BOX,
    RADIO_BUTTON,
    DROP_DOWN,
    SINGLE_LINE_TEXT,
    MULTI_SELECT,
    FILE,
    LINK,
    DATE,
    TIME,
    DATETIME,
    USER_SELECT,
    ORGANIZATION_SELECT,
    GROUP_SELECT,
    CATEGORY,
    STATUS,
    STATUS_ASSIGNEE,
    SUBTABLE
  }

  public static String buildApiUrl(String serverUrl, String guestSpaceId) {
    String apiUrl;
    // Only one trailing slash is dropped: server srv/ with no guest id gives srv/k/v1/, and with
    // guest id 7 gives srv/k/guest/7/v1/.
    if (serverUrl.endsWith("/")) {
      serverUrl = serverUrl.substring(0, serverUrl.length() - 1);
    }
    // A null or empty guest id selects the ordinary path.
    if (OsUtils.isNullOrEmpty(guestSpaceId)) {
      apiUrl = OsUtils.format(API_BASE_PATTERN, new String[] { serverUrl });
    } else {
      apiUrl = OsUtils.format(GUEST_API_BASE_PATTERN, new String[] { serverUrl, guestSpaceId });
    }
    return apiUrl;
  }

  public static ApiScope parseApiScope(String tableName) {
    ApiScope scope = ApiScope.DYNAMIC;
    // Matching ignores case, so apps or Apps gives APPS and any other name gives DYNAMIC; a null
    // name throws a NullPointerException.
    String upperName = tableName.toUpperCase();
    if (upperName.equals("APPS")) {
      scope = ApiScope.APPS;
    } else if (upperName.equals("COMMENTS")) {
      scope = ApiScope.COMMENTS;
    }
    return scope;
  }

  /**
   * Always throws. The detail is the string value of the message key of the JSON error body (the
   * error's own message when the body has none), and the status code becomes the exception's first
   * argument as text.
   */
  public static void throwApiError(String response, int status, Exception err) throws CatalogException {
    String detail = "";
    // Only the first occurrence of the key is used; e.g. a body {"code":"X","message":"Bad field"}
    // gives the detail Bad field.
    if ((response != null) && (response.indexOf("\"message\":") > -1)) {
      // When the value after the key is not a string, e.g. null or a number, readJsonString
      // returns null and the fallback applies.
      int msgIndex = response.indexOf("\"message\":");
      // the message is the JSON string that follows the key
      detail = OsUtils.ifNull(readJsonString(response.substring(msgIndex + "\"message\":".length())),
        ExceptionUtil.getMessage(err));
    } else {
      detail = ExceptionUtil.getMessage(err);
    }
    throw new CatalogException(status + "", detail);
  }

  public static FieldType parseFieldType(String type) {
    FieldType fieldType = FieldType.INVALID;
    // Null or empty input, and any name not listed below, yields INVALID.
    if (OsUtils.isNullOrEmpty(type)) return fieldType;
    // Comparison ignores case, e.g. single_line_text gives SINGLE_LINE_TEXT. Each constant except
    // INVALID has a branch, so a new constant needs one here too.
    String upperName = type.toUpperCase();
    if (upperName.equals("RECORD_NUMBER")) {
      fieldType = FieldType.RECORD_NUMBER;
    } else if (upperName.equals("__ID__")) {
      fieldType = FieldType.__ID__;
    } else if (upperName.equals("__REVISION__")) {
      fieldType = FieldType.__REVISION__;
    } else if (upperName.equals("CREATOR")) {
      fieldType = FieldType.CREATOR;
    } else if (upperName.equals("CREATED_TIME")) {
      fieldType = FieldType.CREATED_TIME;
    } else if (upperName.equals("MODIFIER")) {
      fieldType = FieldType.MODIFIER;
    } else if (upperName.equals("UPDATED_TIME")) {
      fieldType = FieldType.UPDATED_TIME;
    } else if (upperName.equals("NUMBER")) {
      fieldType = FieldType.NUMBER;
    } else if (upperName.equals("CALC")) {
      fieldType = FieldType.CALC;
    } else if (upperName.equals("SINGLE_LINE_TEXT")) {
      fieldType = FieldType.SINGLE_LINE_TEXT;
    } else if (upperName.equals("MULTI_LINE_TEXT")) {
      fieldType = FieldType.MULTI_LINE_TEXT;
    } else if (upperName.equals("RICH_TEXT")) {
      fieldType = FieldType.RICH_TEXT;
    } else if (upperName.equals("CHECK_BOX")) {
      fieldType = FieldType.CHECK_BOX;
    } else if (upperName.equals("RADIO_BUTTON")) {
      fieldType = FieldType.RADIO_BUTTON;
    } else if (upperName.equals("DROP_DOWN")) {
      fieldType = FieldType.DROP_DOWN;
    } else if (upperName.equals("MULTI_SELECT")) {
      fieldType = FieldType.MULTI_SELECT;
    } else if (upperName.equals("FILE")) {
      fieldType = FieldType.FILE;
    } else if (upperName.equals("LINK")) {
      fieldType = FieldType.LINK;
    } else if (upperName.equals("DATE")) {
      fieldType = FieldType.DATE;
    } else if (upperName.equals("TIME")) {
      fieldType = FieldType.TIME;
    } else if (upperName.equals("DATETIME")) {
      fieldType = FieldType.DATETIME;
    } else if (upperName.equals("USER_SELECT")) {
      fieldType = FieldType.USER_SELECT;
    } else if (upperName.equals("ORGANIZATION_SELECT")) {
      fieldType = FieldType.ORGANIZATION_SELECT;
    } else if (upperName.equals("GROUP_SELECT")) {
      fieldType = FieldType.GROUP_SELECT;
    } else if (upperName.equals("CATEGORY")) {
      fieldType = FieldType.CATEGORY;
    } else if (upperName.equals("STATUS")) {
      fieldType = FieldType.STATUS;
    } else if (upperName.equals("STATUS_ASSIGNEE")) {
      fieldType = FieldType.STATUS_ASSIGNEE;
    } else if (upperName.equals("SUBTABLE")) {
      fieldType = FieldType.SUBTABLE;
    }
    return fieldType;
  }

  public static void applyAuthHeaders(RequestDocument document, HttpConnection connection)
    throws CatalogException {
    // Values are read by these keys from the request document and sent as read, with no encoding
    // done here.
    String passwordAuth = document.getValue("PasswordAuthentication");
    String basicAuth = document.getValue("BasicAuthentication");
    String apiTokenAuth = document.getValue("AuthorizationHeader");
    // an API token takes precedence over password authentication
    if (!OsUtils.isNullOrEmpty(apiTokenAuth)) {
      connection.addHeader("X-Cybozu-API-Token", apiTokenAuth);
    } else {
      connection.addHeader("X-Cybozu-Authorization", passwordAuth);
    }
    // Basic authorization uses BasicAuthentication when set and falls back to the
    // PasswordAuthentication value; e.g. no basic value and password abc give the header value
    // Basic abc. Nothing is set when both are empty.
    if (!OsUtils.isNullOrEmpty(OsUtils.isNullOrEmpty(basicAuth) ? passwordAuth : basicAuth))
      connection.setAuthorization("Basic " + (OsUtils.isNullOrEmpty(basicAuth) ? passwordAuth : basicAuth));
  }

  /** The JSON string at the start of the text (white space before it skipped), or null. */
  private static String readJsonString(String text) {
    try (com.fasterxml.jackson.core.JsonParser p = new com.fasterxml.jackson.core.JsonFactory().createParser(text)) {
      // Only the first token counts: a number, null or object yields null, as does text that fails
      // to parse, and try-with-resources closes the parser.
      return p.nextToken() == com.fasterxml.jackson.core.JsonToken.VALUE_STRING ? p.getText() : null;
    } catch (java.io.IOException e) {
      return null;
    }
  }

}
