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
  private ParameterRecord row = new ParameterRecord();

  public ExecutionContext(Map<String, Object> objects, ParameterRecord input) {
    this.objects = objects;
    this.input = input;
  }

  public Object getObject(String name) {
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
    outputs.add(row);
    row = new ParameterRecord();
  }

  List<ParameterRecord> getOutputs() {
    return outputs;
  }
}
