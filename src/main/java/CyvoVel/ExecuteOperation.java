package CyvoVel;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;

/**
 * kintoneadoExecuteOperation, which the procedure scripts (*.RSB) call after setting operationname:
 * runs the handler of that procedure. The handler gets the context with the procedure's inputs and
 * the connection's settings (url, GuestSpaceId, the auth values, Timeout) in its input item, and
 * gives the outputs the script declares as rows.
 */
public class ExecuteOperation extends KintoneRecordBuilder implements Operation {
  /**
   * Lookup ignores case: "updatestatus" finds UpdateStatus.
   */
  private static final Map<String, Supplier<ActionHandler>> HANDLERS =
      new TreeMap<String, Supplier<ActionHandler>>(String.CASE_INSENSITIVE_ORDER);

  static {
    // Each run gets a new handler, so no handler state carries over between calls.
    HANDLERS.put("UpdateStatus", UpdateStatusHandler::new);
    HANDLERS.put("UpdateAssignees", UpdateAssigneesHandler::new);
    HANDLERS.put("CreateApp", CreateAppHandler::new);
    HANDLERS.put("DeployApps", DeployAppsHandler::new);
    HANDLERS.put("AppsDeployStatus", AppsDeployStatusHandler::new);
    HANDLERS.put("DownloadFile", DownloadFileHandler::new);
    HANDLERS.put("UploadFile", UploadFileHandler::new);
  }

  @Override
  public void run(ExecutionContext context) throws CatalogException {
    String name = context.getInputValue("operationname");
    // A missing operationname also fails, and the message then shows 'null'.
    Supplier<ActionHandler> handler = name == null ? null : HANDLERS.get(name);
    if (handler == null) {
      throw new CatalogException("NoSuchOperation", "The procedure operation '" + name + "' is not known.");
    }
    // The EXEC statement is no query the record builder prepares: only the connection is handed on.
    initialize(new ExecutionContext(Collections.singletonMap("connection", context.getObject("connection")),
        context.getInputRecord()));
    // Copies params into the input item, which is where the handler reads the connection's
    // settings.
    OsUtils.copyParameters(params, context.getInputRecord(), true);
    handler.get().handle(context);
  }

  /**
   * The settings of one JSON request of a procedure (for KintoneJsonRequest): the context's input
   * item with the url of the path under the API base (the guest space's when GuestSpaceId is set),
   * the verb, the body and the path of the response rows.
   */
  static ParameterRecord request(ExecutionContext ctx, String path, String verb, String body, String rows) {
    ParameterRecord request = ctx.createRecord();
    // The request starts as a copy of the input item, so the auth values and Timeout go with it.
    OsUtils.copyParameters(ctx.getInputRecord(), request, true);
    request.set("url", apiUrl(ctx, path));
    request.set("requesttype", verb);
    request.set("postdata", body);
    request.set("repeatElementXpath", rows);
    return request;
  }

  /** The items of a comma-separated input (AppIds, Assignees), trimmed, empty ones left out. */
  static String[] list(ExecutionContext ctx, String name) {
    // A missing input gives no items instead of failing.
    return PlatformUtils.tokenize(PlatformUtils.ifNull(ctx.getInputValue(name), ""), ",");
  }

  /** The url of the path under the API base, the guest space's when GuestSpaceId is set. */
  static String apiUrl(ExecutionContext ctx, String path) {
    // The path is appended as given, so it must start where the base URL ends.
    return KintoneApiHelper.buildApiUrl(ctx.getInputValue("url"), ctx.getInputValue(KintoneApiHelper.GUEST_SPACE_ID)) + path;
  }

  /**
   * Sends one request of a procedure whose body or answer is not JSON (file.json) with the
   * connection's auth headers, and gives the answer. A refused request is Kintone's error.
   */
  static ResponseBuffer send(ExecutionContext ctx, String url, String method, String contentType, byte[] body)
      throws CatalogException {
    HttpConnection connection = new HttpConnection(ctx.getInputRecord());
    connection.setUrl(url);
    // Without a content type, the connection's own setting is left in place.
    if (contentType != null) {
      connection.setContentType(contentType);
    }
    KintoneApiHelper.applyAuthHeaders(new RequestDocument(ctx.getInputRecord(), null), connection);
    HttpTransport transport = new HttpTransport(connection);
    ResponseBuffer answer = new ResponseBuffer();
    transport.setListener(answer);
    transport.setPostData(body);
    try {
      transport.send(method);
    } catch (CatalogException e) {
      // The answer text and status are passed on so that Kintone's own error can be reported.
      KintoneApiHelper.throwApiError(answer.getText(), transport.getStatusCode(), e);
    } finally {
      // Closed on every path, failure included.
      transport.close();
    }
    return answer;
  }
}
