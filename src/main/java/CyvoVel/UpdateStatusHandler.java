/*
 * Sends one PUT request that updates the status of several records, then writes one output row per
 * record collected from the response. handle checks that recordid and action have equal counts and
 * that an app id and at least one record are given. It then builds the JSON body by hand with
 * jsonValue and escapeJson and sends it with auth headers. The response is parsed by a
 * ResponseWriter with this object as its handler; collectResult stores each id and revision in
 * processedRecords, which handle turns into rows marked successful. On failure one row with
 * Success false is written before the error is raised through throwApiError.
 */
package CyvoVel;

import java.util.ArrayList;

public class UpdateStatusHandler implements ActionHandler, OutputHandler {
   /**
    * Entries are id and revision joined by a pipe; handle splits them apart again. The list lives
    * as long as the handler.
    */
   private ArrayList<String> processedRecords = new ArrayList<>();

   @Override
   public void handle(ExecutionContext ctx) throws CatalogException {
      String responseText = "";
      StringBuilder json = new StringBuilder();
      // The endpoint path is appended to the base URL that the helper builds from the url and
      // GuestSpaceId inputs.
      String url = KintoneApiHelper.buildApiUrl(ctx.getInputValue("url"), ctx.getInputValue("GuestSpaceId")) + "records/status.json";
      Integer recordCount = ctx.getInputRecord().getCount("recordid");
      HttpConnection req = new HttpConnection(ctx.getInputRecord());
      ResponseBuffer rbuf = new ResponseBuffer();
      req.setUrl(url);
      req.setContentType("application/json");
      req.setAccept("application/json");
      KintoneApiHelper.applyAuthHeaders(new RequestDocument(ctx.getInputRecord(), null), req);
      HttpTransport client = new HttpTransport(req);
      client.setListener(rbuf);
      // Checks run in order (count mismatch, missing app id, no records), and each throws before
      // anything is sent.
      if (ctx.getInputRecord().getCount("action") != recordCount.intValue()) {
         throw ErrorMessages.create("UpdateStatus", "'{0}' should have the same number of inputs", new Object[]{"RecordId, Action"});
      } else if (PlatformUtils.isNullOrEmpty(ctx.getInputValue("appid"))) {
         throw ErrorMessages.create("UpdateStatus", "{0} parameter can not be null or empty.", new Object[]{"AppId"});
      } else if (recordCount < 1) {
         throw ErrorMessages.create("UpdateStatus", "{0} parameter can not be null or empty.", new Object[]{"RecordId"});
      } else {
         json.append("{");
         json.append("\"app\":").append(jsonValue(ctx.getInputValue("appid"))).append(",");
         json.append("\"records\":").append("[");

         for(int i = 0; i < recordCount; ++i) {
            // The comma appears once the body already contains a closing brace, which is after the
            // first record has been closed.
            json.append(json.indexOf("}") < 0 ? "{" : ",{");
            json.append("\"id\":").append(jsonValue(ctx.getInputRecord().getValueAt("recordid", i))).append(",");
            // action is always written as a quoted string, even when it is numeric, unlike id and
            // revision, which go through jsonValue.
            json.append("\"action\":").append("\"" + escapeJson(String.valueOf(ctx.getInputRecord().getValueAt("action", i))) + "\"");
            // Whether assignee is sent depends on the single input value, but each record's own
            // assignee is read by index i.
            if (!PlatformUtils.isNullOrEmpty(ctx.getInputValue("assignee"))) {
               json.append(",").append("\"assignee\":").append("\"" + escapeJson(String.valueOf(ctx.getInputRecord().getValueAt("assignee", i))) + "\"");
            }

            if (!PlatformUtils.isNullOrEmpty(ctx.getInputValue("revision"))) {
               // jsonValue writes a revision of 5 bare and a revision of v5 as a quoted string.
               json.append(",").append("\"revision\":").append(jsonValue(ctx.getInputRecord().getValueAt("revision", i)));
            }

            json.append("}");
         }

         // Example: app id 3 with one record, id 7 and action Start, gives
         // {"app":3,"records":[{"id":7,"action":"Start"}]}.
         json.append("]}");

         try {
            client.setPostData(json.toString());
            client.send("PUT");
            responseText = rbuf.getText();
            ResponseWriter wr = new ResponseWriter(ctx);
            wr.setHandler(this);
            String contentType = rbuf.getContentType();
            // A missing content type passes; a content type that does not contain json is rejected
            // before parsing.
            if (contentType != null && !contentType.contains("json")) {
               throw ErrorMessages.create("500", "Invalid JSON markup. Expected json, but instead found [{0}].", new Object[]{contentType});
            }

            wr.parse(responseText, "json/records");
         } catch (Exception e) {
            // The failure row is written and flushed before the response text and status code go
            // to throwApiError.
            ctx.setOutputValue("Success", "false");
            ctx.flushRow();
            KintoneApiHelper.throwApiError(rbuf.getText(), client.getStatusCode(), e);
         } finally {
            // The transport is closed whether the request succeeded or failed.
            client.close();
         }

         // Outputs are cleared with the wildcard before rows are built from processedRecords.
         ctx.clearOutputs("*");

         for (String rec : this.processedRecords) {
            // Index 0 of the split is the id and index 1 is the revision, matching the order used
            // in collectResult.
            ctx.setOutputValue("Id", PlatformUtils.split(rec, "|")[0]);
            ctx.setOutputValue("Revision", PlatformUtils.split(rec, "|")[1]);
            ctx.setOutputValue("Success", "true");
            ctx.flushRow();
         }

      }
   }

   // Writes an integer value as a JSON number and any other value as a JSON string.
   private static String jsonValue(Object value) {
      // Example: 42 and -7 are written bare; 4.5 and abc are quoted; null becomes the JSON literal
      // null.
      if (value == null) {
         return "null";
      }
      String s = String.valueOf(value);
      if (s.matches("-?\\d+")) {
         return s;
      }
      return "\"" + escapeJson(s) + "\"";
   }

   // Escapes a value for use inside a JSON string literal.
   private static String escapeJson(String value) {
      StringBuilder sb = new StringBuilder();
      for (char ch : value.toCharArray()) {
         switch (ch) {
            case '"':
               sb.append("\\\"");
               break;
            case '\\':
               sb.append("\\\\");
               break;
            case '\n':
               sb.append("\\n");
               break;
            case '\r':
               sb.append("\\r");
               break;
            case '\t':
               sb.append("\\t");
               break;
            default:
               if (ch < 0x20) {
                  sb.append(String.format("\\u%04x", (int) ch));
               } else {
                  sb.append(ch);
               }
         }
      }
      return sb.toString();
   }

   @Override
   public String getName() {
      // Returns an empty name.
      return "";
   }

   @Override
   public void acceptOutputs(ArrayList<ParameterRecord> outputs) {
   }

   @Override
   public void collectResult(ExecutionContext ctx) throws CatalogException {
      this.processedRecords.add(ctx.getOutput().get("id") + "|" + ctx.getOutput().get("revision"));
   }
}
