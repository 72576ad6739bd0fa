package CyvoVel;

import java.util.List;

/**
 * After its children are visited, any field node still without a value receives the literal
 * "#DUMMY".
 */
final class DummyReferenceVisitor extends ReferenceVisitor {

  private static final String DUMMY_VALUE =  "#DUMMY";

  /**
   *
   * @param parent ReferenceVisitor
   * @param errors List
   */
  public DummyReferenceVisitor(final ReferenceVisitor parent,
                                final List<Exception> errors){
   super(parent, errors);

  }

  /**
   * visit; field nodes without a value get a dummy literal value
   *
   * @param node QueryNode
   * @param context QueryContext
   * @throws Exception
   */
   @Override
   public void visit(final QueryNode node, final QueryContext context)
      throws Exception{
       // Nodes that are not field nodes are ignored. Pair nodes are handled through both sides.
       // Every other field node is assumed to be a ValueFieldNode.
       if(!(node instanceof FieldNode)){
         return;
       }

       else if(node instanceof PairFieldNode){
         visit(((PairFieldNode)node).getLeft(), context);
         visit(((PairFieldNode)node).getRight(), context);
         return;
       }

       node.accept(new ChildVisitor(this, errors, context));
       if(((ValueFieldNode)node).getValueNode() != null){
         return;
       }

       ((ValueFieldNode)node).setValueNode(
           new LiteralValue(ValueType.STRING, DUMMY_VALUE));
   }
}
