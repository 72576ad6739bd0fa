package CyvoVel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * What an operation is run with: the objects of the statement ("connection", "query"), its input
 * item, and the rows it gives back, one setOutputValue per value and flushRow per row.
 */
public class ExecutionContext {
  private final Map<String, Object> objects;
  private final ParameterRecord input;
  private final List<ParameterRecord> outputs = new ArrayList<ParameterRecord>();
  /**
   * A row is always being set; flushRow puts a fresh one in place.
   */
  private ParameterRecord row = new ParameterRecord();

  public ExecutionContext(Map<String, Object> objects, ParameterRecord input) {
    this.objects = objects;
    this.input = input;
  }

  public Object getObject(String name) {
    // Without objects, every name gives null.
    return objects == null ? null : objects.get(name);
  }

  public ParameterRecord getInputRecord() {
    return input;
  }

  public String getInputValue(String name) {
    return input.get(name);
  }

  public ParameterRecord createRecord() {
    return new ParameterRecord();
  }

  public void setOutputValue(String name, String value) {
    row.set(name, value);
  }

  /** Ends the row being set and starts the next. */
  public void flushRow() {
    // Even a row with no values becomes an output row.
    outputs.add(row);
    row = new ParameterRecord();
  }

  List<ParameterRecord> getOutputs() {
    return outputs;
  }

  /** Runs the request and gives its response rows. */
  public ParameterRecord[] execute(RequestHandler handler, ParameterRecord request) throws CatalogException {
    final List<ParameterRecord> rows = new ArrayList<ParameterRecord>();
    // These rows are gathered into the list and not added to the outputs.
    handler.execute(new RequestDocument(request, rows::add));
    return rows.toArray(new ParameterRecord[0]);
  }

  /**
   * Runs the request and hands each response row to rows while it is the row being set: what rows
   * sets goes into it, and flushRow gives it as an output row. A row not flushed is dropped.
   */
  public void execute(RequestHandler handler, ParameterRecord request, final RecordHandler rows) throws CatalogException {
    handler.execute(new RequestDocument(request, record -> {
      // The response row becomes the row being set while rows runs.
      ParameterRecord before = row;
      row = record;
      try {
        rows.handleRecord(record);
      } finally {
        // If rows called flushRow, the fresh row stays. Otherwise the earlier row comes back, also
        // on an exception, and the record is dropped.
        if (row == record) {
          row = before;
        }
      }
    }));
  }

  /** The row being set. */
  public ParameterRecord getOutput() {
    return row;
  }

  private ResponseStream response;

  /** The response the request of this context is answered with, or null. */
  public ResponseStream getResponse() {
    return response;
  }

  public void setResponse(ResponseStream response) {
    this.response = response;
  }

  /** Drops the values of the row being set whose names match the pattern (* any text). */
  public void clearOutputs(String pattern) {
    for (String name : row.findNames(pattern)) {
      row.remove(name);
    }
  }
}
