package CyvoVel;

/**
 * The item a KintoneNode stands for; nodes compare equal through it.
 */
public class NodeItem {
	/**
	 * Starts as "" rather than null.
	 */
	String name = "";
}
