package CyvoVel;

import java.util.Vector;

/**
 * The elements a set of signature references covers, in the order added.
 */
class XmlNodeSet extends Vector<XmlElement> {

	/**
	 * Adds the target of each XmlReference.
	 * @param withDescendants add the elements inside each target too.
	 * @param skipUnresolved leave out references without a target instead of failing.
	 * @throws DnsException (1228) for a reference without a target, unless skipUnresolved.
	 */
	void addTargets(Vector references, boolean withDescendants, boolean skipUnresolved) {
		for (Object item : references) {
			XmlReference reference = (XmlReference) item;
			if (reference.getTarget() == null) {
				if (skipUnresolved) {
					continue;
				}
				throw new DnsException(1228, "Unknown reference: " + reference.getUri());
			}
			addElement(reference.getTarget(), withDescendants);
		}
	}

	private void addElement(XmlElement element, boolean withDescendants) {
		add(element);
		for (int i = 0; withDescendants && i < element.getChildCount(); i++) {
			addElement(element.getChild(i), true);
		}
	}
}
