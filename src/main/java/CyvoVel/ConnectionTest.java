package CyvoVel;

/**
 * kintoneadoTestConnection, run on connect: checks the connection's settings as every operation
 * does (KintoneConnectionSettings) and sends one request with its credentials: the first app of the app
 * list, or under an API token the first app of AppId. A wrong URL, user, password or token fails it
 * with Kintone's error.
 */
public class ConnectionTest extends KintoneRecordBuilder implements Operation {

  @Override
  public void run(ExecutionContext context) throws CatalogException {
    initialize(context);
    String apiUrl = KintoneApiHelper.buildApiUrl(baseUrl, guestSpaceId);
    if (apiTokenAuth) {
      // Only the first entry of the comma-separated AppId is requested.
      params.set("url", apiUrl + KintoneApiHelper.APP_JSON_PATH + "?id=" + OsUtils.tokenize(connection.getProperty("AppId"), ",")[0]);
      params.set("isAppIdRequest", "true");
      // The app request is read at /json as one object. The app list is read at /json/apps, and
      // postdata limits it to one app.
      params.set("repeatElementXpath", "/json");
    } else {
      params.set("url", apiUrl + KintoneApiHelper.APPS_JSON_PATH);
      params.set("postdata", "{\"limit\":1}");
      params.set("repeatElementXpath", "/json/apps");
    }
    params.set("requesttype", "GET");
    context.execute(new KintoneJsonRequest(), params);
    // Reached only when the request returned without throwing, so a failure gives no Success row.
    context.setOutputValue("Success", "true");
    context.flushRow();
  }
}
