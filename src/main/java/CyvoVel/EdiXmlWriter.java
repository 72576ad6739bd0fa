package CyvoVel;

/**
 * Composer for structured files such as X12 and EDIFACT.
 */
class EdiXmlWriter extends BaseWriter implements XmlEventListener {
    /**
     * The underlying writer, based on the document type.
     */
    private BaseWriter delegate;

    /**
     * The number of segments read in the current transaction set.
     */
    private int segmentCount;

    /**
     * The number of transaction sets read in the current group
     * or interchange.
     */
    private int transactionCount;

    /**
     * The number of groups read in the current interchange.
     */
    private int groupCount;

    /**
     * The header segment of the current interchange.
     */
    private SegmentRecord interchangeHeader;

    /**
     * The header segment of the current functional group.
     */
    private SegmentRecord groupHeader;

    /**
     * The header segment of the current transaction set.
     */
    private SegmentRecord transactionHeader;

    /**
     * A trailer segment read before the end of its envelope element.
     */
    private SegmentRecord cachedSegment;

    /**
     * Name of the open transaction set element, closed before the
     * next envelope tag.
     */
    private String openTag;

    /**
     * Whether delimiters were read from the Delimiters attribute
     * of the Interchange element.
     */
    private boolean unaSeen;

    /**
     * Interchange header XML, used when an Interchange element starts.
     */
    private String interchangeId;

    /**
     * Group header XML, used when a FunctionalGroup element starts.
     */
    private String groupId;

    /**
     * Transaction set header XML, used when a TransactionSet element starts.
     */
    private String transactionSetId;

    /**
     * Whether to validate the data. Passed to an X12 delegate.
     */
    private boolean validating;

    /**
     * Trim-spaces flag passed to an X12 delegate.
     */
    private boolean indent;

    /**
     * How to write schema descriptions:
     * 0: as desc attributes (default)
     * 1: as comments, with code values
     */
    private int outputMode;

    /**
     * Whether to trim values.
     */
    private boolean trimValues;

    /**
     * Whether the XML parser preserves whitespace.
     */
    private boolean preserveWhitespace;

    /**
     * The result of parsing a segment.
     */
    private SegmentRecord result;

    /**
     * A validation error message from parsing a segment.
     */
    private String errorMessage;

    /**
     * Whether to include the Delimiters attribute on the root element.
     */
    private boolean showDelimiters;

    /**
     * XML parser for segment input.
     */
    private XmlDocument parser = null;

    /**
     * Parser state: 0 in the envelope, 1 in a transaction set,
     * 2 in a segment.
     */
    private int state = 0;

    /**
     * Depth of nested elements in the current segment.
     */
    private int skipDepth = 0;

    public EdiXmlWriter() {
        initSpecialTags();
        reset(false);
        segmentCount = 0;
        groupCount = 0;
        transactionCount = 0;
        unaSeen = false;
        validating = true;
        indent = true;
        outputMode = 0;
        trimValues = false;
        preserveWhitespace = false;
        showDelimiters = true;
    }

    public EdiXmlWriter(boolean validating) {
        initSpecialTags();
        reset(validating);
        segmentCount = 0;
        groupCount = 0;
        transactionCount = 0;
        unaSeen = false;
        this.validating = validating;
        indent = true;
        outputMode = 0;
        trimValues = false;
        preserveWhitespace = false;
        showDelimiters = true;
    }

    /**
     * Resets the state of the object and discards any resources
     * allocated during use.
     *
     * @param validating true to validate data, or false otherwise.
     */
    public void reset(boolean validating) {
        // Releases base resources first. clear() then resets the counts and the header XML
        // strings, and the assignments below override its defaults with the validating argument.
        super.release();
        clear();
        delegate = null;
        interchangeHeader = null;
        groupHeader = null;
        transactionHeader = null;
        cachedSegment = null;
        this.validating = validating;
        this.indent = true;
        this.outputMode = 0;
        this.trimValues = false;
        this.preserveWhitespace = false;
        this.result = null;
        this.errorMessage = null;
        this.parser = null;
        this.state = 0;
        this.skipDepth = 0;
    }

    /**
     * Sets whether to validate the data.
     *
     * @param value true to validate data, or false otherwise.
     */
    public void setValidating(boolean value) {
        validating = value;
    }

    /**
     * Sets the trim-spaces flag passed to an X12 delegate.
     * @param value the flag value.
     */
    public void setIndent(boolean value) {
        indent = value;
    }

    /**
     * Sets whether to use dynamic delimiters, also on the
     * delegate if there is one.
     * @param value true to use dynamic delimiters, or false otherwise.
     */
    @Override
    public void setDynamicDelimiters(boolean value) {
        // Does nothing when the value is unchanged. Otherwise the setting is also pushed to an
        // existing delegate, and a delegate created later copies it in createDelegate.
        if (value != isDynamicDelimiters()) {
            super.setDynamicDelimiters(value);
            if (delegate != null) {
                delegate.setDynamicDelimiters(value);
            }
        }
    }

    /**
     * Sets the output mode for schema descriptions.
     * @param mode 0 for desc attributes, or 1 for comments
     * with code values.
     */
    public void setOutputMode(int mode) {
        outputMode = mode;
    }

    /**
     * Sets whether to trim values.
     * @param value TRUE to trim values, (the default is FALSE).
     */
    public void setTrimValues(boolean value) { trimValues = value; }

    /**
     * Sets whether the XML parser preserves whitespace.
     * @param value TRUE to preserve whitespace, (the default is FALSE.)
     */
    public void setPreserveWhitespace(boolean value) { preserveWhitespace = value; }

    /**
     * Sets the header XML for the interchange envelope.
     *
     * @param value the header XML, or an empty string if none.
     */
    public void setInterchangeId(String value) {
        interchangeId = value;
    }

    /**
     * Sets the header XML for the group envelope.
     *
     * @param value the header XML, or an empty string if none.
     */
    public void setGroupId(String value) {
        groupId = value;
    }

    /**
     * Sets the header XML for transaction sets.
     *
     * @param value the header XML, or an empty string if none.
     */
    public void setTransactionSetId(String value) {
        transactionSetId = value;
    }

    /**
     * Indicates if delimiters were read from the Delimiters attribute
     * of the Interchange element.
     *
     * @return true if delimiters were read, or false otherwise.
     */
    public boolean isUnaSeen() {
        return unaSeen;
    }

    /**
     * Sets the syntax version on an EDIFACT delegate.
     * @param difference The syntax version.
     */
    public void setDelimiterValue(int difference) {
        // Syntax id 1 is the EDIFACT delegate. Other delegates ignore this call.
        if ((delegate != null)
                && (delegate.getSyntaxId() == 1))
            ((EdifactHandler)delegate).setSyntaxVersion(difference);
    }

    /**
     * Gets the syntax version of an EDIFACT delegate.
     * @return The syntax version, or 1 if there is no
     * EDIFACT delegate.
     */
    public int getDelimiterValue() {
        if ((delegate != null)
                && (delegate.getSyntaxId() == 1))
            return ((EdifactHandler)delegate).getSyntaxVersion();
        else
            return 1;
    }

    /**
     * Passes a string to an EDIFACT delegate.
     * @param delimiters The string to pass.
     */
    public void setDelimiterString(String delimiters) {
        if ((delegate != null)
                && (delegate.getSyntaxId() == 1))
            ((EdifactHandler)delegate).setSyntaxIdentifier(delimiters);
    }

    /**
     * Set whether to write a Delimiters attribute on the root element.
     *
     * @param showDelimiters TRUE to write a Delimiters attribute,
     * or FALSE otherwise.
     */
    public void setShowDelimiters(boolean showDelimiters) {
        this.showDelimiters = showDelimiters;
    }

    @Override
    public int getSyntaxId() {
        return 2;
    }

    @Override
    public void initDelimiters(EdiDelimiters delimiters) {
        // The container has no delimiters of its own. Delimiters come from the delegate or from
        // the Delimiters attribute.
        delimiters.setComponentSeparator((char)0);
        delimiters.setElementSeparator((char)0);
        delimiters.setRepetitionSeparator((char)0);
        delimiters.setSegmentTerminator((char)0);
        delimiters.setReleaseChar((char)0);
    }

    @Override
    public String getSenderId(SegmentRecord segment) {
        if (delegate != null)
            return delegate.getSenderId(segment);
        else
            return "";
    }

    @Override
    public String getReceiverId(SegmentRecord segment) {
        if (delegate != null)
            return delegate.getReceiverId(segment);
        else
            return "";
    }

    @Override
    public String getControlNumber(SegmentRecord segment) {
        if (delegate != null)
            return delegate.getControlNumber(segment);
        else
            return "";
    }

    @Override
    public String getDateTime(SegmentRecord segment) {
        if (delegate != null)
            return delegate.getDateTime(segment);
        else
            return "";
    }

    @Override
    public String getVersion() {
        if (delegate != null)
            return delegate.getVersion();
        else
            return super.getVersion();
    }

    @Override
    protected void setVersion(String value) {
        if (delegate != null)
            delegate.setVersion(value);
        // Sets the version on both this writer and the delegate, so that the two stay in step if
        // the delegate is replaced.
        super.setVersion(value);
    }

    @Override
    public CompositeNode findSegment(String name) {
        if (delegate != null)
            return delegate.findSegment(name);
        else
            return null;
    }

    @Override
    public String getSegmentVersion(SegmentRecord segment) {
        if (delegate != null)
            return delegate.getSegmentVersion(segment);
        else
            return super.getSegmentVersion(segment);
    }

    @Override
    public boolean isStrict() {
        if (delegate != null)
            return delegate.isStrict();
        return super.isStrict();
    }

    @Override
    public BaseWriter getDelegate() {
        return delegate;
    }

    @Override
    public void prepareSegment(SegmentRecord segment) {
        if (delegate != null)
            delegate.prepareSegment(segment);
    }

    @Override
    public SegmentRecord readSegment(InputSource input, String in)
            throws ComponentException {
        return parseSegment(in, (String[])null);
    }

    @Override
    public String getPrefix() {
        return "";
    }

    @Override
    public void prepareInterchangeHeader(SegmentRecord segment) {
        if (delegate != null)
            delegate.prepareInterchangeHeader(segment);
        // The delegate fills the header first, and the tag is then replaced by this writer's
        // envelope name.
        segment.setTag(getInterchangeHeaderName());
    }

    @Override
    public void prepareGroupHeader(SegmentRecord segment) {
        if (delegate != null)
            delegate.prepareGroupHeader(segment);
        segment.setTag(getGroupHeaderName());
    }

    @Override
    public void prepareTransactionHeader(TransactionSetDef transactionSetDef,
                  String name,
                  SegmentRecord segment) {
        if (delegate != null)
            delegate.prepareTransactionHeader(transactionSetDef, name, segment);
        segment.setTag(getTransactionHeaderName());
    }

    @Override
    public void finishSegment(SegmentRecord segment) {
    }

    @Override
    public void prepareInterchangeTrailer(SegmentRecord xmlTx,
                  SegmentRecord txPair, int count) {
        if (delegate != null)
            delegate.prepareInterchangeTrailer(xmlTx, txPair, count);
        txPair.setTag(getInterchangeName());
    }

    @Override
    public void prepareGroupTrailer(SegmentRecord xmlGroup,
                  SegmentRecord groupPair, int count) {
        if (delegate != null)
            delegate.prepareGroupTrailer(xmlGroup, groupPair, count);
        groupPair.setTag(getGroupName());
    }

    @Override
    public void prepareTransactionTrailer(TransactionSetDef transactionSetDef, SegmentRecord xmlInter,
                  SegmentRecord interPair, int count) {
        if (delegate != null)
            delegate.prepareTransactionTrailer(transactionSetDef, xmlInter, interPair, count);
        interPair.setTag(getTransactionName());
    }

    /**
     * Clears the writer state.
     */
    @Override
    public void clear() {
        super.clear();
        openTag = "";
        interchangeId = "";
        transactionSetId = "";
        groupId = "";
        segmentCount = 0;
        transactionCount = 0;
        groupCount = 0;
        unaSeen = false;
        validating = true;
        indent = true;
        outputMode = 0;
        trimValues = false;
        preserveWhitespace = false;
        result = null;
        errorMessage = null;
        parser = null;
        state = 0;
        skipDepth = 0;
    }

    /**
     * Sets the implementation for the delegate for the specified
     * syntax id.
     */
    public void createDelegate(int syntaxId) {
        // Syntax id 0 creates an X12Handler. It does not validate lengths and takes indent as its
        // trim-spaces flag. An unknown id clears the delegate.
        if (syntaxId == 0) {
            delegate = new X12Handler(validating);
            delegate.setDynamicDelimiters(isDynamicDelimiters());
            X12Handler x12 = (X12Handler)delegate;
            x12.setValidateLengths(false);
            x12.setTrimSpaces(indent);

        } else if (syntaxId == 7) {
            delegate = new DxsHandler();

        } else if (syntaxId == 1) {
            delegate = new EdifactHandler();
            delegate.setDynamicDelimiters(isDynamicDelimiters());

        } else if (syntaxId == 3) {
            delegate = new UnbHandler();

        } else if (syntaxId == 4) {
            delegate = new StxHandler();

        } else if (syntaxId == 5) {
            delegate = new FhsHandler();

        } else
            delegate = null;
    }

    /**
     * Reads a segment record from an XML string.
     *
     * @param in The input XML string.
     * @param errors An array of at least one string, to
     * receive any parsing errors. This value may be NULL.
     * @return The segment read, or NULL if there was an error
     * or no segment was completed.
     */
    public SegmentRecord parseSegment(String in, String errors[]) {
        result = null;
        errorMessage = null;

        // Parse events set result or errorMessage. Calls that complete no segment return null
        // without any error.
        parse(in);
        if (errorMessage != null) {
            // An error text is reported only when a non-empty array is supplied.
            if (errors != null && errors.length > 0)
                errors[0] = errorMessage;
            return null;
        }

        return result;
    }

    /**
     * Writes a segment record as XML.
     *
     * @param segment The segment to write.
     * @param lineBreak The text written after elements.
     * @param validate selects which counts of composites,
     * repeats and components are written.
     * @param convert true to write code values, or false
     * otherwise.
     * @param out The buffer to receive the segment output.
     */
    public void writeSegment(SegmentRecord segment,
                             String lineBreak,
                             boolean validate, boolean convert,
                             StringBuilder out) {
        // Check whether this is a special segment.
        boolean metaOpen = false;
        String tag = segment.getTag();
        String element = tag;
        // Special and group tags are written as bare start tags with no content and no closing
        // tag, because closing tags arrive later as their own special segments.
        if (startsWithSpecial(tag) || isGroupTag(tag)) {
            out.append('<');
            out.append(tag);
            out.append('>');
            return;
        } else if (isInterchangeTag(tag)) {
            // A transaction set element left open by the previous set is closed before the next
            // interchange-level tag.
            if (openTag.length() > 0) {
                out.append("</");
                out.append(openTag);
                out.append('>');
                out.append(lineBreak);
            }
            openTag = "";
            out.append('<');
            out.append(tag);
            out.append('>');
            return;
        } else if (isRootTag(tag)) {
            out.append('<');
            out.append(tag);
            writeDelimiters(out);
            if (!StringUtil.isNullOrEmpty(getTransactionSetName()))
                out.append(" xmlns=\"").append(
                        getTransactionSetName()).append("\"");
            out.append(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");
            // When the delegate has no envelope, the root element is left open with no Meta
            // wrapper, and the composites are still written after it.
            if (delegate != null && !delegate.hasEnvelope()) {
                return;
            }
            out.append(lineBreak);
            out.append('<');
            out.append("Meta");
            out.append('>');
            out.append(lineBreak);
            metaOpen = true;
        } else if (isTransactionTag(tag)) {
            out.append('<');
            out.append(tag);
            out.append('>');
            out.append(lineBreak);
            out.append('<');
            out.append("Meta");
            out.append('>');
            out.append(lineBreak);
            metaOpen = true;
        } else if (isSetTag(tag)) {
            out.append('<');
            out.append(tag);
            out.append('>');
            out.append(lineBreak);
            // The transaction set element is named from the schema id, for example "TX-850", or
            // "TX-NoSchema" when no TransactionSetDef ancestor exists. It stays open in openTag.
            openTag = schemaName(segment.getSchema());
            if (openTag.length() > 0) {
                out.append('<');
                out.append(openTag);
                out.append(" ");
                out.append("type");
                out.append("=\"");
                out.append("TransactionSet");
                out.append("\">");
                out.append(lineBreak);
            }
            out.append('<');
            out.append("Meta");
            out.append('>');
            out.append(lineBreak);
            metaOpen = true;
        } else {
            CompositeNode schemaSegment = segment.getSchema();

            // SEGMENT FOUND
            if (schemaSegment != null && outputMode == 1)
                writeComment(schemaSegment.getDescription(), lineBreak, out);

            // Keep the original tag as SegmentName when the
            // element name differs from it.
            element = StringCompare.toSegmentElementName(tag, 'S');
            // The original tag is stored as SegmentName only when the element name differs from
            // it, so that buildSegment can recover the tag on the way back.
            if (StringUtil.isNullOrEmpty(segment.getSegmentName()) && !element.equals(tag)) {
                segment.setSegmentName(tag);
            }
            out.append('<');
            out.append(element);
            out.append(" ");
            out.append("type");
            out.append("=\"");
            out.append("Segment");
            out.append("\"");
            if (!StringUtil.isNullOrEmpty(segment
                    .getSegmentName())) {
                out.append(" ");
                out.append("SegmentName");
                out.append("=\"");
                out.append(segment.getSegmentName());
                out.append("\"");
            }
            if (schemaSegment != null && outputMode == 0)
                writeDescAttribute(schemaSegment.getDescription(), out);
            out.append('>');
            out.append(lineBreak);
        }

        // Add composites and elements.
        String spareBuffer[] = new String[1];
        CompositeRecord composite;
        int repeatCount;
        int compositeCount;
        // validate selects the validated counts; otherwise every stored composite and repeat is
        // written.
        if (validate)
            compositeCount = segment.getCompositeCount();
        else
            compositeCount = segment.getAllCompositeCount();
        for (int i = 0; i < compositeCount; i++) {
            composite = segment.getComposite(i);
            if (validate)
                repeatCount = composite.getRepeatCount();
            else
                repeatCount = composite.getAllRepeatCount();

            // WRITE COMPOSITE.
            if (composite.isComposite()) {
                // A repeat count of 0 still writes the item once with index -1, which leaves the
                // record's current repeat unchanged.
                if (repeatCount > 0) {
                    for (int j = 0; j < repeatCount; j++) {
                        writeComposite(out, composite, j, lineBreak,
                                spareBuffer, validate,
                                convert);
                    }
                } else {
                    writeComposite(out, composite, -1,
                            lineBreak, spareBuffer,
                            validate, convert);
                }
            } else {

                // WRITE SIMPLE ELEMENT.
                if (repeatCount > 0) {
                    for (int j = 0; j < repeatCount; j++) {
                        writeElement(out, composite, j, lineBreak, spareBuffer, convert);
                    }
                } else {
                    writeElement(out, composite, -1, lineBreak, spareBuffer,
                            convert);
                }
            }
        }

        // Close segment.
        if (metaOpen) {
            out.append("</");
            out.append("Meta");
            out.append('>');
        } else {
            out.append("</");
            out.append(element);
            out.append('>');
        }
    }

    /**
     * Extracts a cached segment.
     *
     * @param tag The name of the segment to find.
     * @return The cached segment, or a new segment
     * of the specified type.
     */
    private SegmentRecord takeCachedSegment(String tag) {
        // The cache holds at most one segment and is always emptied here. A cached segment whose
        // tag differs is discarded and a new, empty one is returned.
        SegmentRecord segment = cachedSegment;
        cachedSegment = null;
        if (segment == null ||
                !StringCompare.isEqual(segment.getTag(), tag)) {
            segment = new SegmentRecord();
            segment.setTag(tag);
        }
        return segment;
    }

    /**
     * Initialize special tags.
     */
    private void initSpecialTags() {
        int i = 0;
        // These defaults apply until a delegate is chosen; startInterchange then replaces them
        // with the delegate's tags.
        specialTags = new String[6];
        specialTags[i++] = "Interchange";
        specialTags[i++] = "FunctionalGroup";
        specialTags[i++] = "TransactionSet";
        specialTags[i++] = "/TransactionSet";
        specialTags[i++] = "/FunctionalGroup";
        specialTags[i++] = "/Interchange";
    }

    /**
     * Write comment to output buffer.
     * @param comment The text of the comment.
     * @param lineBreak The text to be inserted after the comment.
     * @param out The output buffer
     */
    private void writeComment(String comment, String lineBreak, StringBuilder out) {
        if (comment != null && comment.length() > 0) {
            out.append("<!--");
            escapeXml(comment, out);
            out.append("-->");
            out.append(lineBreak);
        }
    }

    private void writeCodeValue(String code, String value, boolean convert, StringBuilder out) {
        // In mode 1 the meaning is also written as a comment. With convert off, only the escaped
        // code is written.
        if (outputMode == 1)
            writeComment(value, "", out);

        if (convert) {
            if (code == null || code.length() == 0) {
                out.append("<");
                out.append("Code");
                out.append("/>");
            } else {
                out.append("<");
                out.append("Code");
                out.append(">");
                out.append(code);
                out.append("</");
                out.append("Code");
                out.append(">");
            }

            if (value == null || value.length() == 0) {
                out.append("<");
                out.append("Value");
                out.append("/>");
            } else {
                out.append("<");
                out.append("Value");
                out.append(">");
                escapeXml(value, out);
                out.append("</");
                out.append("Value");
                out.append(">");
            }
        } else {
            out.append(code);
        }
    }

    /**
     * Write desc attribute to output buffer.
     * @param desc The value of the desc attribute.
     * @param out The output buffer.
     */
    private void writeDescAttribute(String desc, StringBuilder out) {
        if (desc != null && desc.length() > 0) {
            out.append(" ");
            out.append("desc");
            out.append("=\"");
            escapeXml(desc, out);
            out.append("\"");
        }
    }

    /**
     * Builds a segment from an XML element.
     * @param element The segment element.
     * @return SegmentRecord the built segment.
     */
    private SegmentRecord buildSegment(XmlElement element) {
        SegmentRecord segment = new SegmentRecord();
        // A SegmentName attribute overrides the element name as the segment tag, which reverses
        // the renaming done in writeSegment.
        segment.setTag(stripPrefix(element.getName()));
        String segmentName = element.getAttribute("SegmentName");
        if (!StringUtil.isNullOrEmpty(segmentName))
            segment.setTag(segmentName);

        CompositeRecord composite = null;
        String compositeName = "";
        int compositeType = 0;
        XmlElement item;
        ElementRecord componentRecord;
        for (item = element.getFirstChild();
        item != null;
        item = item.getNextSibling()) {

            CompositeRecord target;
            ElementRecord source;
            String name = stripPrefix(item.getName());
            // An element typed Composite, or with children other
            // than a Code/Value pair, is a composite.
            boolean isComposite =
                    StringCompare.equalsIgnoreCase(
                            item.getAttribute("type"),
                            "Composite")
                            || (item.getChildCount() > 0 && (item.getChildCount() != 2 ? true : !"Code".equals(item.getChild(0).getName()) || !"Value"
                            .equals(item.getChild(1).getName())));
            // An item with the same name and kind as the previous item becomes another repeat of
            // that composite, unless it carries repeat="false".
            boolean isRepeat = !StringCompare.equalsIgnoreCase(
                    item.getAttribute("repeat"),
                    "false") && composite != null
                    && compositeName.equals(name)
                    && compositeType
                    == (isComposite ? 1 : 0);
            if (isRepeat) {
                target = composite;
                target.addRepeat();
            } else {
                target = new CompositeRecord();
                target.setName(name);
                composite = target;
                compositeName = name;
                compositeType = isComposite ? 1 : 0;
            }
            if (isComposite) {
                for (int j = 0; j < item.getChildCount(); ++j) {
                    XmlElement xmlElement = item.getChild(j);

                    source = new ElementRecord();
                    componentRecord = source;
                    // An element typed Composite, or with children other
                    // than a Code/Value pair, is a composite.
                    boolean isCompositeComponent = StringCompare.equalsIgnoreCase(xmlElement
                            .getAttribute("type"), "Composite")
                            || (xmlElement.getChildCount() > 0 && (xmlElement
                            .getChildCount() != 2 ? true
                            : !"Code"
                            .equals(xmlElement.getChild(0).getName()) || !"Value".equals(xmlElement.getChild(1)
                            .getName())));

                    componentRecord.setName(stripPrefix(xmlElement.getName()));

                    if (isCompositeComponent) {
                        for (int k = 0; k < xmlElement.getChildCount(); ++k) {
                            XmlElement simpleElement = xmlElement.getChild(k);
                            ElementRecord subElement = new ElementRecord();
                            subElement.setName(stripPrefix(simpleElement.getName()));
                            subElement.setValue(simpleElement.getText());
                            componentRecord.addSubElement(subElement);
                        }
                    } else if (xmlElement.getChildCount() <= 0) {
                        componentRecord.setValue(xmlElement.getText());
                    } else {
                        // For a Code/Value pair, the Code text is taken as the value.
                        componentRecord.setValue(xmlElement.getChild(0).getText());

                    }
                    target.addComponent(componentRecord);
                }
            } else {
                if (item.getChildCount() <= 0) {
                    target.setValue(item.getText());
                } else {
                    target.setValue(item.getChild(0).getText());
                }
            }
            if (!isRepeat)
                segment.addComposite(target);
        }

        return segment;
    }

    /**
     * Writes a composite as XML.
     * @param out The output buffer.
     * @param composite The composite to write.
     * @param compositeRepeat The repeat index of the composite, or -1
     * @param lineBreak the line break string
     * @param errors a one-element array holding the name of the
     * previous item
     * @param validate selects which component counts are written
     * @param convert true to write code values
     */
    private void writeComposite(StringBuilder out,
                                CompositeRecord composite,
                                int compositeRepeat,
                                String lineBreak,
                                String errors[],
                                boolean validate,
                                boolean convert) {
        SchemaType schemaComposite = composite.getSchema();
        composite.setTrim(trimValues);
        String compositeName = StringCompare
                .toElementName(composite.getName());
        if ((schemaComposite != null && outputMode == 1))
            writeComment(schemaComposite.getDescription(), lineBreak, out);

        out.append("<");
        out.append(compositeName);
        out.append(" ");
        out.append("type");
        out.append("=\"");
        out.append("Composite");
        out.append("\"");
        // Only the first occurrence of a repeat may carry repeat="false". Later repeats (index 1
        // and above) of the same name are left unmarked, so they merge on reading.
        boolean isRepeated = !StringCompare.isEqual(errors[0], compositeName);
        if (isRepeated)
            errors[0] = compositeName;
        else if (compositeRepeat == -1 || compositeRepeat == 0) {
            // Same name as the previous item: mark it as
            // not being a repeat.
            out.append(" ");
            out.append("repeat");
            out.append("=\"");
            out.append("false");
            out.append("\"");
        }
        if (schemaComposite != null && outputMode == 0)
            writeDescAttribute(schemaComposite.getDescription(), out);

        out.append(">");
        out.append(lineBreak);
        ElementRecord component;
        if (compositeRepeat != -1)
            composite.setRepeat(compositeRepeat);
        int componentCount;
        if (validate)
            componentCount = composite.getComponentCount();
        else
            componentCount = composite.getAllComponentCount();
        for (int k = 0; k < componentCount; k++) {
            component = composite.getComponent(k);
            component
                    .setTrim(trimValues);
            String elementName = StringCompare
                    .toElementName(component.getName());
            if (elementName.length() <= 0) {
                // Components without a name take the composite name plus a 1-based position, for
                // example "C040.2".
                elementName = compositeName + "." + (k + 1);
            }
            SchemaType schemaComponent = component.getSchema();
            boolean isComponentType = (schemaComponent != null)
                    && schemaComponent.isComposite();
            if ((schemaComponent != null
                    && outputMode == 1))
                writeComment(schemaComponent
                        .getDescription(), lineBreak, out);

            out.append("<");
            out.append(elementName);
            if (schemaComponent != null && outputMode == 0)
                writeDescAttribute(schemaComponent.getDescription(), out);

            if (isComponentType) {
                out.append(" ");
                out.append("type");
                out.append("=\"");
                out.append("Composite");
                out.append("\"");
            }
            out.append(">");
            // Value.
            StringBuilder value = new StringBuilder();
            if (!isComponentType) {
                escapeXml(component.getValue(), value);
                if (schemaComponent != null
                        && (outputMode == 1 || convert)) {
                    // The schema is assumed to be a SimpleSchemaType whenever it is not composite.
                    // Coded values are written through writeCodeValue, and the raw value is then
                    // suppressed.
                    String meaningElement = ((SimpleSchemaType) schemaComponent).getMeaning(component
                            .getValue());
                    boolean useCodeTag = ((SimpleSchemaType) schemaComponent).isCoded();
                    if (useCodeTag) {
                        writeCodeValue(value.toString(), meaningElement, convert, out);
                        value = null;
                    }
                }
            } else {
                // Sub-elements.
                int elementCount;
                if (validate)
                    elementCount = component.getSubElementCount();
                else
                    elementCount = component.getAllSubElementCount();
                if (elementCount > 0)
                    out.append(lineBreak);
                ElementRecord element;
                for (int l = 0; l < elementCount; l++) {
                    element = component.getSubElement(l);
                    element.setTrim(trimValues);
                    String subElementName = StringCompare
                            .toElementName(element.getName());
                    if (subElementName.length() <= 0) {
                        subElementName = elementName + "." + (l + 1);
                    }
                    SimpleSchemaType schemaElement = (SimpleSchemaType) element.getSchema();
                    if (schemaElement != null && outputMode == 1)
                        writeComment(
                                schemaElement.getDescription(),
                                lineBreak, out);

                    out.append("<");
                    out.append(subElementName);
                    if (schemaElement != null && outputMode == 0)
                        writeDescAttribute(schemaElement.getDescription(), out);

                    out.append(">");
                    // Value.
                    StringBuilder subElementValue = new StringBuilder();
                    escapeXml(element.getValue(), subElementValue);
                    if (schemaElement != null
                            && (outputMode == 1 || convert)) {
                        String subElementMeaning = schemaElement.getMeaning(element
                                .getValue());
                        boolean useSubElementCodeTag = schemaElement.isCoded();
                        if (useSubElementCodeTag) {
                            writeCodeValue(subElementValue.toString(), subElementMeaning, convert, out);
                            subElementValue = null;
                        }
                    }
                    if (subElementValue != null)
                        out.append(subElementValue.toString());
                    out.append("</");
                    out.append(subElementName);
                    out.append(">");
                    out.append(lineBreak);
                }

            }
            if (value != null)
                out.append(value.toString());
            out.append("</");
            out.append(elementName);
            out.append(">");
            out.append(lineBreak);
        }
        out.append("</");
        out.append(compositeName);
        out.append(">");
        out.append(lineBreak);
    }

    /**
     * Writes a simple element as XML.
     * @param out The output buffer.
     * @param composite The element to write.
     * @param compositeRepeat The repeat index of the element, or -1
     * @param lineBreak the line break string
     * @param errors a one-element array holding the name of the
     * previous item
     * @param convert true to write code values
     */
    private void writeElement(StringBuilder out, CompositeRecord composite,
                              int compositeRepeat, String lineBreak,
                              String errors[], boolean convert) {
        if (compositeRepeat != -1)
            composite.setRepeat(compositeRepeat);
        // Write element.
        SimpleSchemaType schemaComposite = (SimpleSchemaType) composite.getSchema();
        if (schemaComposite != null && (outputMode == 1))
            writeComment(
                    schemaComposite.getDescription(),
                    lineBreak, out);

        composite.setTrim(trimValues);
        // Get name.
        String compositeName = StringCompare
                .toElementName(composite.getName());
        out.append("<");
        out.append(compositeName);
        boolean isRepeated = !compositeName.equals(errors[0]);
        if (isRepeated)
            errors[0] = compositeName;
        else if (compositeRepeat == -1 || compositeRepeat == 0) {
            // Same name as the previous item: mark it as
            // not being a repeat.
            out.append(" ");
            out.append("repeat");
            out.append("=\"");
            out.append("false");
            out.append("\"");
        }

        if (schemaComposite != null && outputMode == 0)
            writeDescAttribute(schemaComposite.getDescription(), out);

        StringBuilder value = new StringBuilder();
        escapeXml(composite.getValue(), value);
        // SIMPLE ELEMENTS.
        if (value.length() <= 0) {
            // An empty value is written as a self-closing tag. It is marked xsi:nil only when the
            // schema says the element is nillable and required.
            if (!convert || schemaComposite == null || !schemaComposite.isCoded()) {

                // write empty element tag
                out.append(schemaComposite != null
                        && schemaComposite.isNillable()
                        && schemaComposite.getMinOccurs() > 0 ? " xsi:nil=\"true\"/>"
                        : "/>");
                out.append(lineBreak);
            } else {
                out.append(">");
                writeCodeValue("", "", convert, out);
                out.append("</");
                out.append(compositeName);
                out.append(">");
                out.append(lineBreak);
            }
        } else {
            out.append(">");
            if (schemaComposite != null
                    && (outputMode == 1 || convert)
                    && !schemaComposite.isComposite()) {
                String meaningComposite = schemaComposite.getMeaning(composite
                        .getValue());
                boolean useCodeTag = schemaComposite.isCoded();
                if (useCodeTag) {
                    writeCodeValue(value.toString(), meaningComposite, convert, out);
                    value = null;
                }
            }
            if (value != null)
                out.append(value.toString());
            out.append("</");
            out.append(compositeName);
            out.append(">");
            out.append(lineBreak);
        }
    }

    /**
     * Write delimiters.
     * @param out The output buffer.
     */
    private void writeDelimiters(StringBuilder out) {
        if (!showDelimiters)
            return;
        EdiDelimiters delimiters = getDelimiters();
        // No attribute is written when delimiters are hidden, absent or empty.
        if (delimiters == null || delimiters.isEmpty())
            return;

        // The release character is replaced by a space for X12 and DXS, and a missing repetition
        // separator by a space. For example ':' '*' '.' ' ' '^' '~' gives ":*. ^~". The order
        // matches the UNA layout that startElement parses.
        char g = (delegate != null && (delegate.getSyntaxId() == 0
                || delegate.getSyntaxId() == 7)) ? ' '
                : delimiters
                .getReleaseChar();
        char c = delimiters.getRepetitionSeparator();
        if (c == 0)
            c = ' ';
        String value = ""
                + delimiters.getComponentSeparator()
                + delimiters.getElementSeparator() + '.'
                + g + c;
        c = delimiters.getSegmentTerminator();
        if (c != 0)
            value += c;

        out.append(" ");
        out.append("Delimiters");
        out.append("=\"");
        escapeXml(value, out);
        out.append("\"");
    }

    /**
     * Gets the name of a schema object from the parents of a
     * segment.
     * @param segment the current segment
     * @return the name, or "TX-NoSchema".
     */
    private String schemaName(Segment segment) {
        while (segment != null) {
            // Walks up the parents to the nearest transaction set definition, which has schema
            // kind 0.
            if (segment.getSchemaKind() == 0) {
                return schemaId((TransactionSetDef) segment);
            }
            segment = segment.getParent();
        }
        return "TX-NoSchema";
    }

    /**
     * Removes a namespace prefix from an element name.
     * @param fullName The full name of the element.
     * @return The stripped name.
     */
    private String stripPrefix(String fullName) {
        int index = fullName.indexOf(':');
        // A colon at index 0 is kept, so only a non-empty prefix is removed.
        if (index > 0) {
            return fullName.substring(index + 1);
        } else {
            return fullName;
        }
    }


    /**
     * Quick method to escape an XML string.
     * Escaping only occurs if necessary,
     * in order to improve performance.
     */
    static public void escapeXml(String value, StringBuilder out) {
        char c;
        int start = 0;
        int i = 0;
        int length = value.length();
        for (i = 0; i < length; ++i) {
            c = value.charAt(i);
            if (c == '<') {
                if (i > start)
                    out.append(value.substring(
                            start, i));
                out.append("&lt;");
                start = i + 1;
            } else if (c == '>') {
                if (i > start)
                    out.append(value.substring(
                            start, i));
                out.append("&gt;");
                start = i + 1;
            } else if (c == '&') {
                if (i > start)
                    out.append(value.substring(
                            start, i));
                out.append("&amp;");
                start = i + 1;
            } else if (c == '\'') {
                if (i > start)
                    out.append(value.substring(
                            start, i));
                out.append("&apos;");
                start = i + 1;
            } else if (c == '"') {
                if (i > start)
                    out.append(value.substring(
                            start, i));
                out.append("&quot;");
                start = i + 1;
            } else if (c >= 0 && c <= 31) {
                if (i > start)
                    out.append(value.substring(
                            start, i));
                out.append(
                        "&#x"
                                + StringUtil
                                .toHex(c)
                                .toUpperCase()
                                + ";");
                start = i + 1;
            }
        }
        // When nothing needed escaping, the value is appended in a single call.
        if (start == 0) {
            out.append(value);
            return;
        } else {
            if (i > start) {
                out.append(value.substring(start,
                        i));
            }
        }
    }

    /**
     * Gets the name of a TransactionSetDef, which is
     * "TX-" followed by the schema id.
     */
    static public String schemaId(TransactionSetDef schema) {
        // For example, id "850" gives "TX-850".
        return "TX-" + schema.getDocumentType();
    }

    /**
     * Parses document string.
     * @param in the document string.
     */
    private void parse(String in) {
        // The parser is built once and reused across parseSegment calls, each feeding it the
        // next piece of one document. preserveWhitespace is read only at this point, so a later
        // setPreserveWhitespace call has no effect until reset or clear drops the parser.
        if (parser == null) {
            parser = new XmlDocument(this,
                    new Object());
            parser.config("CacheContent=true");
            parser.setExpandEntities(false);
            parser.setPreserveWhitespace(this.preserveWhitespace);
            parser.setSkipEvents(false);
        }
        parser.feed(in);
    }

    /**
     * Start XML element event.
     */
    @Override
    public void startElement(String path, String tagName, String attrName,
                       boolean isUnique) {
        // Inside a segment (state 2) child elements are not inspected; each is counted so that
        // endElement can tell a child's end tag from the segment's own.
        if (state == 2) {
            ++skipDepth;
            return;
        }

        switch (state) {
            // Look for top segment.
            // Parse the segment if it is present.
            case 0:
                String segmentTag = stripPrefix(tagName);
                if (segmentTag.equals("Interchange")) {
                    unaSeen = false;

                    // Parse delimiters.
                    String delim = parser.getAttribute(
                            "Delimiters");
                    // Accepts at least 5 characters, which makes 8 or more once "UNA" is
                    // prepended, before the value is handed to EdifactHandler.parseUna.
                    if (delim.length() >= 8
                            - "UNA".length()) {
                        EdiDelimiters delimiters = getDelimiters();
                        EdifactHandler
                                .parseUna(
                                        "UNA"
                                                + delim,
                                        delimiters);
                        setDelimiters(delimiters);
                        unaSeen = true;
                    }
                    // A delegate without an envelope needs no header XML.
                    boolean hasSchemaAndXml = (delegate != null
                            && !delegate.hasEnvelope());
                    if (hasSchemaAndXml || interchangeId.length() > 0) {
                        XmlElement data = null;
                        if (!hasSchemaAndXml) {
                            data = parseTree(
                                    interchangeId,
                                    preserveWhitespace);
                        }
                        startInterchange(data,
                                hasSchemaAndXml);
                        if (data != null)
                            data.dispose();
                    }
                } else if (groupId.length() > 0
                        && segmentTag.equals("FunctionalGroup")) {
                    XmlElement data = parseTree(groupId, preserveWhitespace);
                    startGroup(data);
                    data.dispose();
                } else if (transactionSetId.length() > 0
                        && StringCompare.equalsIgnoreCase(parser.getAttribute(
                        "type"),
                        "TransactionSet")) {
                    XmlElement data = parseTree(
                            transactionSetId,
                            preserveWhitespace);
                    startTransaction(data, parser.getCurrentElement());
                    data.dispose();
                    state = 1;
                }
                break;
            // Look for the segment type attribute.
            case 1:
                String type = parser.getAttribute("type");
                // An element with no type attribute whose name contains "Loop" is treated as a
                // loop, so its children are still read as segments.
                if (type.length() == 0 && tagName.contains("Loop"))
                    type = "Loop";
                if (StringCompare.equalsIgnoreCase(type, "Loop")) {
                    // ok
                } else if (type.length() <= 0
                        || StringCompare
                        .equalsIgnoreCase(type,
                                "Segment")) {
                    state = 2;
                    skipDepth = 0;
                } else {
                    // errorMessage is only recorded here. parseSegment returns null once parsing
                    // ends, and the parser state is left as it is.
                    errorMessage = "Invalid type value ("
                            + type
                            + "), it must be "
                            + "TransactionSet"
                            + ", "
                            + "Loop"
                            + ", or "
                            + "Segment"
                            + ".";
                }
                break;
        }
    }

    /**
     * End XML element event.
     */
    @Override
    public void endElement(String path, String tagName, String attrName,
                       boolean isUnique) {
        // Nested children of a segment only unwind skipDepth; the post-decrement means the
        // segment's own end tag arrives with skipDepth 0, leaves it at -1, and falls through to
        // case 2. startElement resets skipDepth to 0 before the next segment.
        if (state == 2 && skipDepth-- > 0)
            return;
        switch (state) {
            // Look for a top level segment.
            case 0:
                String segmentTag = stripPrefix(tagName);
                if (StringCompare.equalsIgnoreCase(segmentTag,
                        "Meta")) {
                    // A Meta element holds header segments. Its parent decides which envelope
                    // starts; a Meta with no recognised parent is returned as a plain segment.
                    XmlElement data = parser.getCurrentElement().getParent();
                    if (data != null) {
                        String tag = stripPrefix(data.getName());
                        if (tag.equals("Interchange")) {
                            startInterchange(parser.getCurrentElement(),
                                    delegate != null
                                            && !delegate
                                            .hasEnvelope());
                        } else if (tag.equals("FunctionalGroup")) {
                            startGroup(parser.getCurrentElement());
                        } else if (StringCompare
                                .equalsIgnoreCase(
                                        data.getAttribute("type"),
                                        "TransactionSet")) {
                            startTransaction(parser.getCurrentElement(), data);
                            state = 1;
                        } else {
                            result = buildSegment(parser.getCurrentElement());
                        }
                    } else {
                        result = buildSegment(parser.getCurrentElement());
                    }
                    // The consumed Meta subtree is dropped from the parser tree so that the tree
                    // does not grow across calls.
                    parser.discardCurrent(true);
                } else if (StringCompare
                        .equalsIgnoreCase(parser.getCurrentElement()
                                        .getAttribute(
                                                "type"),
                                "Segment")) {
                    SegmentRecord segment = buildSegment(parser.getCurrentElement());
                    // A group or interchange trailer found at envelope level is cached until its
                    // envelope element ends. Any other complete segment here is an error, except
                    // the X12 TA1 segment.
                    if (segmentTag.equals(getGroupName())
                            || segmentTag.equals(getInterchangeName())) {
                        cachedSegment = segment;
                    } else if (delegate != null && delegate.getSyntaxId() == 0
                            && segmentTag.equals("TA1")) {
                        result = segment;
                    } else {
                        throw new ComponentException(
                                1014,
                                "Invalid input: Document contains incomplete segments.");
                    }
                } else if (segmentTag
                        .equals("TransactionSet")) {
                    parser.discardCurrent(true);
                } else if (segmentTag.equals("FunctionalGroup")) {
                    result = takeCachedSegment(getGroupName());
                    // The FunctionalGroup and Interchange end handlers call the delegate without a
                    // null check, so a delegate must already have been created by an interchange
                    // start.
                    delegate.prepareGroupTrailer(groupHeader,
                            result, transactionCount);
                    parser.discardCurrent(true);
                    groupHeader = null;
                } else if (segmentTag
                        .equals("Interchange")) {
                    result = takeCachedSegment(getInterchangeName());
                    delegate.prepareInterchangeTrailer(interchangeHeader,
                            result, groupCount == 0 ? transactionCount
                                    : groupCount);
                    parser.discardCurrent(true);
                    interchangeHeader = null;
                }
                break;
            // Look for the end of the transaction set.
            case 1:
                if (StringCompare
                        .equalsIgnoreCase(parser.getCurrentElement().getAttribute(
                                "type"),
                                "TransactionSet")) {
                    result = takeCachedSegment(getTransactionName());
                    // The count passed includes the header and trailer segments as well as the
                    // body segments, so 10 body segments give 12.
                    delegate.prepareTransactionTrailer(null,
                            transactionHeader, result, segmentCount + 2);
                    state = 0;
                    transactionHeader = null;
                }
                parser.discardCurrent(true);
                break;
            // Process a segment in the transaction set.
            case 2:
                SegmentRecord segment = buildSegment(parser.getCurrentElement());

                // A trailer read inside a transaction set is kept in cachedSegment rather than
                // returned. The end of its envelope element takes it back through
                // takeCachedSegment and fills it via the delegate.
                if (!segment.getTag().equals(getTransactionName())
                        && !segment.getTag().equals(getGroupName())
                        && !segment.getTag().equals(getInterchangeName())) {
                    result = segment;
                    ++segmentCount;
                } else {
                    cachedSegment = segment;
                }
                state = 1;
                parser.discardCurrent(true);
                break;
        }
    }

    @Override
    public void characters(String path) {
    }

    @Override
    public void comment(String path) {
    }

    @Override
    public void cdata(String path) {
    }

    @Override
    public void warning(int count, String path) {
    }

    @Override
    public void attributes(String path, String attrNames[]) {
    }

    @Override
    public void processingInstruction(String path) {
    }

    @Override
    public void doctype(String path) {
    }

    @Override
    public void ignorableWhitespace(String path) {
    }

    @Override
    public void entityReference(String path, String value) {
    }

    @Override
    public void startPrefixMapping(String path, String string) {
    }

    private void startInterchange(XmlElement data,
                                  boolean hasSchemaAndXml) {
        if (!hasSchemaAndXml && data != null) {
            String tagName;
            XmlElement first = data.getChild(0);
            // Only an FHS delegate that already exists may accept a header with no children; it is
            // then treated as FHS.
            if (first == null) {
                if (delegate == null
                        || delegate.getSyntaxId() != 5) {
                    throw new ComponentException(
                            1014,
                            "Invalid input: Document contains incomplete segments.");
                }
                tagName = "FHS";
            } else {
                tagName = stripPrefix(first.getName());
            }

            // The name of the first header child picks the delegate. ISA and DXS keep delimiters
            // read from the Delimiters attribute but clear the release character.
            if (tagName.startsWith("ISA")) {
                // Create X12 interchange object.
                createDelegate(0);
                specialTags = delegate.getSpecialTags();
                // Reuse the parsed delimiters with the release character cleared.
                if (unaSeen) {
                    EdiDelimiters delimiters = new EdiDelimiters();
                    delimiters.copyFrom(getDelimiters());
                    delimiters.setReleaseChar((char) 0);
                    setDelimiters(delimiters);
                }
            } else if (tagName.startsWith("DXS")) {
                // Create DXS interchange object.
                createDelegate(7);
                specialTags = delegate.getSpecialTags();
                // Reuse the parsed delimiters with the release character cleared.
                if (unaSeen) {
                    EdiDelimiters delimiters = new EdiDelimiters();
                    delimiters.copyFrom(getDelimiters());
                    delimiters.setReleaseChar((char) 0);
                    setDelimiters(delimiters);
                }
            } else if (tagName.startsWith("UNB")) {
                // Create EDIFACT interchange object.
                createDelegate(1);
                specialTags = delegate.getSpecialTags();
            } else if (tagName.startsWith("STX")) {
                createDelegate(3);
                specialTags = delegate.getSpecialTags();
            } else if (tagName.startsWith("FHS")) {
                createDelegate(5);
                specialTags = delegate.getSpecialTags();
            } else {
                createDelegate(-1);
            }
            // If no delegate was created, or the first child is not that delegate's interchange
            // header, nothing is started and result stays null.
            if (delegate == null
                    || !tagName.startsWith(delegate
                    .getInterchangeHeaderName())) {
                // return unchanged.
                return;
            }

        } else {
            // With header XML absent and a delegate that has an envelope, no interchange is
            // started.
            if (!hasSchemaAndXml) {
                // return unchanged.
                return;
            }
            specialTags = delegate.getSpecialTags();
        }

        // Prepare segment.
        interchangeHeader = data == null ? new SegmentRecord() : buildSegment(data);
        interchangeHeader.setTag(delegate.getInterchangeHeaderName());
        cachedSegment = null;
        // Read the syntax version from the EDIFACT header.
        if (delegate instanceof EdifactHandler) {
            CompositeRecord syntaxComposite = interchangeHeader.getComposite(0);
            boolean hasSyntaxComposite = (syntaxComposite != null)
                    && syntaxComposite.isComposite();
            if (hasSyntaxComposite) {
                String syntaxId = syntaxComposite.getComponent(1)
                        .getValue();
                if (!StringUtil.isBlank(syntaxId)) {
                    ((EdifactHandler) delegate)
                            .setSyntaxVersion(StringCompare.toInt(syntaxId));
                }
            }
        }
        // Start counts.
        segmentCount = 0;
        transactionCount = 0;
        groupCount = 0;

        // Return segment.
        result = interchangeHeader;
    }

    private void startGroup(XmlElement data) {
        // Group without interchange is illegal.
        if (interchangeHeader == null) {
            throw new ComponentException(
                    1014,
                    "Invalid input: Document contains incomplete segments.");
        }
        if (data != null) {
            XmlElement first = data.getChild(0);
            if (first != null) {
                String firstTag = stripPrefix(first.getName());

                // A group header whose first child does not match the delegate's group header name
                // is ignored without any error. groupCount is not changed and no result is set.
                if (delegate != null && firstTag.startsWith(delegate.getGroupHeaderName())) {
                    // Prepare segment.
                    groupHeader = buildSegment(data);
                    groupHeader.setTag(delegate.getGroupHeaderName());
                    cachedSegment = null;
                    // Start count and return segment.
                    ++groupCount;
                    // Segment and transaction counts restart for each group, so the group trailer
                    // counts only the transaction sets inside this group.
                    segmentCount = 0;
                    transactionCount = 0;
                    result = groupHeader;
                }
                // Unknown groups are ignored.
            } else {
                throw new ComponentException(
                        1014,
                        "Invalid input: Document contains incomplete segments.");

            }
        }
    }

    private void startTransaction(XmlElement data, XmlElement next) {
        // Transaction without interchange is illegal.
        if (interchangeHeader == null) {
            throw new ComponentException(
                    1014,
                    "Invalid input: Document contains incomplete segments.");
        }
        // Without a group header, the transaction must not be
        // inside a FunctionalGroup element.
        if (groupHeader == null && next != null) {
            while (next != null) {
                if ("FunctionalGroup"
                        .equals(stripPrefix(next.getName())))
                    throw new ComponentException(
                            1014,
                            "Invalid input: Document contains incomplete segments.");
                next = next.getParent();
            }
        }

        // With no delegate or no header data, the transaction is entered but no header is
        // returned. transactionCount is not advanced.
        if (delegate != null && data != null) {
            // Prepare segment.
            transactionHeader = buildSegment(data);
            transactionHeader.setTag(delegate.getTransactionHeaderName());
            cachedSegment = null;
            // Start count and return transaction.
            ++transactionCount;
            segmentCount = 0;
            result = transactionHeader;
        }
    }

    private static XmlElement parseTree(String tree, boolean preserveWhitespace) {

        XmlDocument parser = new XmlDocument(null,
                new Object());
        parser.config("CacheContent=true");
        parser.setExpandEntities(false);
        parser.setPreserveWhitespace(preserveWhitespace);
        parser.parse(tree);
        // Returns the root element of the parsed header XML. Callers dispose it after use.
        return parser.selectElement("/[1]");
    }

}
