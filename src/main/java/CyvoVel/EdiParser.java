/*
 * Builds a TransactionSetDef from an XML schema document by loading the XML and walking the root's
 * children. 'seg' children become CompositeNode segments that hold simple ('sde') and composite
 * ('cde') elements plus 'relVal' rules. 'loop' children become LeafNode groups that recurse
 * through buildElement, so loops can nest segments and further loops to any depth. Every attribute
 * read goes through getAttribute, which returns null when the attribute is absent.
 */
package CyvoVel;

import java.io.InputStream;
import java.util.StringTokenizer;
import java.util.Vector;

public class EdiParser extends XmlDocumentBase {

	public EdiParser() {
	}

	public TransactionSetDef parse(String inputUri) throws ComponentException {
		XmlDocument doc = new XmlDocument(null, new Object());

		doc.load(inputUri);
		// The two parse overloads differ only in what they load from, and both build from the
		// document root.
		return buildInterchange(doc.root);
	}

	public TransactionSetDef parse(InputStream input) throws ComponentException {
		XmlDocument doc = new XmlDocument(null, new Object());

		doc.load(input);
		return buildInterchange(doc.root);
	}

	private TransactionSetDef buildInterchange(XmlElement elem) {
		TransactionSetDef schema = new TransactionSetDef();
		XmlElement child;

		schema.setName(getAttribute(elem, "name"));
		schema.setDocumentType(getAttribute(elem, "docType"));
		schema.setSpecName(getAttribute(elem, "specName"));
		schema.setStandardsVersion(getAttribute(elem, "version"));
		// Children are added in document order, and an unrecognised tag yields a null from
		// buildElement that is still added as a child.
		for (child = elem.getFirstChild(); child != null; child = child
				.getNextSibling())
			schema.addChild(buildElement(child));
		return schema;
	}

	private Segment buildElement(XmlElement elem) {
		String name = elem.getTagName();

		if ("seg".equals(name))
			return buildSegment(elem);
		else if ("loop".equals(name))
			return buildLoop(elem);
		return null;
	}

	private Segment buildSegment(XmlElement elem) {
		CompositeNode seg = new CompositeNode();
		XmlElement child;
		SchemaType schType;

		seg.setName(getAttribute(elem, "name"));
		seg.setTag(getAttribute(elem, "tag"));
		seg.setMinOccurs(getIntAttribute(elem, "minOccurs"));
		seg.setMaxOccurs(getIntAttribute(elem, "maxOccurs"));
		for (child = elem.getFirstChild(); child != null; child = child
				.getNextSibling()) {
			// relVal children become validation rules on the segment; every other child goes
			// through buildSegmentItem, so a tag other than sde or cde adds a null field.
			if ("relVal".equals(child.getTagName()))
				seg.addRule(buildRelationalValue(child));
			else {
				schType = buildSegmentItem(child);
				seg.addField(schType);
			}
		}
		return seg;
	}

	private ValidationRule buildRelationalValue(XmlElement elem) {
		ValidationRule rule = new ValidationRule();
		int type = getIntAttribute(elem, "valType");
		String attrVal = getAttribute(elem, "qualifier");
		StringTokenizer tok;

		rule.setRuleType(type);
		// A non-empty qualifier becomes the first subject, ahead of any listed subjects.
		if (attrVal != null && attrVal.length() > 0) {
			rule.addSubject(attrVal);
		}

		attrVal = getAttribute(elem, "subjects");
		// A missing subjects attribute is read as empty; StringTokenizer skips empty tokens, so
		// "A,,B" adds A and B and a trailing comma adds nothing.
		tok = new StringTokenizer(attrVal == null ? "" : attrVal, ",");
		while (tok.hasMoreTokens()) {
			rule.addSubject(tok.nextToken());
		}

		return rule;
	}

	private SchemaType buildSegmentItem(XmlElement elem) {
		String name = elem.getTagName();

		if ("sde".equals(name))
			return buildSimpleElement(elem);
		else if ("cde".equals(name))
			return buildCompositeElement(elem);
		return null;
	}

	private SimpleSchemaType buildSimpleElement(XmlElement elem) {
		SimpleSchemaType type = new SimpleSchemaType();

		type.setName(getAttribute(elem, "name"));
		type.setBaseType(getIntAttribute(elem, "type"));
		type.setMinOccurs(getIntAttribute(elem, "minOccurs"));
		type.setMaxOccurs(getIntAttribute(elem, "maxOccurs"));
		type.setMinLength(getIntAttribute(elem, "minLen"));
		type.setMaxLength(getIntAttribute(elem, "maxLen"));
		type.setEnumValues(getAttribute(elem, "enum"));

		return type;
	}

	private ComplexSchemaType buildCompositeElement(XmlElement elem) {
		ComplexSchemaType type = new ComplexSchemaType();
		XmlElement child;

		type.setName(getAttribute(elem, "name"));
		type.setMinOccurs(getIntAttribute(elem, "minOccurs"));
		type.setMaxOccurs(getIntAttribute(elem, "maxOccurs"));

		for (child = elem.getFirstChild(); child != null; child = child
				.getNextSibling()) {
			// Unlike buildSegment, every non-relVal child of a composite is read as a simple
			// element whatever its tag, so composites cannot nest.
			if ("relVal".equals(child.getTagName())) {
				type.addRule(buildRelationalValue(child));
			} else {
				type.addField(buildSimpleElement(child));

			}
		}
		return type;
	}

	private Segment buildLoop(XmlElement elem) {
		LeafNode loop = new LeafNode();
		XmlElement child;
		Segment schType;

		loop.setName(getAttribute(elem, "name"));
		loop.setMinOccurs(getIntAttribute(elem, "minOccurs"));
		loop.setMaxOccurs(getIntAttribute(elem, "maxOccurs"));
		for (child = elem.getFirstChild(); child != null; child = child
				.getNextSibling()) {
			schType = buildElement(child);
			loop.addChild(schType);
		}
		return loop;
	}

	private String getAttribute(XmlElement elem, String name) {
		XmlAttribute attr;

		Vector<XmlAttribute> attrs = elem.attributes;
		// Linear scan with a case-sensitive exact match, so the first attribute with that name
		// wins.
		for (int i = 0; i < attrs.size(); i++) {
			attr = attrs.elementAt(i);
			if (attr.getName().equals(name))
				return attr.getValue();
		}
		return null;
	}

	private int getIntAttribute(XmlElement elem, String name) {
		// The raw string, which is null when the attribute is absent, goes straight to
		// StringCompare.toInt for conversion.
		return StringCompare.toInt(getAttribute(elem, name));
	}
}
