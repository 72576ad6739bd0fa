/*
 * readSegment runs first on the raw ISA text and installs the detected delimiters and the version
 * for later segments. prepareSegment then checks parsed ISA and GS records, and the
 * prepare...Header methods fill the same envelope fields when writing. The four segment schemas
 * are rebuilt by initSegments whenever dynamic delimiters toggle. Every field index used here
 * follows the element order in defineSegment counted from zero, so reordering elements shifts them
 * all.
 */
package CyvoVel;

/**
 * X12 interchange handler.
 * <p>
 * Defines the ISA, GS, GE and IEA segments, detects the delimiters from the
 * ISA header and validates header field lengths, dates, times and control
 * numbers.
 */

class X12Handler extends BaseWriter {
	private SegmentParser parser = null;
	private CompositeNode isaSegment = null;
	private CompositeNode gsSegment = null;
	private CompositeNode geSegment = null;
	private CompositeNode ieaSegment = null;
	private boolean strictDates = false;
	private boolean validateLengths = false;
	private boolean allowShortValues = false;
	private boolean trimSpaces = false;

	public X12Handler() {
		parser = new SegmentParser();
		isaSegment = new CompositeNode();
		gsSegment = new CompositeNode();
		geSegment = new CompositeNode();
		ieaSegment = new CompositeNode();
		strictDates = false;
		validateLengths = true;
		allowShortValues = false;
		// By default lengths are validated and trimming is on, while short values and the ISA11
		// repetition separator are off.
		trimSpaces = true;;

		// Both constructors must fill specialTags and build the schemas, since findSegment returns
		// these nodes directly.
		initSegmentNames();
		initSegments();
	}

	/**
	 * The parameter sets strictDates, which readSegment uses to decide whether ISA11 supplies
	 * the repetition separator.
	 */
	public X12Handler(boolean allowNonNumericDates) {
		parser = new SegmentParser();
		isaSegment = new CompositeNode();
		gsSegment = new CompositeNode();
		geSegment = new CompositeNode();
		ieaSegment = new CompositeNode();
		strictDates = allowNonNumericDates;
		validateLengths = true;
		allowShortValues = false;
		trimSpaces = true;;

		initSegmentNames();
		initSegments();
	}

	public void setStrictDates(boolean value) {
		strictDates = value;
	}

	public void setValidateLengths(boolean value) {
		validateLengths = value;
	}

	public void setAllowShortValues(boolean value) {
		allowShortValues = value;
	}

	public void setTrimSpaces(boolean flag) {
		trimSpaces = flag;
	}

	@Override
	public void setDynamicDelimiters(boolean flag) {
		// Schemas are rebuilt only on an actual change, so the element descriptions that
		// addElement sets follow the flag.
		if (flag != isDynamicDelimiters()) {
			super.setDynamicDelimiters(flag);
			initSegments();
		}
	}

	@Override
	public int getSyntaxId() {
		return 0;
	}

	/**
	 * These are the default delimiters. readSegment replaces them with the ones found in the
	 * ISA header.
	 */
	@Override
	public void initDelimiters(EdiDelimiters delimiters) {
		delimiters.setElementSeparator('*');
		delimiters.setSegmentTerminator('~');
		delimiters.setComponentSeparator('>');
		delimiters.setRepetitionSeparator('^');
		delimiters.setReleaseChar((char) 0);
	}

	@Override
	public void clear() {
		// strictDates and allowShortValues return to false and trimSpaces to true, while
		// validateLengths keeps whatever value it had.
		super.clear();
		parser.clear();
		strictDates = false;
		allowShortValues = false;
		trimSpaces = true;
	}

	@Override
	public String getInterchangeControl(SegmentRecord isa) {
		// Index 12 is ISA13, the interchange control number, in defineSegment's order.
		return isa.getFieldValue(12);
	}

	@Override
	public String getGroupControl(SegmentRecord gs) {
		// Index 5 is GS06, the group control number.
		return gs.getFieldValue(5);
	}

	@Override
	public String getTransactionControl(SegmentRecord st) {
		// Index 1 is ST02.
		return st.getFieldValue(1);
	}

	@Override
	public String getSegmentControl(SegmentRecord segment) {
		return segment.getFieldValue(0);
	}

	@Override
	public void prepareSegment(SegmentRecord segment) {
		if ("GS".equals(segment.getTag())) {
			// GS08, the version, sits at index 7, so at least eight elements are required; its
			// value replaces the version taken from ISA12 and is what isVersionAtLeast tests.
			if (segment.getCompositeCount() <= 7) {
				throw new ComponentException(1101,
						"Invalid segment: Missing elements in GS. Cannot parse version value.");
			}
			setVersion(segment.getComposite(7).getValue());
		} else if ("ISA".equals(segment.getTag())) {
			String str;
			CompositeRecord ele;
			SimpleSchemaType ssch;
			if (segment.getCompositeCount() < 16)
				throw new ComponentException(1102,
						"Invalid segment: Missing elements in ISA or ISA too short.");
			// Each element that carries a SimpleSchemaType is checked against defineSegment's
			// bounds. For example, ISA02 with the value "ABC" has length 3 and fails [10,10] with
			// error 1099. With allowShortValues on, only the maximum is checked, so "ABC" passes
			// but an 11-character value still fails.
			if (validateLengths)
				for (int i = 0; i < segment.getCompositeCount(); ++i) {
					ele = segment.getComposite(i);
					ssch = (SimpleSchemaType) ele.getSchema();
					if (ssch != null) {
						str = ele.getValue();
						if ((str.length() > ssch.getMaxLength())
								|| ((!allowShortValues) && (str.length() < ssch
										.getMinLength()))) {
							str = "Value for field "
									+ ssch.getName()
									+ " has length ("
									+ str.length()
									+ ") outside of range ["
									+ ssch.getMinLength()
									+ ","
									+ ssch.getMaxLength() + "].";
							throw new ComponentException(1099, str);
						}
					}
				}
			// ISA09 (index 8) must be six digits forming a valid yyMMdd date, and ISA10 (index 9)
			// four digits forming a valid HHmm time; these checks run even when length validation
			// is off.
			str = segment.getComposite(8).getValue();
			if ((str.length() != 6) || (StringCompare.isNumeric(str) == false)
					|| (StringCompare.isValidDate(str, "yyMMdd") == false))
				throw new ComponentException(1103, "ISA09 contains invalid date.");
			str = segment.getComposite(9).getValue();
			if ((str.length() != 4) || (StringCompare.isNumeric(str) == false)
					|| (StringCompare.isValidDate(str, "HHmm") == false))
				throw new ComponentException(1104, "ISA10 contains invalid time.");
		}
	}

	/** True when the version is 402 or later. */
	@Override
	public boolean isVersionAtLeast() {
		String version = getVersion();

		if (StringUtil.isNullOrEmpty(version))
			return false;
		// A version that is present but not a number is passed to toInt unguarded.
		return StringCompare.toInt(version) >= 402;
	}

	@Override
	public SegmentRecord readSegment(InputSource source, String segment)
			throws ComponentException {

		if (segment.startsWith("ISA") == false) {
			throw new ComponentException(1003,
					"Did not find ISA segment");
		}

		// The element separator is whatever character follows "ISA", and the segment terminator is
		// the text's last character, except that CR or LF gives 0.
		char element = segment.charAt(3);
		SegmentRecord isa = null;
		EdiDelimiters setup = new EdiDelimiters();
		char c = 0;
		char segmentSeparator = segment.charAt(segment.length() - 1);

		if (segmentSeparator == '\r'|| segmentSeparator =='\n') {
			segmentSeparator= 0;
		}
 	
		setup.copyFrom(getDelimiters());
		setup.setElementSeparator(element);
		setup.setSegmentTerminator(segmentSeparator);
		// Component and repetition separators are cleared for this first parse so that no ISA
		// field, ISA16 included, is split by the defaults; the real values come from the parsed
		// fields below.
		setup.setComponentSeparator((char) 0);
		setup.setRepetitionSeparator((char) 0);

		CompositeNode isaDef = findSegment("ISA");
		parser.reset();
		parser.setDelimiters(setup);
		parser.setSchema(isaDef);

		parser.parse(source, segment);
		parser.finish();

		isa = parser.getInterchange();
		if (isa.getCompositeCount() >= 16) {

			// the last ISA element holds the sub-element separator
			String str = isa.getComposite(isa.getCompositeCount() - 1).getValue();
			if (str.length() > 0) {
				c = str.charAt(0);
			}
			// An empty last element leaves the separator 0, and a space is kept only while
			// trimSpaces is on.
			if (trimSpaces == false && c == ' ') {
				c = 0;
			}
			setup.setComponentSeparator(c);
			setVersion(isa.getComposite(11).getValue());

			// 401 is the fallback when the version cannot be converted, which keeps the repetition
			// separator off. With version 501 and strictDates on, an ISA11 of '^' becomes the
			// repetition separator, while 'U', the value prepareInterchangeHeader writes, leaves
			// it 0.
			int ver = 401;
			try {
				ver = StringCompare.toInt(getVersion());
			} catch (Exception e) {
			}
			if ((ver >= 404) && (strictDates)) {
				CompositeRecord ele = isa.getComposite(10);
				if (ele.getFirstChar() != 'U') {
					setup.setRepetitionSeparator(ele.getFirstChar());
				}
			}

			// Delimiters are installed only when the ISA had 16 or more elements; a shorter ISA
			// keeps the previous delimiters and only gets its tag set.
			setDelimiters(setup);
		} else {
			isa.setTag("ISA");
		}

		return isa;
	}

	@Override
	public CompositeNode findSegment(String segmentName) {
		CompositeNode schema = null;

		// Only the four envelope segments have schemas here, so any other name, ST and SE
		// included, returns null.
		if ("ISA".equals(segmentName)) {
			schema = isaSegment;
		} else if ("GS".equals(segmentName)) {
			schema = gsSegment;
		} else if ("GE".equals(segmentName)) {
			schema = geSegment;
		} else if ("IEA".equals(segmentName)) {
			schema = ieaSegment;
		}
		return schema;
	}

	@Override
	public String getPrefix() {
		return "";
	}

	@Override
	public void prepareInterchangeHeader(SegmentRecord isa) {
		isa.setSchema(findSegment("ISA"));
		// ISA16 (index 15) gets the current component separator, and ISA11 is written as U, which
		// readSegment reads back as no repetition separator.
		isa.setElement(15, "" + getDelimiters().getComponentSeparator());
		isa.setElement(10, "U");
	}

	@Override
	public void prepareGroupHeader(SegmentRecord gs) {
		gs.setSchema(findSegment("GS"));
		// GS08 carries the version last set by readSegment or prepareSegment.
		gs.setElement(7, getVersion());
	}

	@Override
	public void prepareTransactionHeader(TransactionSetDef tsd,
			String name, SegmentRecord st) {
		if (tsd != null) {
			// The transaction's first group child serves as the ST definition, and ST01 is set to
			// the transaction set's name.
			st.setSchema(tsd.getGroupChild(0));
		} else {
			// Without a definition only the tag is set, and no schema is attached.
			st.setTag("ST");
		}
		st.setElement(0, name);
	}

	@Override
	public void validateControlNumbers(SegmentRecord segment) {
		// The three categories check indices 12, 5 and 1, the same ones that
		// getInterchangeControl, getGroupControl and getTransactionControl read.
		if (isRootTag(segment.getTag())) {
			if (segment.isValidControlNumber(12) == false)
				throw StringCompare.missingValue(segment.getSegmentText(),
						"Control Number");
		} else if (isTransactionTag(segment.getTag())) {
			if (segment.isValidControlNumber(5) == false)
				throw StringCompare.missingValue(segment.getSegmentText(),
						"Control Number");
		} else if (isSetTag(segment.getTag())) {
			if (segment.isValidControlNumber(1) == false)
				throw StringCompare.missingValue(segment.getSegmentText(),
						"Control Number");
		}
	}

	private void defineSegment(String name, CompositeNode segment) {
		segment.setName(name);
		segment.setTag(name);
		// The order of addElement calls fixes each element's composite index, and the arguments
		// give its type code and its minimum and maximum lengths. prepareSegment's length checks
		// read these bounds, so ISA13, for example, must be exactly 9 characters.
		if (StringCompare.equalsIgnoreCase(name, "ISA")) {
			addElement(segment, "ISA01", 1, 2, 2, false,
					"Authorization Information Qualifier");
			addElement(segment, "ISA02", 3, 10, 10, false,
					"Authorization Information");
			addElement(segment, "ISA03", 1, 2, 2, false,
					"Security Information Qualifer");
			addElement(segment, "ISA04", 3, 10, 10, false,
					"Security Information");
			addElement(segment, "ISA05", 1, 2, 2, false,
					"Interchange ID Qualifier");
			addElement(segment, "ISA06", 1, 15, 15, false,
					"Interchange Sender ID");
			addElement(segment, "ISA07", 1, 2, 2, false,
					"Interchange ID Qualifier");
			addElement(segment, "ISA08", 1, 15, 15, false,
					"Interchange Receiver ID");
			addElement(segment, "ISA09", 5, 6, 6, false, "Interchange Date");
			addElement(segment, "ISA10", 6, 4, 4, false, "Interchange Time");
			addElement(segment, "ISA11", 1, 1, 1, false,
					"Interchange Control Standards Identifier");
			addElement(segment, "ISA12", 1, 5, 5, false,
					"Interchange Control Version Number Code");
			addElement(segment, "ISA13", 4, 9, 9, false,
					"Inter Control Number");
			addElement(segment, "ISA14", 1, 1, 1, false,
					"Acknowlegment Requested Code");
			addElement(segment, "ISA15", 1, 1, 1, false,
					"Interchange Usage Indicator Code");
			addElement(segment, "ISA16", 1, 1, 1, false,
					"Component Element Separator");
		} else if (StringCompare.equalsIgnoreCase(name, "GS")) {
			addElement(segment, "GS01", 1, 2, 2, false, "Functional Identifier Code");
			addElement(segment, "GS02", 1, 2, 15, false,"Application Sender's Code");
			addElement(segment, "GS03", 1, 2, 15, false, "Application Receiver's Code");
			addElement(segment, "GS04", 5, 8, 8, false, "Date");
			addElement(segment, "GS05", 6, 4, 8, false, "Time");
			addElement(segment, "GS06", 4, 1, 9, false, "Group Control Number");
			addElement(segment, "GS07", 1, 1, 2, false,"Responsible Agency Code");
			addElement(segment, "GS08", 1, 1, 12, false, "Version / Release / Industry Identifier Code");
		} else if (StringCompare.equalsIgnoreCase(name, "GE")) {
			addElement(segment, "GE01", 4, 1, 6, false,"Number of Transaction Sets Included");
			addElement(segment, "GE02", 4, 1, 9, false, "Group Control Number");
		} else if (StringCompare.equalsIgnoreCase(name, "IEA")) {
			addElement(segment, "IEA01", 4, 1, 5, false, "Number of Included Functional Groups");
			addElement(segment, "IEA02", 4, 9, 9, false, "Interchange Control Number");
		}
	}

	private void addElement(CompositeNode segment, String name, int type,
			int minlen, int maxlen, boolean optional, String desc) {
		segment.addSimpleElement(name, type, minlen, maxlen, optional, desc);

		// The new element is the last child, so size() - 1 picks it; descriptions are set only in
		// dynamic-delimiter mode, which is why setDynamicDelimiters rebuilds the schemas.
		if (isDynamicDelimiters()) {
			SchemaUtil.setDescription(0,
					(SimpleSchemaType) segment.getChildNode(segment.size() - 1),
					desc);
		}
	}

	private void initSegmentNames() {
		// specialTags includes ST and SE even though findSegment has no schema for them.
		specialTags = new String[] { "ISA", "GS", "ST", "SE", "GE", "IEA" };
	}

	private void initSegments() {
		// Clearing first keeps repeated calls from appending a second set of elements.
		isaSegment.clear();
		gsSegment.clear();
		geSegment.clear();
		ieaSegment.clear();

		defineSegment("ISA", isaSegment);
		defineSegment("GS", gsSegment);
		defineSegment("GE", geSegment);
		defineSegment("IEA", ieaSegment);
	}
}
