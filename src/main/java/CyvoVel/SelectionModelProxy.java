/*
 * Exposes the list selection model that DefaultTreeSelectionModel keeps in its protected field, so
 * callers can reach the list-level selection behind the tree selection.
 */
package CyvoVel;

import javax.swing.ListSelectionModel;
import javax.swing.tree.DefaultTreeSelectionModel;

class SelectionModelProxy extends DefaultTreeSelectionModel {
	/**
	 * Constructor.
	 */
	public SelectionModelProxy() {
	}

	/**
	 * <p>スーパークラスが保持しているListSelectionModelを返す。</p>
	 * @return ListSelectionModel
	 */
	public ListSelectionModel getListModel() {
		return listSelectionModel;
	}
}
