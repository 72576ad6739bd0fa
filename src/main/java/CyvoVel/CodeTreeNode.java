/*
 * Node of a binary code tree: leaves hold a symbol and its frequency, inner nodes sum their
 * children's frequencies and carry symbol -1, and assignLengths records each leaf's depth.
 */
package CyvoVel;

class CodeTreeNode
{
	public int frequency;
	public int symbol;

	public CodeTreeNode left;
	public CodeTreeNode right;

	// symbol leaf
	public CodeTreeNode(int frequency, int symbol)
	{
		this.frequency = frequency;
		this.symbol = symbol;
		this.left = null;
		this.right = null;
	}

	// sub tree
	public CodeTreeNode(CodeTreeNode left, CodeTreeNode right)
	{
		this.left = left;
		this.right = right;
		this.frequency = left.frequency + right.frequency;
		this.symbol = -1;
	}

	public void assignLengths(byte[] lengths, int depth)
	{
		// Only left is tested, so an inner node must have both children. Called on a root with
		// depth 0, two leaves under it each get length 1.
		if (left == null)
			lengths[this.symbol] = (byte)depth;
		else
		{
			left.assignLengths(lengths, depth + 1);
			right.assignLengths(lengths, depth + 1);
		}
	}
}
