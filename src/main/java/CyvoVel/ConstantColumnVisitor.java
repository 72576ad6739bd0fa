/*
 * Expands constant-column fields: expandNode casts each node it receives to FieldNode and passes
 * it with the shared context to a new ConstantColumnExpander that reports into the shared
 * exceptions list, while shouldExpand defers to isExpandable.
 */
package CyvoVel;

import java.util.List;

/**
 * <p>定数列のフィールドを展開するビジタークラス。</p>
 */
final class ConstantColumnVisitor extends ExpansionVisitorBase {
	/**
	 * 例外のリスト。
	 */
	private List<Exception> exceptions;

	/**
	 * ConstantColumnVisitor constructor
	 * @param context Context
	 * @param exceptions 例外のリスト
	 */
	public ConstantColumnVisitor(final QueryContext context, final List<Exception> exceptions) {
		super(ExpansionMode.ConstantColumn, context);
		this.exceptions = exceptions;
	}

	@Override
	protected void expandNode(final QueryNode node) {
		new ConstantColumnExpander(null, exceptions).expand((FieldNode) node, context);
	}

	@Override
	protected boolean shouldExpand(final QueryNode node) {
		return isExpandable(node);
	}
}
