package CyvoVel;

/**
 * DeployApps: deploys the preview settings of the apps (AppId#, with the Revision# of each when
 * given) to the live apps, or with Revert drops them (POST preview/app/deploy.json).
 */
public class DeployAppsHandler implements ActionHandler {

  @Override
  public void handle(ExecutionContext ctx) throws CatalogException {
    ParameterRecord input = ctx.getInputRecord();
    JsonWriter json = new JsonWriter();
    // Revision i belongs to AppId i; an empty revision is left out, so that app is sent without
    // one.
    for (int i = 0; i < input.getCount("AppId"); i++) {
      json.put("/json/apps[" + i + "]/app", input.getValueAt("AppId", i), ValueFormat.NUMBER);
      if (!PlatformUtils.isNullOrEmpty(input.getValueAt("Revision", i))) {
        json.put("/json/apps[" + i + "]/revision", input.getValueAt("Revision", i), ValueFormat.NUMBER);
      }
    }
    // Revert defaults to false and is always sent.
    json.put("/json/revert", String.valueOf(PlatformUtils.parseBoolean(input.get("Revert"), false)), ValueFormat.BOOLEAN);
    ctx.execute(new KintoneJsonRequest(), ExecuteOperation.request(ctx,
        KintoneApiHelper.PREVIEW_APP_DEPLOY_PATH, "POST", json.toString(), "/json"));
    // Success is set only after the request call has returned.
    ctx.setOutputValue("Success", "true");
    ctx.flushRow();
  }
}
