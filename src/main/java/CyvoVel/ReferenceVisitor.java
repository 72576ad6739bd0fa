package CyvoVel;

import java.util.List;

/**
 * A pass that visits the nodes of a statement one at a time; a nested pass keeps its parent.
 * Errors are collected in the list rather than thrown.
 */
abstract class ReferenceVisitor {
  protected final ReferenceVisitor parent;
  /**
   * The list errors are added to; it is not final, so a pass may replace it.
   */
  protected List<Exception> errors;

  protected ReferenceVisitor(ReferenceVisitor parent, List<Exception> errors) {
    this.parent = parent;
    this.errors = errors;
  }

  public abstract void visit(QueryNode node, QueryContext context) throws Exception;
}
