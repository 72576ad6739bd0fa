package CyvoVel;

import java.util.Vector;

/**
 * AtomEntry is a wrapper that exposes common fields of an Atom entry by path.
 * It is best suited for reading data in these fields from an Atom document, or
 * for writing new Atom entries from scratch.
 */
public class AtomEntry extends XmlDocumentBase {

    /**
     * Numeric type codes stored in the default*Type fields; getTypeName and getTypeCode map them
     * to and from the "type" attribute strings.
     */
    private static final int TYPE_TEXT = 0;
    private static final int TYPE_HTML = 1;
    private static final int TYPE_XHTML = 2;
    private static final int TYPE_XML = 3;

    // Type codes used when an element has no type attribute.
    private int defaultContentType = TYPE_TEXT;
    private int defaultRightsType = TYPE_TEXT;
    private int defaultSummaryType = TYPE_TEXT;
    private int defaultTitleType = TYPE_TEXT;

    /**
     * Index of this entry's root among the parent's children; -1 means standalone, and parseXml
     * only replaces a child in the parent when this is above -1.
     */
    public int position = -1;
    protected XmlElement root = null;
    private XmlElement parentElement = null;
    /**
     * Starts true so a new entry is serialized on the first getContentXml call; any setter sets it
     * back to true so the cached XML is not reused.
     */
    public boolean dirty = true;
    private String xmlCache = "";
    private Vector namespaces = new Vector();

    public AtomEntry(final String title) {
        this(title, "", "");
    }

    public AtomEntry(final String title, final String content) {
        this(title, content, "");
    }

    public AtomEntry(final String title, final String content,
            final String linkHref) {
        this(null, null, -1, "");
        setTitle(title);
        setContent(content);
        setLinkHref(linkHref);
    }

    public AtomEntry() {
        this(null, null, -1, "");
    }

    /**
     * Builds an entry over an existing element tree or, when aRoot is null, over a fresh empty
     * "entry" element. aXmlCache must not be null, because its length is read; a non-empty cache
     * is taken as current, so dirty starts false.
     */
    public AtomEntry(final XmlElement aRoot, final XmlElement aParent, final int aPosition,
            final String aXmlCache) {
        final XmlElement newRoot = aRoot != null ? aRoot : new XmlElement(
                aParent, "", "entry", "", "entry", new Vector(),
                new Vector(), -1, -1);
        this.root = newRoot;
        parentElement = aParent;
        position = aPosition;
        if (aXmlCache.length() > 0) {
            dirty = false;
        }
        xmlCache = aXmlCache;
    }

    /**
     * Returns the root XmlElement for the object.
     */
    public XmlElement getRoot() {
        return root;
    }

    public void setNamespaces(final Vector ns) {
        this.namespaces = ns;
    }

    protected XmlAttribute findAttribute(final Vector atts, final String name) {
        for (int i = 0; i < atts.size(); i++) {
            if (((XmlAttribute) atts.elementAt(i)).getName().equals(name)) {
                return (XmlAttribute) atts.elementAt(i);
            }
        }
        return null;
    }

    /**
     * Looks up the type attribute of a direct child of root, given as "element@attribute". Returns
     * -1 when the element or the attribute is absent, so callers can fall back to their default. A
     * name with no "@" makes indexOf return -1 and substring throw.
     */
    public int getAttributeType(final String fullName) {
        XmlElement element = root;
        String attrName = "";
        final String attName = fullName.substring(fullName.indexOf("@") + 1);
        XmlElement attValue = element.findChild(fullName.substring(0,
                fullName.indexOf("@")));
        if (attValue != null
                && findAttribute(attValue.attributes, attName) != null) {
            final XmlAttribute a = findAttribute(attValue.attributes, attName);
            return getTypeCode(a.getValue());
        }

        return -1;
    }

    public String getText(final String aPath) {

        final String[] pathSegments = StringUtil.split(aPath, "/");
        XmlElement element = root;
        String attrName = "";

        for (int i = 0; i < pathSegments.length; i++) {
            String s = pathSegments[i];
            if (s.indexOf("@") > 0) {
                attrName = s.substring(s.indexOf("@") + 1);
                s = s.substring(0, s.indexOf("@"));
            }
            element = element.findChild(s);
            if (element == null) {
                return "";
            }
        }
        if (attrName.length() > 0) {
            if(findAttribute(element.attributes, attrName) == null){
                return "";
            }
            return findAttribute(element.attributes, attrName).getValue();
        } else {
            return element.getText();
        }
    }

    /**
     * Returns the e-mail associated with the entry.
     */
    public String getAuthorEmail() {
        return getText("author/email");
    }

    /**
     * Returns the name associated with the entry.
     */
    public String getAuthorName() {
        return getText("author/name");
    }

    /**
     * Returns the URI associated with the entry.
     */
    public String getAuthorUri() {
        return getText("author/uri");
    }

    /**
     * Returns the human-readable label associated with the entry.
     */
    public String getCategoryLabel() {
        return getText("category@label");
    }

    /**
     * Returns the IRI identifying a categorization scheme.
     */
    public String getCategoryScheme() {
        return getText("category@scheme");
    }

    /**
     * Returns the string identifying the category.
     */
    public String getCategoryTerm() {
        return getText("category@term");
    }

    /**
     * Returns the content of the entry. The content may be plain text, HTML
     * encoded as plain text, or XML, depending on the content type.
     */
    public String getContent() {
        return getText("content");
    }

    /**
     * Returns a type indicator for the content of the entry.
     */
    public int getContentType() {
        // A missing type attribute falls back to the last value passed to setContentType,
        // TYPE_TEXT by default.
        final int type = getAttributeType("content@type");
        return type == -1 ? defaultContentType : type;
    }

    /**
     * Returns the e-mail associated with the entry.
     */
    public String getContributorEmail() {
        return getText("contributor/email");
    }

    /**
     * Returns the name associated with the entry.
     */
    public String getContributorName() {
        return getText("contributor/name");
    }

    /**
     * Returns the URI associated with the entry.
     */
    public String getContributorUri() {
        return getText("contributor/uri");
    }

    /**
     * Returns the copyright for the entry.
     */
    public String getCopyright() {
        return getText("copyright");
    }

    /**
     * Returns the creation time of the entry.
     */
    public String getCreated() {
        return getText("created");
    }

    /**
     * Returns the permanent, universally unique identifier of the entry.
     */
    public String getId() {
        return getText("id");
    }

    /**
     * Returns the time that the entry was issued.
     */
    public String getIssued() {
        return getText("issued");
    }

    /**
     * Returns the URI of the web page associated with the entry
     */
    public String getLinkHref() {
        return getText("link@href");
    }

    /**
     * Returns the language of the resource pointed to by the href attribute.
     */
    public String getLinkHreflang() {
        return getText("link@hreflang");
    }

    /**
     * Returns the length of the target resource identified by the href
     * attribute
     */
    public String getLinkLength() {
        return getText("link@length");
    }

    /**
     * Returns the relation type of the link identifying a link type, a
     * reserved word, or a URI.
     */
    public String getLinkRel() {
        return getText("link@rel");
    }

    /**
     * Returns a human-readable title for the link.
     */
    public String getLinkTitle() {
        return getText("link@title");
    }

    /**
     * Returns the MIME type of the target resource identified by the href
     * attribute.
     */
    public String getLinkType() {
        return getText("link@type");
    }

    /**
     * Returns the most recent modification time of the entry.
     */
    public String getModified() {
        return getText("modified");
    }

    /**
     * Returns the time that the entry was published.
     */
    public String getPublished() {
        return getText("published");
    }

    /**
     * Returns the rights for the entry.
     */
    public String getRights() {
        return getText("rights");
    }

    /**
     * Returns a type indicator for the rights content.
     */
    public int getRightsType() {
        final int type = getAttributeType("rights@type");
        return type == -1 ? defaultRightsType : type;
    }

    /**
     * Returns the original source of the entry.
     */
    public String getSource() {
        return getText("source");
    }

    /**
     * Returns the summary information for the entry.
     */
    public String getSummary() {
        return getText("summary");
    }

    /**
     * Returns a type indicator for the summary.
     */
    public int getSummaryType() {
        final int type = getAttributeType("summary@type");
        return type == -1 ? defaultSummaryType : type;
    }

    /**
     * Returns a human-readable title for the entry.
     */
    public String getTitle() {
        return getText("title");
    }

    /**
     * Returns a type indicator for the title content.
     */
    public int getTitleType() {
        final int type = getAttributeType("title@type");
        return type == -1 ? defaultTitleType : type;
    }

    /**
     * Returns the time that the entry was modified
     */
    public String getUpdated() {
        return getText("updated");
    }

    /**
     * Sets the e-mail associated with the entry.
     */
    public void setAuthorEmail(final String value) {
        setValue("author/email", value);
    }

    /**
     * Sets the name associated with the entry.
     */
    public void setAuthorName(final String value) {
        setValue("author/name", value);
    }

    /**
     * Sets the URI associated with the entry.
     */
    public void setAuthorUri(final String value) {
        setValue("author/uri", value);
    }

    /**
     * Sets the human-readable label associated with the entry.
     */
    public void setCategoryLabel(final String value) {
        setValue("category@label", value);
    }

    /**
     * Sets the IRI identifying a categorization scheme.
     */
    public void setCategoryScheme(final String value) {
        setValue("category@scheme", value);
    }

    /**
     * Sets the string identifying the category.
     */
    public void setCategoryTerm(final String value) {
        setValue("category@term", value);
    }

    /**
     * Sets the content of the entry. The content may be plain text, HTML
     * encoded as plain text, or XML, depending on the content type.
     */
    public void setContent(final String value) {
        // The value is written first so the element exists before its type attribute is set. For
        // an empty value the remove flag drops the whole element, so no element is left holding
        // only a type attribute.
        setValue("content", value);
        setTypeAttribute("content@type", getContentType(),
                value.length() == 0);
    }

    /**
     * Sets a type indicator for the content of the entry.
     */
    public void setContentType(final int value) {
        // The default is kept as well, so getContentType still reports this type while no content
        // element exists; setTypeAttribute only changes an element that is already there.
        defaultContentType = value;
        setTypeAttribute("content@type", value, false);
    }

    /**
     * Sets the e-mail associated with the entry.
     */
    public void setContributorEmail(final String value) {
        setValue("contributor/email", value);
    }

    /**
     * Sets the name associated with the entry.
     */
    public void setContributorName(final String value) {
        setValue("contributor/name", value);
    }

    /**
     * Sets the URI associated with the entry.
     */
    public void setContributorUri(final String value) {
        setValue("contributor/uri", value);
    }

    /**
     * Sets the copyright for the entry.
     */
    public void setCopyright(final String value) {
        setValue("copyright", value);
    }

    /**
     * Sets the creation time of the entry.
     */
    public void setCreated(final String value) {
        setValue("created", value);
    }

    /**
     * Sets the permanent, universally unique identifier of the entry.
     */
    public void setId(final String value) {
        setValue("id", value);
    }

    /**
     * Sets the time that the entry was issued.
     */
    public void setIssued(final String value) {
        setValue("issued", value);
    }

    /**
     * Sets the URI of the web page associated with the entry
     */
    public void setLinkHref(final String value) {
        setValue("link@href", value);
    }

    /**
     * Sets the language of the resource pointed to by the href attribute.
     */
    public void setLinkHreflang(final String value) {
        setValue("link@hreflang", value);
    }

    /**
     * Sets the length of the target resource identified by the href attribute
     */
    public void setLinkLength(final String value) {
        setValue("link@length", value);
    }

    /**
     * Sets the relation type of the link identifying a link type, a reserved
     * word, or a URI.
     */
    public void setLinkRel(final String value) {
        setValue("link@rel", value);
    }

    /**
     * Sets a human-readable title for the link.
     */
    public void setLinkTitle(final String value) {
        setValue("link@title", value);
    }

    /**
     * Sets the MIME type of the target resource identified by the href
     * attribute
     */
    public void setLinkType(final String value) {
        setValue("link@type", value);
    }

    /**
     * Sets the most recent modification time of the entry.
     */
    public void setModified(final String value) {
        setValue("modified", value);
    }

    /**
     * Sets the time that the entry was published.
     */
    public void setPublished(final String value) {
        setValue("published", value);
    }

    /**
     * Sets the rights for the entry.
     */
    public void setRights(final String value) {
        setValue("rights", value);
        setTypeAttribute("rights@type", getRightsType(), value
                .length() == 0);
    }

    /**
     * Sets a type indicator for the rights content.
     */
    public void setRightsType(final int value) {
        defaultRightsType = value;
        setTypeAttribute("rights@type", value, false);
    }

    /**
     * Sets the original source for the entry.
     */
    public void setSource(final String value) {
        setValue("source", value);
    }

    /**
     * Sets the summary information for the entry.
     */
    public void setSummary(final String value) {
        setValue("summary", value);
        setTypeAttribute("summary@type", getSummaryType(), value
                .length() == 0);
    }

    /**
     * Sets a type indicator for the summary content.
     */
    public void setSummaryType(final int value) {
        defaultSummaryType = value;
        setTypeAttribute("summary@type", value, false);
    }

    /**
     * Sets a human-readable title for the entry.
     */
    public void setTitle(final String value) {
        setValue("title", value);
        setTypeAttribute("title@type", getTitleType(), value.length() == 0);
    }

    /**
     * Sets a type indicator for the title content.
     */
    public void setTitleType(final int value) {
        defaultTitleType = value;
        setTypeAttribute("title@type", value, false);
    }

    /**
     * Sets the time that the entry was modified.
     */
    public void setUpdated(final String value) {
        setValue("updated", value);
    }

    /**
     * Writes the textual type name onto an existing element; it never creates the element. When
     * remove is true the direct child of root is removed first, so the later lookup finds nothing
     * and no attribute is written.
     */
    private void setTypeAttribute(final String fullName, final int value,
            final boolean remove) {
        XmlElement element = root;
        String attrName = "";
        final String attName = fullName.substring(fullName.indexOf("@") + 1);
        final String eleName = fullName.substring(0, fullName.indexOf("@"));

        if (remove) {
            root.removeChild(eleName);
        }

        if (element.findChild(eleName) != null) {
            element = element.findChild(eleName);
            XmlAttribute attValue = null;
            attValue = findAttribute(element.attributes, attName);
            if (attValue == null) {
                // Type codes outside 0 to 3 map to "" in getTypeName, so an unknown code writes an
                // empty type attribute.
                attValue = new XmlAttribute(attName, "", "", getTypeName(value));
                element.attributes.add(attValue);
            } else {
                attValue.value = getTypeName(value);
            }
            dirty = true;
        }
    }

    /**
     * Sets the value for a specific element in the entry. This method can be
     * used to update element values by path. If the path does not exist, it
     * will be created. An empty value removes the element or attribute.
     * 
     * @param fullName
     *            forward slash-delimited path on which to check for the value.
     *            For example "author/email will find the element with the path
     *            feed/entry/author/email". Use "@" to indicate an attribute.
     *            For example "content@src".
     */
    public void setValue(final String fullName, final String value) {

        // An empty value means delete: the element or attribute is removed, and parents that
        // become empty are pruned. A null value throws here.
        if (value.length() == 0) {
            removeElement(fullName);
            return;
        }

        final String[] pathSegments = StringUtil.split(fullName, "/");
        XmlElement element = root;
        String attrName = "";

        // Walk the path, creating elements along the way where needed.
        for (int i = 0; i < pathSegments.length; i++) {
            String s = pathSegments[i];
            if (s.indexOf("@") > 0) {
                attrName = s.substring(s.indexOf("@") + 1);
                s = s.substring(0, s.indexOf("@"));
            }
            if (element.findChild(s) != null) {
                element = element.findChild(s);
            } else {
                XmlElement newElement = null;
                newElement = new XmlElement();
                // New elements are put in the Atom namespace, the same one parseXml sets as its
                // default.
                newElement.setName("", s, "http://www.w3.org/2005/Atom");
                // If the element does not exist in the path, create it.
                element.addChild(newElement);
                // Read back through getChild rather than using newElement, so the element walked
                // into is the one the tree holds.
                element = element.findChild(s);
            }
        }

        // If the last item in the path is an attribute, update its value. Else
        // update the value of the element.
        if (attrName.length() > 0) {
            XmlAttribute attValue = null;
            attValue = findAttribute(element.attributes, attrName);
            if (attValue == null) {
                attValue = new XmlAttribute(attrName, "", "", value);
                element.attributes.add(attValue);
            } else {
                attValue.value = value;
            }
            dirty = true;
        } else {
            element.setText(value);
            dirty = true;
        }
    }

    /**
     * Removes the element or attribute at the path, then climbs back up, removing each element
     * left with no children and no attributes other than "type". Returns silently if any part of
     * the path is missing.
     */
    private void removeElement(final String fullName) {
        final String[] pathSegments = StringUtil.split(fullName, "/");
        XmlElement element = root;
        String attrName = "";

        for (int i = 0; i < pathSegments.length; i++) {
            String s = pathSegments[i];
            if (s.indexOf("@") > 0) {
                attrName = s.substring(s.indexOf("@") + 1);
                s = s.substring(0, s.indexOf("@"));
            }
            if (element.findChild(s) != null) {
                element = element.findChild(s);
            } else {
                return;
            }
        }

        if (attrName.length() > 0) {
            XmlAttribute attValue = null;
            attValue = findAttribute(element.attributes, attrName);
            if (attValue == null) {
                return;
            } else {
                element.attributes.remove(attValue);
            }
        }

        // Remove elements left empty, walking back up the path.
        for (int i = (pathSegments.length - 1); i >= 0; i--) {
            if (element.getChildCount() == 0
                    && (element.attributes.size() == 0 || hasOnlyTypeAttributes(element.attributes))) {
                final XmlElement curNode = element;
                element = element.getParent();
                element.removeChild(curNode);
            } else {
                break;
            }
        }

        dirty = true;
    }

    /**
     * True for an empty list too; a lone "type" attribute does not keep an element from being
     * pruned as empty.
     */
    private boolean hasOnlyTypeAttributes(final Vector attrs) {

        boolean onlyTypeAttributes = true;
        int i = 0;
        for (i = 0; i < attrs.size(); i++) {
            if (!((XmlAttribute) attrs.get(i)).getName().equals("type")) {
                onlyTypeAttributes = false;
            }
        }
        return onlyTypeAttributes;
    }

    /**
     * Returns "" when the entry has no children at all, even when it has a cache. Otherwise the
     * cached text is reused until a setter marks the entry dirty.
     */
    public String getContentXml() {

        if (root == null || root.getChildCount() == 0) {
            return "";
        }
        if (!dirty && (xmlCache != null && xmlCache.length() > 0)) {
            return xmlCache;
        }

        final ByteBuffer buffer = new ByteBuffer();
        writeTo(buffer);
        xmlCache = buffer.toString();
        dirty = false;
        return xmlCache;
    }

    /**
     * The parsed root replaces this entry's tree; when the entry sits inside a parent (position >
     * -1), the parent's child at that index is swapped too, so both trees stay the same. The input
     * string becomes the cache, so getContentXml returns it verbatim until the next edit.
     */
    public void parseXml(final String xml) {

        final XmlDocument xPathReader = new XmlDocument(this, new Object());
        xPathReader.setDefaultNamespace("http://www.w3.org/2005/Atom");
        xPathReader.parse(xml);

        if (position > -1) {
            parentElement.setChild(xPathReader.root, position);
        }
        this.root = xPathReader.root;
        this.xmlCache = xml;
        dirty = false;
    }

    /**
     * A standalone entry gets the XML declaration; an entry nested in a parent gets one tab of
     * indent instead. Namespaces whose prefix is "xmlns" are written as the default namespace.
     */
    public void writeTo(final ByteBuffer buffer) {

        String indent = "";

        if (parentElement == null) {
            buffer.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        } else {
            indent = "\t";
        }

        buffer.append("\r\n" + indent + "<entry");
        for (int i = 0; i < namespaces.size(); i++) {
            final XmlNamespace ns = (XmlNamespace) namespaces.get(i);
            buffer.append(" xmlns");
            if (!ns.getPrefix().equals("xmlns")) {
                buffer.append(":");
                buffer.append(ns.getPrefix());
            }
            buffer.append("=\"");
            buffer.append(ns.getUri());
            buffer.append("\"");
        }
        buffer.append(">");

        writeChildren(root, buffer, indent + "\t");

        buffer.append("\r\n" + indent + "</entry>");
    }

    /**
     * Attribute values are escaped, quotes included. Text is written only for leaf elements; an
     * element that has children has its own text ignored.
     */
    private void writeChildren(final XmlElement element,
            final ByteBuffer buffer, String indent) {
        for (int i = 0; i < element.getChildCount(); i++) {
            final XmlElement child = element.getChild(i);
            buffer.append("\r\n" + indent + "<" + child.getName());

            for (int k = 0; k < child.attributes.size(); k++) {
                final XmlAttribute attribute = child.attributes
                        .elementAt(k);
                final String ns = attribute.getPrefix().length() > 0 ? attribute
                        .getPrefix()
                        + ":" + attribute.getName()
                        : attribute.getName();
                buffer.append(" " + ns + "=" + "\"" + escapeXml(attribute.getValue(), true)
                        + "\"");
            }

            if (child.getChildCount() == 0 && child.getText().length() == 0) {
                buffer.append("/>");
            } else {
                buffer.append(">");
                if (child.getChildCount() > 0) {
                    writeChildren(child, buffer, indent + "\t");
                    buffer.append("\r\n" + indent + "</"
                            + child.getName() + ">");
                } else if (child.getText().length() > 0) {
                    writeElementContent(child, buffer);
                    buffer.append("</" + child.getName() + ">");
                }
            }
        }
    }

    /**
     * Text with no type attribute, "text" and "html" are escaped, since HTML is
     * carried as escaped text. Any unknown type name maps to TYPE_TEXT in getTypeCode, so it is
     * escaped as well. "application/xml" is written raw.
     */
    private void writeElementContent(final XmlElement element,
            final ByteBuffer buffer) {
        if (findAttribute(element.attributes, "type") == null) {
            buffer.append(escapeXml(element.getText(), false));
        } else {
            switch (getTypeCode(findAttribute(element.attributes, "type").getValue())) {
            case TYPE_HTML:
            case TYPE_TEXT:
                buffer.append(escapeXml(element.getText(), false));
                break;
            case TYPE_XHTML:
                String c = element.getText();
                // XHTML is wrapped in an XHTML div unless "div" already occurs before the first
                // ">". For example "<p>x</p>" is wrapped, while "<div>x</div>" is left as it is.
                if (c.indexOf("div") < 0
                        || c.indexOf(">") < c.indexOf("div")) {
                    c = "<div xmlns=\"http://www.w3.org/1999/xhtml\">" + c
                            + "</div>";
                }
                buffer.append(c);
                break;
            default:
                buffer.append(element.getText());
            }
        }
    }

    /**
     * Escapes <, > and &; double quotes are escaped only when escapeQuotes is true.
     */
    private static String escapeXml(final String text,
            final boolean escapeQuotes) {
        final StringBuffer sb = new StringBuffer();
        char c;

        for (int i = 0; i < text.length(); i++) {
            c = text.charAt(i);
            switch (c) {
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '"':
                if (escapeQuotes) {
                    sb.append("&quot;");
                } else {
                    sb.append(c);
                }
                break;
            case '&':
                sb.append("&amp;");
                break;
            default:
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private String getTypeName(final int type) {
        String typeName = "";
        switch (type) {
        case TYPE_HTML:
            typeName = "html";
            break;
        case TYPE_TEXT:
            typeName = "text";
            break;
        case TYPE_XHTML:
            typeName = "xhtml";
            break;
        case TYPE_XML:
            typeName = "application/xml";
            break;
        }

        return typeName;
    }

    /**
     * Case-insensitive. Any name it does not recognise, including "", counts as TYPE_TEXT.
     */
    private int getTypeCode(final String typeName) {
        if (typeName.equalsIgnoreCase("html")) {
            return TYPE_HTML;
        } else if (typeName.equalsIgnoreCase("xhtml")) {
            return TYPE_XHTML;
        } else if (typeName.equalsIgnoreCase("application/xml")) {
            return TYPE_XML;
        } else {
            return TYPE_TEXT;
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        final AtomEntry copy = (AtomEntry) super.clone();
        copy.root = root.copy(root.getParent());
        return copy;
    }
}
