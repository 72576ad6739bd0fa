package CyvoVel;

/**
 * Helpers of function mappings.
 */
public abstract class FunctionTranslator {

  /** Whether the item is a call of the function of that name, ignoring case. */
  protected boolean isFunctionNamed(String name, SortItem item) {
    // instanceof rejects null and any SortItem that is not a call, even one with the same name.
    return item instanceof FunctionCall && PlatformUtils.equalsIgnoreCase(name, item.getName());
  }

  /** The call under another name, with these arguments and the call's alias. */
  protected SqlNode renameFunction(String name, ExpressionList<SqlNode> arguments, FunctionCall call) {
    FunctionCall renamed = new FunctionCall(name, arguments);
    // The alias is carried over, so the result keeps its column name.
    renamed.setAlias(call.getAlias());
    return renamed;
  }
}
