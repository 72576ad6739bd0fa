/*
 * Asterisk-mode expansion pass: nodes for which isExpandable holds are expanded as FieldNodes by a
 * new ExpansionVisitor that reports into the shared error list.
 */
package CyvoVel;

import java.util.List;

final class AsteriskExpander extends ExpansionVisitorBase {
	public AsteriskExpander(QueryContext queryContext, List<Exception> errors) {
		super(ExpansionMode.ExpandAsterisk, queryContext);
		this.errors = errors;
	}

	@Override
	protected void expandNode(QueryNode node) {
		// A new table and visitor for each call keep the expansions independent.
		ScopeTable s = new ScopeTable(null, errors, true);
		ExpansionVisitor v = new ExpansionVisitor(s, errors);

		v.visitField((FieldNode) node, context);
	}


	@Override
	protected boolean shouldExpand(QueryNode node) {
		return isExpandable(node);
	}


	private List<Exception> errors;
}
