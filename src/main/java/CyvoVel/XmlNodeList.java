package CyvoVel;

import java.util.Vector;

/**
 * A list of elements picked out of a document, in document order.
 */
public class XmlNodeList extends Vector<XmlElement> {

	// ---- XML security ----

	public int getCount() {
		return size();
	}

	public XmlElement getItem(int index) {
		// Vector.get throws ArrayIndexOutOfBoundsException outside 0 to getCount() - 1.
		return get(index);
	}
}
