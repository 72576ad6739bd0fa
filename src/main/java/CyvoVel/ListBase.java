package CyvoVel;

import java.util.ArrayList;
import java.util.List;

/**
 * A list kept in items, for typed views over it.
 */
abstract class ListBase {
  /**
   * A raw list, so each typed view decides what its items are.
   */
  protected List items = new ArrayList();
}
