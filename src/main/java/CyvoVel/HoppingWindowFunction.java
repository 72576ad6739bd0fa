/*
 * Assigns each incoming row to a Window group and chains overlapping windows, so that one row
 * counts toward several windows. The constructor first normalizes the call's arguments.
 * resolveColumn then reads the constant window size and hop. assignGroup runs once per row: it
 * adds the row to the current window, which passes it on to the older windows still linked, and
 * starts a new window whenever the current one reports that hop rows have arrived.
 */
package CyvoVel;

import java.util.List;

/**
 * Groups rows into windows of a fixed size, a new window starting every hop rows.
 */
class HoppingWindowFunction extends WindowFunctionBase
{

  private static final String WRONG_PARAMS_PREFIX = "Wrong parameters in function ";

  public class Window extends WindowGroup
  {

    private int count = 0;
    private Object key;
    private Window previous;
    private int size;
    private int hop;
    /**
     * Set the first time count reaches hop, so each window asks for a new window at most once;
     * close() does not touch it.
     */
    private boolean closed;

    public Window(Object key, int size, int hop, Window previous)
    {
      this.key = key;
      this.size = size;
      this.hop = hop;
      // An older window that is already closed is not linked, so it receives no more rows.
      this.previous = (previous != null && previous.isClosed()) ? null: previous;
    }


    private boolean isFull(Object input)
    {
      return count >= size;
    }

    private boolean shouldEmit(Object input)
    {
      boolean result = !closed && count >= hop;
      if (result)
      {
        closed = true;
      }
      return result;
    }

    private boolean shouldExpire(Object input)
    {
      // The link is dropped once count reaches size - hop. The older window started hop rows
      // earlier, so by then it already holds size rows.
      return count >= size - hop;
    }

    @Override
    public int getChildCount()
    {
      // The group's children are this window followed by each linked older window, newest first;
      // getChild returns null past the end.
      return previous == null ? 1 : previous.getChildCount() + 1;
    }

    @Override
    public GroupKey getChild(int index)
    {
      return index == 0 ? this : (previous == null ? null : previous.getChild(index - 1));
    }

    public boolean add(Object row)
    {
      count++;
      if (previous != null)
      {
        previous.add(row);
      }

      // A full window closes itself and every window linked behind it.
      if (isFull(row))
      {
        close();
      }

      if (shouldExpire(row))
      {
        previous = null;
      }

      return shouldEmit(row);
    }

    @Override
    public void close()
    {
      super.close();
      if (previous != null)
      {
        previous.close();
      }
      previous = null;
    }

  }

  /**
   * Accepts 1 to maxArgs arguments whose first is an expression. A nested call is accepted only
   * when it is named Duration and is kept unchanged; any other first argument needs at least one
   * more argument.
   */
  private static FunctionCall validateArguments(FunctionCall parentFunction, int maxArgs) throws Exception
  {
    ExpressionList parameters = parentFunction.getArguments();

    if (parameters == null || parameters.size() > maxArgs || parameters.size() < 1)
    {
      throw new Exception(WRONG_PARAMS_PREFIX + parentFunction.getName());
    }

    SqlNode firstParameter = (SqlNode) parameters.get(0);

    if (!(firstParameter instanceof SortItem))
    {
      throw new Exception(WRONG_PARAMS_PREFIX + parentFunction.getName());
    }

    String argumentName = ((SortItem) firstParameter).getName();

    if (firstParameter instanceof FunctionCall)
    {
      // a nested function call is only accepted when it is DURATION
      if (PlatformUtils.equalsIgnoreCase(argumentName, "Duration"))
      {
        return parentFunction;
      }
      throw new Exception(WRONG_PARAMS_PREFIX + parentFunction.getName());
    } else if (parameters.size() < 2)
    {
      throw new Exception(WRONG_PARAMS_PREFIX + parentFunction.getName());
    } else
    {
      // Example: HoppingWindow(ts, 10, 5) becomes HoppingWindow('ts', 10, 5), with the column
      // replaced by a string literal of its name and any arguments past maxArgs dropped.
      ExpressionList newParameters = new ExpressionList<>();
      newParameters.add(new LiteralValue(ValueType.STRING, argumentName));
      for (int i = 1; i < maxArgs && i < parameters.size(); i++)
      {
        newParameters.add(parameters.get(i));
      }
      return new FunctionCall(parentFunction.getName(), newParameters);
    }

  }

  public HoppingWindowFunction(FunctionCall parentFunction, EvaluationContext context) throws Exception
  {
    this(parentFunction, context, 4, "HoppingWindow");
  }

  protected HoppingWindowFunction(FunctionCall parentFunction, EvaluationContext context, int maxArgs, String functionName) throws Exception
  {
    super(validateArguments(parentFunction, maxArgs), functionName, context);
    this.maxArgs = maxArgs;
  }

  private int windowSize = 1;
  private int hopSize = 1;
  private int startOffset = 0;
  private int maxArgs = 4;
  private Window window;

  @Override
  protected Column resolveColumn(RowCursor cursor) throws Exception
  {
    Column result = super.resolveColumn(cursor);
    // Argument 1 is the window size and argument 2 the hop, and both must be non-null constants.
    // With only two arguments the hop equals the size, so the windows do not overlap.
    ArgumentNode winSizeParam = getArguments().get(1);
    if (!winSizeParam.isConstant() || winSizeParam.isNull())
    {
      throw new Exception("Wrong " + getFunctionName() + " parameter value");
    }
    windowSize = (int) winSizeParam.getConstantValue();
    if (getArguments().size() == 2)
    {
      hopSize = windowSize;
    } else
    {
      ArgumentNode hopSizeParam = getArguments().get(2);
      if (!hopSizeParam.isConstant() || hopSizeParam.isNull())
      {
        throw new Exception("Wrong " + getFunctionName() + " parameter value");
      }
      hopSize = (int) hopSizeParam.getConstantValue();
    }
    // Valid values satisfy 1 <= hop <= size, so a size of 10 with a hop of 12 is rejected.
    if ((windowSize <= 0) || (hopSize > windowSize) || (hopSize < 1))
    {
      throw new Exception("Wrong " + getFunctionName() + " parameter value");
    }
    return result;
  }

  @Override
  protected GroupKey assignGroup(List<GroupKey> groupByValues, Object row) throws Exception
  {
    // Trace with size 4 and hop 2: the first row only creates W1. The third row brings W1's count
    // to 2, which equals hop, so add returns true and W2 is created, linked to W1, and returned.
    // The fifth row brings W1 to 4, which closes it, and W2 to 2, which unlinks W1 and starts W3.
    if (window == null || window.add(row))
    {
      window = new Window(null, windowSize, hopSize, window);
    }
    return window;
  }

  @Override
  protected GroupKey createGroup(List<GroupKey> groupByValues) throws Exception
  {
    return null;
  }
}
