package CyvoVel;

import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A function of GROUP BY that puts rows into windows: each row, in order, is given a group key by
 * assignGroup, and is counted in every group that key stands for.
 */
public abstract class WindowFunctionBase {
  private final FunctionCall call;
  private final String functionName;
  private final EvaluationContext context;
  private final List<ArgumentNode> arguments = new ArrayList<ArgumentNode>();

  public WindowFunctionBase(FunctionCall call, String functionName, EvaluationContext context) {
    this.call = call;
    this.functionName = functionName;
    this.context = context;
    for (SqlNode argument : call.getArguments()) {
      arguments.add(new ArgumentNode(argument));
    }
  }

  public String getFunctionName() {
    return functionName;
  }

  public List<ArgumentNode> getArguments() {
    return arguments;
  }

  /** Sets the function up for the rows of the cursor; gives the column of its groups. */
  protected Column resolveColumn(RowCursor cursor) throws Exception {
    return new Column(-1, "", "", "", "", null, functionName, Types.INTEGER, 0, 11, 0, 0, false, false, false,
      true, true, false, false, null, null, null);
  }

  /** The group key of the row; groupByValues are the keys of the row's other GROUP BY items. */
  protected abstract GroupKey assignGroup(List<GroupKey> groupByValues, Object row) throws Exception;

  /** The group of a row that assignGroup gives none. */
  protected abstract GroupKey createGroup(List<GroupKey> groupByValues) throws Exception;

  /** The rows of each group, groups in the order of their first row. */
  public List<List<Object>> group(RowCursor cursor, List<?> rows) throws Exception {
    // This readies the function for the cursor before any row is grouped.
    resolveColumn(cursor);
    List<GroupKey> groupByValues = new ArrayList<GroupKey>();
    // The LinkedHashMap keeps the groups in the order of their first row.
    Map<GroupKey, List<Object>> groups = new LinkedHashMap<GroupKey, List<Object>>();
    for (Object row : rows) {
      GroupKey key = assignGroup(groupByValues, row);
      if (key == null) {
        // createGroup is the fallback. If it also gives null, the row joins no group.
        key = createGroup(groupByValues);
      }
      for (int i = 0; key != null && i < key.getChildCount(); i++) {
        // A row joins every child of its key, so it can stand in several windows. Groups are
        // matched by the children's equals and hashCode.
        groups.computeIfAbsent(key.getChild(i), k -> new ArrayList<Object>()).add(row);
      }
    }
    // Gives a new list of the groups' row lists.
    return new ArrayList<List<Object>>(groups.values());
  }
}
