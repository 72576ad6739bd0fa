/*
 * Reads a signature's KeyInfo element into text buffers and a certificate list, can load key
 * material into a PublicKeyHolder, and writes the stored fields back out as KeyInfo XML.
 * parseKeyInfo fills the id, key name, retrieval, X509Data, KeyValue and transform fields.
 * writeKeyInfo builds its output from those fields unless cachedKeyInfo already holds text. reset
 * clears every buffer except extraXml and sets valid to false. parseKeyInfo clears only the
 * certificate list and appends to transformsBuffer, so call reset before parsing again to keep
 * earlier transforms out.
 */
package CyvoVel;

// holds the data from a KeyInfo element
class XmlKeyInfo extends DigestAlgorithmResolver
{
	public TextBuffer idBuffer = new TextBuffer();
	public TextBuffer keyNameBuffer = new TextBuffer();
	public TextBuffer keyValueBuffer = new TextBuffer();
	public TextBuffer x509Buffer = new TextBuffer();

	public TextBuffer retrievalTypeBuffer = new TextBuffer();
	public TextBuffer retrievalUriBuffer = new TextBuffer();
	public TextBuffer transformsBuffer = new TextBuffer();

	/**
	 * When this holds text, writeKeyInfo emits it as it is and ignores every other field.
	 */
	public TextBuffer cachedKeyInfo = new TextBuffer();
	/**
	 * Appended inside KeyInfo after X509Data. reset leaves it unchanged.
	 */
	public TextBuffer extraXml = new TextBuffer();

	public StringList certificates = new StringList();
	/**
	 * Set to true only after base loads X509Data or KeyValue without error.
	 */
	public boolean valid;

	public XmlKeyInfo()
	{
		reset();
	}

	@Override
	public void reset()
	{
		idBuffer.clear();
		keyNameBuffer.clear();
		keyValueBuffer.clear();
		x509Buffer.clear();
		retrievalTypeBuffer.clear();
		retrievalUriBuffer.clear();
		transformsBuffer.clear();
		cachedKeyInfo.clear();
		certificates.clear();
		valid = false;
	}

	/**
	 * Parses the KeyInfo element of a signature and stores its values.
	 * PGPData is not supported.
	 * @param errorList  An optional list that receives certificate errors.
	 * @param document  The XML document used for parsing.
	 * @param signatureId  The XML that is loaded into the document and parsed.
	 * @param signatureXPath The XPath expression to the signature element in the document.
	 * @param base   Receives the certificate taken from X509Data or KeyValue, if present.
	 * @param throwError true to report a KeyInfo without X509Data or KeyValue as an error.
	 */
	public void parseKeyInfo(ErrorList errorList, XmlDocument document, String signatureId, String signatureXPath, PublicKeyHolder base, boolean throwError)
	{
		debug("Parsing KeyInfo element:");
		debug(signatureId);
		document.setBuildDom(true);

		document.parse(signatureId);

		// The exception is thrown before any field is read, so the buffers keep their earlier
		// content.
		if(document.exists(formatTwo("{0}{1}", signatureXPath, "/KeyInfo/PGPData")))
			throw new ComponentException(602, "PGPData format is not supported.");

		readAttribute(document, formatTwo("{0}{1}", signatureXPath, "/KeyInfo"), "Id", idBuffer);
		readText(document, formatTwo("{0}{1}", signatureXPath, "/KeyInfo/KeyName"), keyNameBuffer);
		readAttribute(document, formatTwo("{0}{1}", signatureXPath, "/KeyInfo/RetrievalMethod"), "URI", retrievalUriBuffer);
		readAttribute(document, formatTwo("{0}{1}", signatureXPath, "/KeyInfo/RetrievalMethod"), "Type", retrievalTypeBuffer);
		readInnerXml(document, formatTwo("{0}{1}", signatureXPath, "/KeyInfo/X509Data"), x509Buffer);
		readInnerXml(document, formatTwo("{0}{1}", signatureXPath, "/KeyInfo/KeyValue"), keyValueBuffer);

		// The inner XML is wrapped back into an X509Data element, so base.load and writeKeyInfo
		// both get a complete element.
		if(x509Buffer.length() > 0) {
			// enclose the X509Data content in an X509Data element
			x509Buffer.setText(formatOne("<X509Data>{0}</X509Data>", x509Buffer.getText()));
		}

		certificates.clear();
		if(document.exists(formatTwo("{0}{1}", signatureXPath, "/KeyInfo/X509Data/X509Certificate")))
		{
			// XPath positions start at 1, and the loop stops at the first missing one; for
			// example, two certificates match [1] and [2], and [3] ends the loop.
			int i = 1;
			String certificateXPath;
			certificateXPath = formatThree("{0}{1}[{2}]", signatureXPath, "/KeyInfo/X509Data/X509Certificate", i);
			while(document.exists(certificateXPath))
			{
				document.select(certificateXPath);
				certificates.add(document.getInnerText());
				i++;
				certificateXPath = formatThree("{0}{1}[{2}]", signatureXPath, "/KeyInfo/X509Data/X509Certificate", i);
			}
		}

		int count = -1; // -1 means no <Transforms> element in the KeyInfo/RetrievalMethod node
		if(document.exists(formatTwo("{0}{1}", signatureXPath, "/KeyInfo/RetrievalMethod/Transforms")))
		{
			document.select(formatTwo("{0}{1}", signatureXPath, "/KeyInfo/RetrievalMethod/Transforms"));
			count = document.getChildCount();
		}

		TextBuffer tempBuffer = new TextBuffer();

		tempBuffer.setText(formatTwo("{0}{1}", signatureXPath, "/KeyInfo/RetrievalMethod/Transforms"));
		int baseLength = tempBuffer.length();
		// The loop is skipped when the count is -1 or 0.
		for(int i = 0; i < count; i++)
		{
			// The path is cut back to its base on each pass, so exactly one position such as
			// "/[2]" is added.
			tempBuffer.setLength(baseLength);
			tempBuffer.append(formatIndex("/[{0}]", i + 1));
			document.select(tempBuffer.getText());
			String algAttribute = document.getMetaValue("Algorithm");
			TextBuffer nameBuffer = new TextBuffer();
			normalizeText(algAttribute, nameBuffer);
			// Names are joined with commas, and writeKeyInfo splits them on commas again.
			if(transformsBuffer.length() > 0)
			{
				transformsBuffer.append(",");
			}
			transformsBuffer.append(nameBuffer.getText());
		}

		if(base != null)
		{
			// When both elements are present, X509Data is loaded and KeyValue is ignored.
			if((x509Buffer.length() > 0 || keyValueBuffer.length() > 0))
			{
				TextBuffer keyBlobBuffer = new TextBuffer();
				if(x509Buffer.length() > 0)
				{
					keyBlobBuffer.append(x509Buffer.getText());
				}
				else
				{
					keyBlobBuffer.append(keyValueBuffer.getText());
				}
				try
				{
					base.load(StringUtil.toBytes(keyBlobBuffer.getText()));
					base.setStoreType(17);
					base.setSubject("*");
				}
				catch(Exception ex)
				{
					// A load failure is recorded as error 611 only when a list is given, and valid
					// becomes false.
					if(errorList != null)
					{
						errorList.addError(611, "Failed to parse certificate: " + ComponentException.describe(ex));
					}
					valid = false;
					return;
				}
				valid = true;
			}
			else if(throwError)
			{
				// Without throwError, valid keeps its current value and no error is recorded.
				if(errorList != null)
					errorList.addError(611, "Failed to parse certificate: KeyInfo does not contain X509Data or KeyValue.");
				valid = false;
				return;
			}
		}
	}

	public void writeKeyInfo(TextBuffer keyInfoBuffer, boolean cache)
	{
		if(cachedKeyInfo.length() > 0)
		{
			keyInfoBuffer.appendBuffer(cachedKeyInfo);
			// Passing true uses up the cached text, so the next call builds the output from the
			// fields.
			if(cache)
				cachedKeyInfo.clear();
			return;
		}

		TextBuffer prefixBuffer = new TextBuffer();
		TextBuffer suffixBuffer = new TextBuffer();
		TextBuffer keyInfo = new TextBuffer();

		// With an Id, the opening tag goes into keyInfo itself, so an Id alone still produces
		// output. Without an Id, the tag waits in prefixBuffer and is written only if some child
		// is present.
		if(idBuffer.length() > 0)
		{
			keyInfo.append(formatTwo("<KeyInfo xmlns=\"{0}\" Id=\"{1}\">", "http://www.w3.org/2000/09/xmldsig#", idBuffer.getText()));
		}
		else
		{
			prefixBuffer.append(formatOne("<KeyInfo xmlns=\"{0}\">", "http://www.w3.org/2000/09/xmldsig#"));
		}

		if(keyNameBuffer.length() > 0)
		{
			keyInfo.append(formatOne("<KeyName>{0}</KeyName>", keyNameBuffer.getText()));
		}
		if(keyValueBuffer.length() > 0)
		{
			keyInfo.append(formatOne("<KeyValue>{0}</KeyValue>", keyValueBuffer.getText()));
		}

		if(retrievalUriBuffer.length() > 0 || retrievalTypeBuffer.length() > 0 || transformsBuffer.length() > 0)
		{
			keyInfo.append("<RetrievalMethod");
			if(retrievalUriBuffer.length() > 0)
			{
				keyInfo.append(formatOne(" URI=\"{0}\"", retrievalUriBuffer.getText()));
			}
			if(retrievalTypeBuffer.length() > 0)
			{
				keyInfo.append(formatOne(" Type=\"{0}\"", retrievalTypeBuffer.getText()));
			}

			// With transforms, RetrievalMethod gets child elements and a closing tag; otherwise it
			// is self-closing.
			if(transformsBuffer.length() > 0)
			{
				keyInfo.append(">");
				StringList transforms = new StringList();
				split(transformsBuffer.getText(), ",", transforms);
				if(transforms.size() > 0)
				{
					keyInfo.append("<Transforms>");
					for(int i = 0; i < transforms.size(); i++)
					{
						TextBuffer nameBuffer = new TextBuffer();
						normalizeText(transforms.get(i), nameBuffer);
						keyInfo.append(formatOne("<Transform Algorithm=\"{0}\"></Transform>", nameBuffer.getText()));
					}
					keyInfo.append("</Transforms>");
				}
				keyInfo.append("</RetrievalMethod>");
			}
			else
			{
				keyInfo.append("/>");
			}
		}

		if(x509Buffer.length() > 0)
		{
			keyInfo.append(x509Buffer.getText());
		}

		if(extraXml.length() > 0)
		{
			keyInfo.append(extraXml.getText());
		}

		suffixBuffer.append("</KeyInfo>");

		// When no field is set and there is no Id, nothing is appended at all.
		if(keyInfo.length() > 0)
		{
			keyInfoBuffer.append(prefixBuffer.getText());
			keyInfoBuffer.append(keyInfo.getText());
			keyInfoBuffer.append(suffixBuffer.getText());
		}
	}
}
