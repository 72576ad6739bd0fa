package CyvoVel;

/**
 * AppsDeployStatus: the deploy status of each app of AppIds (a comma-separated list) as Kintone
 * gives it (PROCESSING, SUCCESS, FAIL, CANCEL), one row per app (GET preview/app/deploy.json).
 */
public class AppsDeployStatusHandler implements ActionHandler {

  @Override
  public void handle(ExecutionContext ctx) throws CatalogException {
    JsonWriter json = new JsonWriter();
    String[] ids = ExecuteOperation.list(ctx, "AppIds");
    for (int i = 0; i < ids.length; i++) {
      // Each id is written as a number at apps[i], the array the request sends.
      json.put("/json/apps[" + i + "]", ids[i], ValueFormat.NUMBER);
    }
    // Each element of /json/apps in the answer becomes one output row.
    for (ParameterRecord row : ctx.execute(new KintoneJsonRequest(), ExecuteOperation.request(ctx,
        KintoneApiHelper.PREVIEW_APP_DEPLOY_PATH, "GET", json.toString(), "/json/apps"))) {
      ctx.setOutputValue("AppId", row.get("app"));
      ctx.setOutputValue("Status", row.get("status"));
      ctx.flushRow();
    }
  }
}
