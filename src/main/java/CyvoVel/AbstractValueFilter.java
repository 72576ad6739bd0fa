/*
 * Provides shared state and helpers for value filters that decide, through evaluate, what a region
 * of a string yields. A subclass fills in the column and both bounds with configure, and may
 * switch strict mode on. It can take bounds from a range condition with lowOf and highOf, which
 * fall back to BoundValue.NONE for a null condition.
 */
package CyvoVel;

public abstract class AbstractValueFilter
{
  protected BoundValue upperBound;
  protected BoundValue lowerBound;
  protected Column source;
  protected boolean strict;
  
  protected void configure(Column column, BoundValue lower, BoundValue upper)
  {
    source = column;
    lowerBound = lower;
    upperBound = upper;
  }
  
  protected void setStrict(boolean value)
  {
    strict = value;
  }
  
  public abstract Object evaluate(String value, int start, int length)
    throws CatalogException;
  
  protected static BoundValue lowOf(RangeCondition condition)
  {
    if (condition != null) {
      return condition.getLow();
    }
    return BoundValue.NONE;
  }
  
  protected static BoundValue highOf(RangeCondition condition)
  {
    if (condition != null) {
      return condition.getHigh();
    }
    return BoundValue.NONE;
  }
  
  // Checks whether the comma-separated list contains the item, ignoring spaces around each entry.
  protected static boolean containsItem(String list, String item)
  {
    if ((PlatformUtils.isNullOrEmpty(list)) || (PlatformUtils.isNullOrEmpty(item))) {
      return false;
    }
    for (int start = 0; start < list.length();)
    {
      int end = list.indexOf(",", start);
      if (end == -1) {
        end = list.length();
      }
      int first = start;
      // Each entry runs from start to the character before end, and both ends are trimmed of
      // spaces. For "a, bc ,d" and item "bc", the second entry narrows from indexes 2..5 to 3..4.
      int last = end - 1;
      for (;;)
      {
        if ((first >= end) || (list.charAt(first) != ' ')) {
          break;
        }
        first++;
      }
      for (;;)
      {
        if ((last <= first) || (list.charAt(last) != ' ')) {
          break;
        }
        last--;
      }
      // The lengths must agree before the region compare, so an entry that merely begins with the
      // item does not match.
      if (item.length() - 1 == last - first) {
        if (PlatformUtils.regionMatches(item, 0, list, first, item.length())) {
          return true;
        }
      }
      start = end + 1;
    }
    return false;
  }
}
