package CyvoVel;

/**
 * The group a row is counted in when rows are grouped. A key may stand for several groups at once
 * (overlapping windows): the row is counted in each of its children, the first being the key itself.
 */
public interface GroupKey {
  /**
   * At least 1, since the first child is the key itself.
   */
  int getChildCount();

  GroupKey getChild(int index);
}
