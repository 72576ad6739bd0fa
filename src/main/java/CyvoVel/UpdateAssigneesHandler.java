package CyvoVel;

/**
 * UpdateAssignees: sets the assignees of a record's process status (PUT record/assignees.json) and
 * gives the record's new revision.
 */
public class UpdateAssigneesHandler implements ActionHandler {

  @Override
  public void handle(ExecutionContext ctx) throws CatalogException {
    JsonWriter json = new JsonWriter();
    json.put("/json/app", ctx.getInputValue("AppId"), ValueFormat.NUMBER);
    json.put("/json/id", ctx.getInputValue("RecordId"), ValueFormat.NUMBER);
    // Assignees is a comma-separated list of user codes.
    String[] assignees = ExecuteOperation.list(ctx, "Assignees");
    // The empty array is written first, so an empty Assignees list still sends "assignees": [] in
    // the body.
    json.put("/json/assignees", "[]", ValueFormat.PLAIN);
    for (int i = 0; i < assignees.length; i++) {
      json.put("/json/assignees[" + i + "]", assignees[i]);
    }
    // Revision goes into the body only when it is given.
    if (!PlatformUtils.isNullOrEmpty(ctx.getInputValue("Revision"))) {
      json.put("/json/revision", ctx.getInputValue("Revision"), ValueFormat.NUMBER);
    }
    ParameterRecord[] rows = ctx.execute(new KintoneJsonRequest(), ExecuteOperation.request(ctx,
        KintoneApiHelper.RECORD_ASSIGNEES_PATH, "PUT", json.toString(), "/json"));
    ctx.setOutputValue("Success", "true");
    // The output Revision is null when the response gives no row.
    ctx.setOutputValue("Revision", rows.length > 0 ? rows[0].get("revision") : null);
    ctx.flushRow();
  }
}
