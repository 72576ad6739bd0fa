package CyvoVel;

/**
 * Told when the text of one of its KintoneNodes changes.
 */
public interface NodeOwner {
	/**
	 * The node itself is passed, so one owner can watch many nodes.
	 */
	void nodeChanged(KintoneNode node);
}
