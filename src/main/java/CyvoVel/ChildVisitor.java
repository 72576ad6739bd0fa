package CyvoVel;

import java.util.List;

/**
 * Hands the nodes under a node, as QueryNode.accept gives them, to a ReferenceVisitor with the
 * context; what the visitor throws goes to the error list. statement.accept(new ChildVisitor(pass,
 * errors, context)) runs a pass over a statement's parts.
 */
class ChildVisitor {
  private final ReferenceVisitor visitor;
  private final List<Exception> errors;
  private final QueryContext context;

  public ChildVisitor(ReferenceVisitor visitor, List<Exception> errors, QueryContext context) {
    this.visitor = visitor;
    this.errors = errors;
    this.context = context;
  }

  public void visitChild(QueryNode child) {
    // An exception from one child is collected instead of thrown, so the remaining children are
    // still visited and all the errors come back together.
    try {
      visitor.visit(child, context);
    } catch (Exception e) {
      errors.add(e);
    }
  }
}
