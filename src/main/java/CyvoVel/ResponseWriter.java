package CyvoVel;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Reads a JSON response already received into rows at a repeat path ("json/records": each item of
 * the records array), as ResponseParser does for a request, and hands them to its OutputHandler.
 * The rows become output rows of the context only when the handler flushes them.
 */
public class ResponseWriter {
  private final ExecutionContext context;
  private OutputHandler handler;

  public ResponseWriter(ExecutionContext context) {
    this.context = context;
  }

  public void setHandler(OutputHandler handler) {
    this.handler = handler;
  }

  public void parse(final String text, final String repeatPath) throws CatalogException {
    // Final so the row callback below can add to it. The rows are handed over only after the whole
    // text is read.
    final ArrayList<ParameterRecord> outputs = new ArrayList<ParameterRecord>();
    // No request is sent; the handler parses the text already received.
    context.execute(new RequestHandler() {
      @Override
      public void execute(RequestDocument request) throws CatalogException {
        ResponseParser parser = new ResponseParser(request);
        // There is no element map, and the repeat path matches ignoring case.
        parser.setElementMap(new Hashtable<String, String>(), repeatPath, true);
        parser.append(text);
        parser.finish();
      }

      @Override
      public String getDescription() {
        return repeatPath;
      }

      @Override
      public void onRequest(RequestDocument request) {
      }
    }, context.createRecord(), record -> {
      // Each row is kept and the handler is told of it at once. The rows themselves reach the
      // handler in one call at the end.
      outputs.add(record);
      handler.collectResult(context);
    });
    // Called even when no rows were read, with an empty list.
    handler.acceptOutputs(outputs);
  }
}
