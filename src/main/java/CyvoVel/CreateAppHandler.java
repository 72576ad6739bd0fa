package CyvoVel;

/**
 * CreateApp: makes a new app in preview (POST preview/app.json), in the space and thread given, and
 * gives its id and revision. With IsGuestSpace the Space is a guest space, reached under its own
 * API base.
 */
public class CreateAppHandler implements ActionHandler {

  @Override
  public void handle(ExecutionContext ctx) throws CatalogException {
    // Space takes precedence; the guest space id is used only when Space is empty.
    String space = PlatformUtils.defaultIfEmpty(ctx.getInputValue("Space"), ctx.getInputValue(KintoneApiHelper.GUEST_SPACE_ID));
    if (PlatformUtils.parseBoolean(ctx.getInputValue(KintoneApiHelper.IS_GUEST_SPACE), false)) {
      // The space is copied into the guest space input so the request goes to that guest space's
      // API base.
      ctx.getInputRecord().set(KintoneApiHelper.GUEST_SPACE_ID, space);
    }
    JsonWriter json = new JsonWriter();
    json.put("/json/name", ctx.getInputValue("Name"));
    if (!PlatformUtils.isNullOrEmpty(space)) {
      // NUMBER writes the id as a JSON number rather than a string.
      json.put("/json/space", space, ValueFormat.NUMBER);
    }
    if (!PlatformUtils.isNullOrEmpty(ctx.getInputValue("ThreadId"))) {
      json.put("/json/thread", ctx.getInputValue("ThreadId"), ValueFormat.NUMBER);
    }
    ParameterRecord[] rows = ctx.execute(new KintoneJsonRequest(), ExecuteOperation.request(ctx,
        KintoneApiHelper.PREVIEW_APP_PATH, "POST", json.toString(), "/json"));
    // When the response has no row, AppId and Revision are output as null.
    ctx.setOutputValue("AppId", rows.length > 0 ? rows[0].get("app") : null);
    ctx.setOutputValue("Revision", rows.length > 0 ? rows[0].get("revision") : null);
    ctx.setOutputValue("Success", "true");
    ctx.flushRow();
  }
}
