package CyvoVel;

/**
 * A property element that can have child nodes.
 */
interface PropertyNode extends PropertyElement {
	/**
	 * i is expected to lie in the range from 0 to getChildCount() - 1.
	 */
	public PropertyNode getChild(int i);
	public int getChildCount();
	public boolean isExpandable();
}
