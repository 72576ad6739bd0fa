/*
 * Copies Kintone connection settings from the "connection" object of an execution context into a
 * parameter record. It supplies defaults and raises error "500" for missing required values.
 * Common properties go in first, then optional basic-auth and subtable settings, then credentials
 * chosen by auth scheme, and the URL last.
 */
package CyvoVel;

public class KintoneConnectionSettings
{
  public static final String APIKEY_ID_KEY = "ApiToken";
  private static final String PASSWORD_KEY = "Password";
  private static final String USER_KEY = "User";
  private static final String APP_ID_KEY = "AppId";
  public static String BASIC_AUTH_USER_KEY = "BasicAuthUser";
  public static String BASIC_AUTH_PASSWORD_KEY = "BasicAuthPassword";
  public static final String CHECK_SUBTABLES_KEY = "CheckForSubtablesIn";
  public static final String SUBTABLE_SEPARATOR_KEY = "SubtableSeparatorCharacter";
  public static final String AUTH_SCHEME_KEY = "AuthScheme";
  
  private KintoneConnectionSettings() {}
  
  public static void applyConnection(ExecutionContext context, ParameterRecord properties)
    throws CatalogException
  {
    ConnectionInfo connection = (ConnectionInfo)context.getObject("connection");
    StatementNames.applyCommonProperties(properties, connection);
    // RenameUpdatedSync is set to ModifiedAt only when the record's CDataApp is DataSync, compared
    // without case.
    if (PlatformUtils.equalsIgnoreCase(properties.get("CDataApp"), "DataSync")) {
      properties.set("RenameUpdatedSync", "ModifiedAt");
    }
    // An empty or absent AuthScheme counts as Password. Any value other than APIToken, in any
    // case, takes the user and password branch below.
    String authScheme = PlatformUtils.defaultIfEmpty(connection.getProperty("AuthScheme"), "Password");
    
    // UseCursor is always written, defaulting to "false".
    properties.set("usecursor", PlatformUtils.defaultIfEmpty(connection.getProperty("UseCursor"), "false"));
    if (!PlatformUtils.isNullOrEmpty(connection.getProperty(BASIC_AUTH_USER_KEY))) {
      properties.set(BASIC_AUTH_USER_KEY, connection.getProperty(BASIC_AUTH_USER_KEY));
    }
    if (!PlatformUtils.isNullOrEmpty(connection.getProperty(BASIC_AUTH_PASSWORD_KEY))) {
      properties.set(BASIC_AUTH_PASSWORD_KEY, connection.getProperty(BASIC_AUTH_PASSWORD_KEY));
    }
    if (!PlatformUtils.isNullOrEmpty(connection.getProperty("CheckForSubtablesIn"))) {
      properties.set("CheckForSubtablesIn", connection.getProperty("CheckForSubtablesIn"));
    }
    if (!PlatformUtils.isNullOrEmpty(connection.getProperty("SubtableSeparatorCharacter"))) {
      properties.set("SubtableSeparatorCharacter", connection.getProperty("SubtableSeparatorCharacter"));
    } else {
      // With no separator configured, the record gets "_".
      properties.set("SubtableSeparatorCharacter", "_");
    }
    if (PlatformUtils.equalsIgnoreCase(authScheme, "APIToken"))
    {
      applyTokenAuth(connection, properties);
    }
    else
    {
      // User is checked before Password, so when both are missing the error names only user.
      if (PlatformUtils.isNullOrEmpty(connection.getProperty("User"))) {
        throw ErrorMessages.create("500", "{0} connection property is required.", new Object[] { "user" });
      }
      properties.set("User", connection.getProperty("User"));
      if (PlatformUtils.isNullOrEmpty(connection.getProperty("Password"))) {
        throw ErrorMessages.create("500", "{0} connection property is required.", new Object[] { "password" });
      }
      properties.set("Password", connection.getProperty("Password"));
    }
    if (!PlatformUtils.isNullOrEmpty(connection.getProperty("GuestSpaceId"))) {
      properties.set("GuestSpaceId", connection.getProperty("GuestSpaceId"));
    }
    // The URL is checked last, so a missing URL fails after the credentials and other settings
    // have already been written into the record.
    if (!PlatformUtils.isNullOrEmpty(connection.getProperty("url"))) {
      properties.set("url", connection.getProperty("url"));
    } else {
      throw ErrorMessages.create("500", "{0} connection property is required.", new Object[] { "url" });
    }
  }
  
  /**
   * Requires ApiToken and then AppId. Each is copied only when present, and the first one missing
   * raises error 500 naming it.
   */
  private static void applyTokenAuth(ConnectionInfo connection, ParameterRecord properties)
    throws CatalogException
  {
    if (!PlatformUtils.isNullOrEmpty(connection.getProperty("ApiToken")))
    {
      properties.set("ApiToken", connection.getProperty("ApiToken"));
      if (!PlatformUtils.isNullOrEmpty(connection.getProperty("AppId"))) {
        properties.set("AppId", connection.getProperty("AppId"));
      } else {
        throw ErrorMessages.create("500", "{0} connection property is required.", new Object[] { "AppId" });
      }
    }
    else
    {
      throw ErrorMessages.create("500", "{0} connection property is required.", new Object[] { "ApiToken" });
    }
  }
}
