package CyvoVel;

import java.util.Vector;

/**
 * A list of strings.
 */
public class StringList extends Vector<String> {

	/** The item at index read as a whole number. */
	public int getInt(int index) {
		// White space around the item is ignored; a non-number throws NumberFormatException.
		return Integer.parseInt(get(index).trim());
	}
}
