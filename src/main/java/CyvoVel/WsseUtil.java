/*
 * Builds and reads the XML pieces of WS-Security messages. Signature, encrypted key, encrypted
 * data, key info, timestamp and token elements are produced as strings by filling numbered
 * placeholders through fillTemplate. Search helpers walk parsed XmlElement trees, and
 * isSameElement compares two trees without regard to the order of namespaces, attributes or
 * children. RSA helpers take the text after '#' in a method URI, map its hash suffix to a numeric
 * id in createRsaSigner and drive RsaSigner, while symmetric helpers hand an algorithm URI to
 * XmlEncryptor or SignatureAlgorithmResolver. All members are static, and the only shared state is
 * bufferSize, which copyStream reads.
 */
package CyvoVel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

class WsseUtil
{
	/**
	 * Size in bytes of the read buffer copyStream allocates on each call; it is public and not
	 * final, so a change affects every later copy, and a value of 0 makes copyStream stop at once
	 * because read then returns 0.
	 */
	public static int bufferSize = 4096;

	// *********************************************
	// Basic Utility Function
    // *********************************************

	//-------- Parsing / Searching / Managing XML --------

	public static String replaceElementText(String src, String elemXpath, String elemText){
		// Splices elemText between the source text before the selected element's contentStart and
		// the source text from its contentEnd, so everything outside the content keeps its exact
		// characters and elemText goes in unescaped. For example, with src "<a><b>x</b></a>", a
		// path to b and elemText "y", the result is "<a><b>y</b></a>". When the path matches
		// nothing, src is returned unchanged.
		XmlDocument doc = new XmlDocument(null, new Object());
		doc.setPreserveWhitespace(true);
		doc.parse(src);
		if(doc.exists(elemXpath)){
			XmlElement elem = doc.selectElement(elemXpath);
			return doc.getSourceText(0, elem.contentStart) + elemText + doc.getSourceText(elem.contentEnd, src.length());
		}

		return src;
	}

	/**
	 * Both inputs are parsed the same way and only their root elements, selected with "/", go to
	 * isSameElement, so any text outside the root plays no part in the result.
	 */
	public static boolean isSameXmlStructure(String xmlA, String xmlB){
		XmlDocument docA = new XmlDocument(null, new Object());
		docA.setPreserveWhitespace(true);
		docA.parse(xmlA);

		XmlElement elemA = docA.selectElement("/"); // the root element
		
		XmlDocument docB = new XmlDocument(null, new Object());
		docB.setPreserveWhitespace(true);
		docB.parse(xmlB);

		XmlElement elemB = docB.selectElement("/"); // the root element
		
		return isSameElement(elemA, elemB);
	}

	/**
	 * Compares in five steps and returns false at the first difference: tag name, namespace
	 * prefixes, attributes, text, then children. Prefixes, attributes and children are compared as
	 * bags. Each matched pair is removed from working copies, so a duplicate on one side can pair
	 * only once. For example, children <x/><y/> against <y/><x/>: x pairs with B's index 1, which
	 * is removed, and then y pairs with index 0, so the result is true.
	 */
	public static boolean isSameElement(XmlElement A, XmlElement B){
		//--check 1--
		if(!A.getTagName().equals(B.getTagName())) return false; //("local name")
		//--check 1--

		//--check 2--
		Vector<XmlNamespace> aNmsL = new Vector<XmlNamespace>(A.getNamespaces());
		// Both lists are new Vector copies, so the removals below never change either element's
		// own namespace list.
		Vector<XmlNamespace> bNmsL = new Vector<XmlNamespace>(B.getNamespaces());
		if(aNmsL.size() != bNmsL.size()) return false; //("namespace")

		// Walks backwards so that removeElementAt(i) only shifts entries already visited. Only
		// prefixes are compared, ignoring case; the namespace URIs behind them are not checked.
		for(int i=aNmsL.size()-1; i>=0;i--){
			String aPrefix = aNmsL.get(i).getPrefix();
			for(int k=bNmsL.size()-1; k>=0;k--){
				if(StringCompare.equalsIgnoreCase(aPrefix, bNmsL.get(k).getPrefix())){
					//found, so remove from aNmsL and bNmsL
					bNmsL.removeElementAt(k);
					aNmsL.removeElementAt(i);
					break;
				}
			}
		}

		// A leftover entry means some prefix found no partner. For example, A {p, q} against B {p,
		// p}: p pairs once, q finds nothing, and the result is false.
		if(aNmsL.size() != 0 || bNmsL.size() != 0) return false; //("namespace")
		//--check 2--

		//--check 3--
		Vector<XmlAttribute> aAttrsL = new Vector<XmlAttribute>(A.attributes);
		Vector<XmlAttribute> bAttrsL = new Vector<XmlAttribute>(B.attributes);
		if(aAttrsL.size() != bAttrsL.size()) return false; //("attributes")

		// An attribute pairs only when the namespace matches ignoring case and both the name and
		// the value match exactly, case included; the same backward removal keeps the indices
		// valid.
		for(int i=aAttrsL.size()-1; i>=0; i--){// outloop
			XmlAttribute aAttr = aAttrsL.get(i);
			for(int k=bAttrsL.size()-1; k>=0;k--){// in loop
				XmlAttribute bAttr = bAttrsL.get(k);
				if(StringCompare.equalsIgnoreCase(aAttr.getNamespace(), bAttr.getNamespace())){
					if(aAttr.getName().equals(bAttr.getName()))
						if(aAttr.getValue().equals(bAttr.getValue())){
							//found, so remove from aAttrsL and bAttrsL
							bAttrsL.removeElementAt(k);
							aAttrsL.removeElementAt(i);
							break;
						}
				}
			}
		}
		if(aAttrsL.size() != 0 || bAttrsL.size() != 0) return false; //("attributes")
		//--check 3--

		//--check 4--
		if (!A.getText().equals(B.getText()))
			return false;
		//--check 4--

		//--check 5--
		if (A.getChildCount() != B.getChildCount()) return false; //("number of child nodes")

		// The list of B's children is consumed as matches are found, so two identical children in
		// A need two identical children in B. The text check just above is exact, and since both
		// documents keep whitespace, a whitespace difference alone makes elements unequal.
		Vector<XmlElement> bChNodes = new Vector<XmlElement>(B.getChildren());

		boolean found = false;
		// Process each child of this element
		for (int i = 0; i < A.getChildCount(); i++) {
			XmlElement elemA = A.getChild(i);
			found = false;
			// Takes the first B child that matches recursively, without backtracking; the
			// recursion goes as deep as the tree does.
			for(int k=0;k<bChNodes.size();k++){
				if(isSameElement(elemA, bChNodes.get(k))){
					found = true;
					bChNodes.removeElementAt(k);
					break;
				}
			}
			if(!found) return false; //("element name or value")
		}

		if(bChNodes.size() != 0) return false; //("element name or value")
		//--check 5--

		return true;
	}

	// *********************************************
	// XML DIGITAL SIGNATURE/ENCRYPTION Utility Function
    // *********************************************

	//-------- Signing/Verifying/Encryping/Decrypting --------

	public static String computeDigest(byte[] data, String alg) throws CryptoException{
		// Feeds the whole array to the hash that CryptoUtil.createHash picks for alg and returns
		// the raw digest in Base64. Any CryptoException from choosing the algorithm passes to the
		// caller.
		DigestBase digest = CryptoUtil.createHash(alg);
		digest.update(data, 0, data.length);
		return StringUtil.base64Encode(digest.digest());
	}

	public static String canonicalizeXml(String xml, String canonicalizationMethod, String defaultNamespace, String inclusiveNamespaces, boolean inputIsFragment, boolean forceNamespaceDeclarations) {
		// Same as canonicalizeXmlOptions with enableReformatProhibited false.
		return canonicalizeXmlOptions(xml, canonicalizationMethod, defaultNamespace, inclusiveNamespaces, inputIsFragment, forceNamespaceDeclarations, false);
    }

	public static String canonicalizeXmlOptions(String xml, String canonicalizationMethod, String defaultNamespace, String inclusiveNamespaces, boolean inputIsFragment, boolean forceNamespaceDeclarations, boolean enableReformatProhibited) {
		// Order matters here. resolveAlgorithm writes its result for defaultNamespace into
		// errorInfo, and that text becomes the first argument of configure, so resolving must come
		// before configuring. canonicalize then runs over xml, and getOutput returns the canonical
		// text.
		XmlCanonicalizer canonicalizer = new XmlCanonicalizer();
		TextBuffer errorInfo = new TextBuffer();
		canonicalizer.resolveAlgorithm(defaultNamespace, errorInfo);
		canonicalizer.configure(errorInfo.getText(), canonicalizationMethod, inputIsFragment, forceNamespaceDeclarations, inclusiveNamespaces, enableReformatProhibited);
		canonicalizer.canonicalize(xml, true);
		return canonicalizer.getOutput();
    }

	public static String canonicalizeXmlFlag(String xml, String canonicalizationMethod, String defaultNamespace, String inclusiveNamespaces, boolean enableReformatProhibited) {
		// Fixes inputIsFragment and forceNamespaceDeclarations to true; only the reformat flag is
		// left to the caller.
		return canonicalizeXmlOptions(xml, canonicalizationMethod, defaultNamespace, inclusiveNamespaces, true, true, enableReformatProhibited); 
	}

	public static String canonicalizeXmlDefault(String xml, String canonicalizationMethod, String defaultNamespace, String inclusiveNamespaces) {
		// Like canonicalizeXmlFlag, but with the reformat flag also fixed to false.
		return canonicalizeXmlOptions(xml, canonicalizationMethod, defaultNamespace, inclusiveNamespaces, true, true, false); 
	}


	//-------- Signing/Verifying --------

	public static void verifySignature(String signature, PublicKeyHolder cert, String signMethod, String data){
		// The characters of signature become the signed input, and the Base64-decoded data becomes
		// the signature value checked against cert. Failure is reported by throwing
		// ComponentException, never by a return value.
		byte[] token = StringUtil.toBytes(signature);
		byte[] d_bytes = StringUtil.decodeBase64(data);

		// Format: http://www.w3.org/2000/09/xmldsig#rsa-sha1
		String method = signMethod.substring(signMethod.indexOf('#') + 1);
		// The method text after '#' is split at its first '-'. For "...#rsa-sha256", alg is "rsa"
		// and hash is "sha256". A string with no '#' is used whole, because indexOf returns -1 and
		// +1 gives 0. Text with no '-' makes substring(0, -1) throw
		// StringIndexOutOfBoundsException.
		String alg = method.substring(0, method.indexOf('-'));
		String hash = method.substring(method.indexOf('-') + 1);

		if (alg.equals("rsa")) {
			RsaSigner rsa = createRsaSigner(hash);
			rsa.setSignerCertificate(cert);
			rsa.setSignature(d_bytes);
			rsa.setInput(token);
			if (!rsa.verify()) throw new ComponentException("Failed to verify signature using SignerCert.");
		}
		else throw new ComponentException("Not supported for:" + signMethod);
	}

	/**
	 * Parses signMethod the same way as verifySignature and accepts only "rsa". The characters of
	 * b64EncodedValue are signed as they are, not Base64-decoded, with cert as the key. The
	 * signature bytes come back Base64-encoded and passed through normalizeBase64.
	 */
	public static String signData(String b64EncodedValue, PublicKeyHolder cert, String signMethod) {
		// Format: http://www.w3.org/2000/09/xmldsig#rsa-sha1
		String method = signMethod.substring(signMethod.indexOf('#') + 1);
		String alg = method.substring(0, method.indexOf('-'));
		String hash = method.substring(method.indexOf('-') + 1);

		if (alg.equals("rsa")) {
			RsaSigner rsa = createRsaSigner(hash);

			byte[] bytesToSign = StringUtil.toBytes(b64EncodedValue);
			rsa.setKey(cert);
			rsa.setInput(bytesToSign);
			rsa.sign();
			byte[] signedValue = rsa.getSignature();
			byte[] digest = StringUtil.toBase64(signedValue, false);
			return StringUtil.normalizeBase64(digest);
		}
		else {
			throw new ComponentException("Not support signature method:" + signMethod);
		}
	}

	// Hash ids: 0 SHA-1, 1 SHA-224, 2 SHA-256, 3 SHA-384, 4 SHA-512, 7 MD5; no hash name means SHA-1
	private static RsaSigner createRsaSigner(String hash) {
		// Matches by suffix on the lowercased name, so both "sha256" and a whole URI ending in
		// "rsa-sha256" give id 2. The ids follow the table above. An empty name falls back to
		// SHA-1, a null name throws at toLowerCase, and any other unmatched name throws
		// ComponentException.
		RsaSigner rsa = new RsaSigner(null, new Object());
		hash = hash.toLowerCase();
		if (hash.endsWith("sha256")) rsa.setHashAlgorithm(2);
		else if (hash.endsWith("sha384")) rsa.setHashAlgorithm(3);
		else if (hash.endsWith("sha512")) rsa.setHashAlgorithm(4);
		else if (hash.endsWith("sha1")) rsa.setHashAlgorithm(0);
		else if (hash.endsWith("sha224")) rsa.setHashAlgorithm(1);
		else if (hash.endsWith("md5")) rsa.setHashAlgorithm(7);
		else if (StringUtil.isNullOrEmpty(hash)) rsa.setHashAlgorithm(0);
		else throw new ComponentException("Unsupported RSA hash algorithm: " + hash);

		return rsa;
	}

	//-------- Encrypt/Decrypt --------

	public static byte[] encryptBytes(String contents, String algUri, SymmetricKey key) {
		// Initialises with the id that the encryptor itself resolves from algUri, then encrypts
		// the whole string in one call and returns the output bytes.
		XmlEncryptor encryptor = new XmlEncryptor();
		encryptor.init(null, key, encryptor.algorithmId(algUri));
		encryptor.setInput(contents);
		encryptor.encrypt();
		return encryptor.getOutput();
	}

	public static void encryptStream(InputStream istream, OutputStream ostream, String algUri, SymmetricKey key) throws IOException {
		// Same setup as encryptBytes, but the data goes from istream to ostream instead of through
		// memory.
		XmlEncryptor encryptor = new XmlEncryptor();
		encryptor.init(null, key, encryptor.algorithmId(algUri));
		encryptor.encrypt(istream, ostream);
	}

	public static String decryptBytes(byte[] block, String algUri, SymmetricKey key) {
		// Mirrors encryptBytes: the block is decrypted with key under the algorithm resolved from
		// algUri, and the output is returned as a String.
		SignatureAlgorithmResolver decryptor = new SignatureAlgorithmResolver();
		decryptor.init(null, key, decryptor.algorithmId(algUri));
		decryptor.setInput(block);
		decryptor.decrypt();
		return decryptor.getOutput();
	}

	public static void decryptStream(InputStream istream, OutputStream ostream, String algUri, SymmetricKey key) throws IOException {
		// Streaming form of decryptBytes, reading istream and writing ostream.
		SignatureAlgorithmResolver decryptor = new SignatureAlgorithmResolver();
		decryptor.init(null, key, decryptor.algorithmId(algUri));
		decryptor.decrypt(istream, ostream, true);
	}

	public static void generateKey(String algUri, SymmetricKey key) {
        // The key length comes from the algorithm URI, compared ignoring case. For example,
        // AES-256 in CBC or GCM gives 256 bits and 32 bytes, AES-192 and triple DES give 24 bytes,
        // and DES gives 8 bytes. An unknown URI throws before key is touched.
        int size = 0;
		if (algUri.equalsIgnoreCase("http://www.w3.org/2001/04/xmlenc#aes256-cbc") ||
			algUri.equalsIgnoreCase("http://www.w3.org/2009/xmlenc11#aes256-gcm")
		) {
			size = 256;
		} else if (algUri.equalsIgnoreCase("http://www.w3.org/2001/04/xmlenc#aes128-cbc") ||
			algUri.equalsIgnoreCase("http://www.w3.org/2009/xmlenc11#aes128-gcm")
		) {
			size = 128;
		} else if (algUri.equalsIgnoreCase("http://www.w3.org/2001/04/xmlenc#aes192-cbc") ||
			algUri.equalsIgnoreCase("http://www.w3.org/2009/xmlenc11#aes192-gcm")
		) {
			size = 192;
		} else if (algUri.equalsIgnoreCase("http://www.w3.org/2001/04/xmlenc#tripledes-cbc")) {
			size = 192;
		} else if (algUri.equalsIgnoreCase("http://www.w3.org/2001/04/xmlenc#des-cbc")) {
			size = 64;
		} else {
			throw new ComponentException("Not implemented for:" + algUri);
		}

		int keyBytesLength = size/8;

		TextBuffer rand = new TextBuffer();
		// Clears the old key first and then installs exactly size/8 fresh random bytes.
		key.clear();
		rand.setBytes(CryptoUtil.randomBytes(keyBytesLength));
		key.setKeyBytes(rand.getBytes(), rand.length());
	}

	public static void signAndStore(String certHash, String signMethod, PublicKeyHolder cert, String nonce, String c14nMethod, SymmetricKey psha1_or_Tokey) {
		// Despite the name, this decrypts. The text in certHash is decoded by SymmetricKey,
		// RSA-decrypted with cert as the key, and the result is stored in psha1_or_Tokey.
		// createRsaSigner gets the whole signMethod, which works because it matches by suffix.
		SymmetricKey randomSecret = new SymmetricKey();
		RsaSigner rsa = createRsaSigner(signMethod);
		
		// OAEP is enabled only when nonce is non-empty. The nonce is first turned into an MGF hash
		// name by resolveMgfAlgorithm, and c14nMethod serves as the OAEP parameters.
		if(!StringUtil.isNullOrEmpty(nonce)){
			rsa.setUseOaep(true);
			TextBuffer canonicalizeNonce = new TextBuffer();
			new XmlCanonicalizer().resolveMgfAlgorithm(nonce, canonicalizeNonce);
			rsa.setMgfHashAlgorithm(canonicalizeNonce.getText());
			rsa.setOaepParams(c14nMethod);
		}
		// setText must precede decode, and decode must precede getKeyBytes; otherwise the
		// ciphertext would not be ready as input.
		randomSecret.setText(certHash);
		randomSecret.decode();
		rsa.setInput(randomSecret.getKeyBytes());
		rsa.setKey(cert);
		rsa.decrypt();
		psha1_or_Tokey.setKeyBytes(rsa.getOutput());
	}

	public static String signKeyBytes(SymmetricKey psha1_or_Tokey, String c14nMethod, String signMethod, String nonce, PublicKeyHolder cert, String canon_nonce) {
		// Encrypts the key bytes in psha1_or_Tokey for the recipient cert and returns normalized
		// Base64. OAEP is used only when c14nMethod is an RSA-OAEP URI; then nonce is passed
		// straight through as the MGF hash, and canon_nonce becomes the OAEP parameters only when
		// non-empty.
		RsaSigner rsa = createRsaSigner(signMethod);
		rsa.setRecipientCertificate(cert);
		if (DigestAlgorithmResolver.isRsaOaep(c14nMethod)) {
			rsa.setUseOaep(true);
			rsa.setMgfHashAlgorithm(nonce);
			if(!StringUtil.isNullOrEmpty(canon_nonce))
				rsa.setOaepParams(canon_nonce);
		}
		rsa.setInput(psha1_or_Tokey.getKeyBytes());
		rsa.encrypt();
		return StringUtil.normalizeBase64(StringUtil.toBase64(rsa.getOutput(), false));
	}

	// **********************************************
	// Utility Function
	// **********************************************

	//-------- Parsing/Searching XML --------

	public static Vector findElements(XmlElement elem, String localName, String namespace) {
		// Depth-first search in document order with an explicit stack, so no recursion limit
		// applies. The start element itself may match, and the subtree of a matching element is
		// not searched, so a match nested inside another match is never returned. Name and
		// namespace must be equal exactly. With no match the result is an empty Vector.
		Vector rates = new Vector();
		Vector node_list = new Vector();

		// Add the start element to the node list
		node_list.add(elem);

		// Process remaining nodes in the list (in prefix order)
		while (node_list.size() > 0) {
			// Get the next child element and advance to the next
			XmlElement hitNode = (XmlElement) node_list.get(node_list.size()-1);
			node_list.removeElementAt(node_list.size()-1);
			
			// Match on local name and namespace
			if ((hitNode.getTagName().equals(localName)) &&
				(hitNode.getNamespace().equals(namespace))) {
				rates.add(hitNode);
			} else {
				// Add all child nodes to the node list
				for (int i=hitNode.getChildCount()-1; i>=0; i--) {
					// Children are pushed last to first, so the first child is popped next. For
					// example, with a root holding A (a match) and then B holding A2 (a match),
					// the result is [A, A2].
					node_list.add(hitNode.getChild(i));
				}
			}
		}
		
		return rates;
	}

	public static XmlElement findFirstElement(XmlElement elem, String localName, String namespace) {
		// Returns the first match in document order, or null when there is none.
		Vector tmpVec = findElements(elem, localName, namespace);
		if (tmpVec.size() == 0) return null;
		return (XmlElement) tmpVec.get(0);
	}

	public static String findElementText(XmlElement elem, String localName, String namespace) {
		// Text is returned only when exactly one element matches; zero or several matches both
		// give "".
		String rate = "";

		Vector tmpVec = findElements(elem, localName, namespace);
		if (tmpVec.size() == 1) {
			XmlElement tmpElement = (XmlElement) tmpVec.get(0);
			rate = tmpElement.getText();
		}
		
		return rate;
	}

	public static String getAttributeValue(XmlElement elem, String attributeName) {
		// Returns the value of the first attribute for which hasName accepts attributeName. A
		// missing attribute gives "", so it looks the same as an empty value.
		Vector attrVec = elem.attributes;
		for (int i=0; i<attrVec.size(); i++) {
			XmlAttribute attr = (XmlAttribute) attrVec.get(i);
			if (attr.hasName(attributeName)) {
				return attr.getValue();
			}
		}
		
		return "";
	}

	public static String getChildAttributeValue(XmlElement elem, String localName, String namespace, String attributeName) {
		// Like findElementText, this needs exactly one matching element; otherwise it returns "".
		Vector tmpVec = findElements(elem, localName, namespace);
		if (tmpVec.size() == 1) {
			XmlElement child = (XmlElement) tmpVec.get(0);
			return getAttributeValue(child, attributeName);
		}
		
		return "";
	}

	public static String findAttributeValue(XmlElement elem, String attributeName, String namespace) {
		// The first attribute whose namespace and local name both equal the arguments exactly
		// wins; with no match the result is "".
		Vector attrVec = elem.attributes;
		for (int i=0; i<attrVec.size(); i++) {
			XmlAttribute attr = (XmlAttribute) attrVec.get(i);
			if (attr.getNamespace().equals(namespace)) {
				if (attr.getName().equals(attributeName)) {
					return attr.getValue();
				}
			}
		}
		
		return "";
	}

	//-------- Basic XML Parsing/String Operation --------

	public static String selectXmlText(String xml, String xpathExpression, boolean childrenOnly) {
		// Returns the inner or outer XML of the node that xpathExpression selects. Any exception
		// in parsing or selecting leaves xml as it was passed in, and that is what gets returned.
		try {
			XmlDocument xmlDoc = new XmlDocument(null, new Object());
			xmlDoc.setPreserveWhitespace(true);
			xmlDoc.parse(xml);

			xmlDoc.select(xpathExpression);

			if (childrenOnly) {
				xml = xmlDoc.getInnerXml();
			} else {
				xml = xmlDoc.getXml();
			}

		} catch (Exception e) {
			// Does nothing
		}
		
		return xml;
	}

	public static String insertAttribute(
		String xml, String xpathExpr, String attrName, String attrUri, String attrPrefix, String attrValue
	) {
		// Builds the attribute text, then inserts it just before the '>' that closes the selected
		// element's start tag. attrName and attrValue go in unescaped.
		XmlDocument xmlDoc = new XmlDocument(null, new Object());
		xmlDoc.setPreserveWhitespace(true);
		xmlDoc.parse(xml);

		xmlDoc.select(xpathExpr);

		// Find prefix for attrUri
		boolean foundAttrUri = false;
		// A namespace the document reports with the same URI supplies the prefix, replacing
		// attrPrefix, so no second declaration is added.
		for (int i=0; i<xmlDoc.getNamespaces().size(); i++) {
			if (xmlDoc.getNamespaces().get(i).hasUri(attrUri)) {
				attrPrefix = xmlDoc.getNamespaces().get(i).getPrefix();
				foundAttrUri = true;
				break;
			}
		}

		// Construct xml fragment
		String ns = "";
		// For example, prefix "wsu" with a URI the document lacks gives 'xmlns:wsu="uri"
		// wsu:Id="v"'. With no prefix, only 'Id="v"' is produced.
		if (!foundAttrUri && !StringUtil.isNullOrEmpty(attrPrefix)) ns = "xmlns:" + attrPrefix + "=\"" + attrUri + "\" ";
		if (!StringUtil.isNullOrEmpty(attrPrefix)) ns += attrPrefix + ":";
		attrName = ns + attrName + "=\"" + attrValue + "\"";

		// Find last ">" of desired xpath
		XmlElement elem = xmlDoc.selectElement(xpathExpr);
		int start = elem.contentStart;
		// contentStart is the first position after the start tag, so the position one before it is
		// that tag's '>'. For "<a>t</a>", contentStart is 3 and lastPos is 2, giving "<a" + '
		// Id="v"' + ">" + "t</a>".
		int lastPos = start - 1;

		// Insert attribute before ">"
		String xml_a = xml.substring(0, lastPos);
		String xml_b = xml.substring(lastPos + 1);
		xml = xml_a + " " + attrName + ">" + xml_b;

		return xml;
	}

	public static String buildReference(String refId, String c14nMehodAlg, String inclusivePrefixList, String digestAlg, String dataValue) {
		// Produces one ds:Reference with a single Transform. The InclusiveNamespaces child is
		// added only for a non-empty prefix list. dataValue is written as the digest text
		// unchanged. The ds prefix is not declared here, because buildSignature declares it on the
		// enclosing element.
		StringBuffer signRef = new StringBuffer();

		signRef.append(fillTemplate("<ds:Reference URI=\"{0}\">", refId));
		signRef.append(fillTemplate("<ds:Transforms><ds:Transform Algorithm=\"{0}\">", c14nMehodAlg));
		if (inclusivePrefixList != null && inclusivePrefixList.length() > 0) {
			signRef.append(fillTemplate("<ec:InclusiveNamespaces xmlns:ec=\"{1}\" PrefixList=\"{0}\"/>", inclusivePrefixList, "http://www.w3.org/2001/10/xml-exc-c14n#"));
		}
        signRef.append("</ds:Transform></ds:Transforms>");

		signRef.append(fillTemplate("<ds:DigestMethod Algorithm=\"{0}\"/>", digestAlg));
		signRef.append(fillTemplate("<ds:DigestValue>{0}</ds:DigestValue>", dataValue));
		signRef.append("</ds:Reference>");

		return signRef.toString();
	}

	public static String buildSignature(String signId, String c14nAlg, String c14nInclusivePrefixList, String sigAlg, Vector signRefs, String sigValue, String keyInfo) {
		// SignedInfo holds the canonicalization method, the signature method and every reference
		// in list order. signRefs must hold Strings, such as buildReference output, or the cast
		// throws. keyInfo is appended raw after SignatureValue.
		StringBuffer sigElem = new StringBuffer();

		sigElem.append(fillTemplate("<ds:Signature xmlns:ds=\"{1}\" Id=\"{0}\">", signId, "http://www.w3.org/2000/09/xmldsig#"));
		sigElem.append(fillTemplate("<ds:SignedInfo><ds:CanonicalizationMethod Algorithm=\"{0}\">", c14nAlg));

		if (c14nInclusivePrefixList != null && c14nInclusivePrefixList.length() > 0) {
			sigElem.append(fillTemplate("<ec:InclusiveNamespaces xmlns:ec=\"{1}\" PrefixList=\"{0}\"/>", c14nInclusivePrefixList, "http://www.w3.org/2001/10/xml-exc-c14n#"));
		}

		sigElem.append("</ds:CanonicalizationMethod>");
		sigElem.append(fillTemplate("<ds:SignatureMethod Algorithm=\"{0}\"/>", sigAlg));

		for (int i=0; i<signRefs.size(); i++)
			sigElem.append((String) signRefs.get(i));

		sigElem.append("</ds:SignedInfo>");
		sigElem.append(fillTemplate("<ds:SignatureValue>{0}</ds:SignatureValue>", sigValue));
		sigElem.append(keyInfo);
		sigElem.append("</ds:Signature>");

		return sigElem.toString();
	}

	private static String buildKeyInfoSki(String keyInfoId, String secRefId, String dsPrefix, String wssPrefix, String ski) {
			// dsPrefix fills {3}, the prefix of the token reference elements, while wssPrefix
			// fills {4}, the prefix of their Id attribute. The subject key identifier goes in as
			// Base64 at {2}.
			final String keyInfoTmplSki =
			"<ds:KeyInfo Id=\"{0}\">"
			+ "<{3}:SecurityTokenReference {4}:Id=\"{1}\">"
			+ "<{3}:KeyIdentifier EncodingType=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary\" "
			+ "ValueType=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509SubjectKeyIdentifier\""
			+ ">{2}</{3}:KeyIdentifier>"
			+ "</{3}:SecurityTokenReference>"
			+ "</ds:KeyInfo>";
		return fillTemplate(keyInfoTmplSki, keyInfoId, secRefId, ski, dsPrefix, wssPrefix);
	}

	public static String buildEncryptedData(String encDataId, String encAlg, String secRefId, String cipherValue, String dsPrefix) {
		// The Type is the xmlenc Content URI, and the KeyInfo points at secRefId through a token
		// reference whose prefix, dsPrefix, is declared inline with the WS-Security namespace.
		// cipherValue is inserted as given.
		final String ENC_NS2 = "http://www.w3.org/2001/04/xmlenc#";
		final String DS_NS = "http://www.w3.org/2000/09/xmldsig#";
		final String WSSE_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";

		StringBuffer ed_el = new StringBuffer();

		ed_el.append(
			fillTemplate(
				"<xenc:EncryptedData xmlns:xenc=\"http://www.w3.org/2001/04/xmlenc#\" Id=\"{0}\" Type=\"{2}\">"
				+ "<xenc:EncryptionMethod Algorithm=\"{1}\"/>",
				encDataId, encAlg, ENC_NS2+"Content"
			)
		);
		ed_el.append(
			fillTemplate(
				"<ds:KeyInfo xmlns:ds=\"{3}\">"
				+ "<{1}:SecurityTokenReference xmlns:{1}=\"{2}\">"
				+ "<{1}:Reference URI=\"{0}\"/>"
				+ "</{1}:SecurityTokenReference>"
				+ "</ds:KeyInfo>",
				secRefId, dsPrefix, WSSE_NS, DS_NS
			)
		);
		ed_el.append(
			fillTemplate(
				"<xenc:CipherData><xenc:CipherValue>{0}</xenc:CipherValue></xenc:CipherData>"
				+ "</xenc:EncryptedData>",
				cipherValue
			)
		);

		return ed_el.toString();
	}

	public static String buildEncryptedAttachmentData(
		String encDataId, String encAlg, String secRefId, String attId, String attUri, String attTransUri, String dsPrefix
	) {
		final String ENC_NS2 = "http://www.w3.org/2001/04/xmlenc#";
		final String WSSE_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
		final String DS_NS = "http://www.w3.org/2000/09/xmldsig#";
		final String SwA_NS = "http://docs.oasis-open.org/wss/oasis-wss-SwAProfile-1.1#";

		StringBuffer ed_att = new StringBuffer();

		ed_att.append(
			fillTemplate(
				"<xenc:EncryptedData xmlns:xenc=\"{2}\" Id=\"{0}\" "
				+ "MimeType=\"{1}\" Type=\"{3}\">",
				encDataId, attId, ENC_NS2, SwA_NS + "Attachment-Content-Only"
			)
		);
		ed_att.append(
			fillTemplate(
				"<xenc:EncryptionMethod Algorithm=\"{0}\"/>", encAlg
			)
		);
		ed_att.append(
			fillTemplate(
				"<ds:KeyInfo xmlns:ds=\"{3}\">"
				+ "<{1}:SecurityTokenReference xmlns:{1}=\"{2}\">"
				+ "<{1}:Reference URI=\"{0}\"/>"
				+ "</{1}:SecurityTokenReference>"
				+ "</ds:KeyInfo>",
				secRefId, dsPrefix, WSSE_NS, DS_NS
			)
		);
		ed_att.append(
			fillTemplate(
				"  <xenc:CipherData><xenc:CipherReference URI=\"{0}\">"
				+ "<xenc:Transforms>"
				+ "<ds:Transform xmlns:ds=\"{2}\" Algorithm=\"{1}\"/>"
				+ "</xenc:Transforms>"
				+ "</xenc:CipherReference></xenc:CipherData>"
				+ "</xenc:EncryptedData>",
				attUri, attTransUri, DS_NS
			)
		);

		return ed_att.toString();
	}

	private static String buildKeyInfoIssuerSerial(String keyInfoId, String secRefTokenId, String dsPrefix, String wssPrefix, String certIssuer, String certSerial) {
			// The KeyInfo start tag is filled on its own because the second template uses {0} for
			// dsPrefix rather than the KeyInfo id. The issuer name and serial are inserted
			// unescaped.
			final String keyInfoTmplIssuerSerial =
			"<{0}:SecurityTokenReference {4}:Id=\"{1}\">"
			+ "<ds:X509Data>"
			+ "<ds:X509IssuerSerial><ds:X509IssuerName>{2}</ds:X509IssuerName>"
			+ "<ds:X509SerialNumber>{3}</ds:X509SerialNumber></ds:X509IssuerSerial>"
			+ "</ds:X509Data>"
			+ "</{0}:SecurityTokenReference>"
			+ "</ds:KeyInfo>";
		return fillTemplate("<ds:KeyInfo Id=\"{0}\">", keyInfoId)
			+ fillTemplate(keyInfoTmplIssuerSerial, dsPrefix, secRefTokenId, certIssuer, certSerial, wssPrefix);
	}

	private static String buildKeyInfoReference(String keyInfoId, String secRefId, String dsPrefix, String wssPrefix, String refId, String refValueType) {
			// refValueType is joined into the template before any filling, so any "{n}" text
			// inside it is also replaced. The URI attribute gets refId.
			final String keyInfoTmpl =
			"<ds:KeyInfo Id=\"{0}\">"
			+ "<{3}:SecurityTokenReference {4}:Id=\"{1}\">"
			+ "<{3}:Reference URI=\"{2}\" ValueType=\""
			+ refValueType + "\" />"
			+ "</{3}:SecurityTokenReference>"
			+ "</ds:KeyInfo>";
		
		return fillTemplate(keyInfoTmpl, keyInfoId, secRefId, refId, dsPrefix, wssPrefix);
	}

	// Key types: 0 issuer/serial, 1 X509v3 reference, 3 PKI path reference, 2 subject key identifier
	public static String buildKeyInfo(int keyTypePolicy, String keyInfoId, String secRefId, String dsPrefix, String wssPrefix, PublicKeyHolder cert, String certValueType, boolean encryption) {
		// Chooses the reference form from the policy code in the table above. Code 0 writes issuer
		// and serial, with the certificate's hex serial turned into decimal. Codes 1 and 3 write a
		// reference with certValueType as its URI. Code 2 writes the subject key identifier and
		// throws when the certificate has none. Any other code throws.
		if (keyTypePolicy == 0)
			return buildKeyInfoIssuerSerial(keyInfoId, secRefId, dsPrefix, wssPrefix,
				encryption ? cert.getIssuer() : cert.getIssuer(),
				HexUtil.hexToDecimal(cert.getSerialNumber()));
		else if (keyTypePolicy == 1 ||
			keyTypePolicy == 3 ||
			keyTypePolicy == 2) {
			if (keyTypePolicy == 1)
				return buildKeyInfoReference(keyInfoId, secRefId, dsPrefix, wssPrefix,
					certValueType, "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509v3");
			else if (keyTypePolicy == 3)
				return buildKeyInfoReference(keyInfoId, secRefId, dsPrefix, wssPrefix,
					certValueType, "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509PKIPathv1");
			else {
				byte[] ski = cert.getSubjectKeyIdentifier();
				if (ski == null || ski.length == 0)
					throw new ComponentException("The certificate doesn't contain SUBJECT_KEY_IDENTIFIER extension.");
				
				return buildKeyInfoSki(keyInfoId, secRefId, dsPrefix, wssPrefix, StringUtil.base64Encode(ski));
			}
		}
		else
			throw new ComponentException("Not support key format:" + keyTypePolicy);
	}

    public static String buildBinarySecurityToken(String wsuId, String wssePrefix, String wssuPrefix, String encodeType, String valueType, String bstValue) {
		// bstValue is joined into the template before filling, as in buildKeyInfoReference.
		// wssuPrefix is bound inline to the utility namespace and also prefixes the Id, which gets
		// wsuId.
		final String tmpl = "<{0}:BinarySecurityToken " +
			"xmlns:{1}=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\" " +
			"EncodingType=\"{2}\" ValueType=\"{3}\" " +
			"{1}:Id=\"{4}\">" +
			bstValue +
			"</{0}:BinarySecurityToken>";
		return fillTemplate(tmpl, wssePrefix, wssuPrefix, encodeType, valueType, wsuId);
	}

	public static String buildTimestamp(int timestampLifetime, String tmstpPrefix, String tmstpId) {
		// Created is the current time and Expires is the current time plus timestampLifetime
		// seconds, read in two separate calls. A lifetime of 300 gives an Expires about five
		// minutes after Created. One prefix serves both the elements and the Id attribute.
		final String tmstpTmpl = "<{0}:Timestamp {0}:Id=\"{1}\">"
			+ "<{0}:Created>{2}</{0}:Created>"
			+ "<{0}:Expires>{3}</{0}:Expires>"
			+ "</{0}:Timestamp>";
		return fillTemplate(tmstpTmpl, tmstpPrefix, tmstpId, currentTimestamp(), formatTimestamp(timestampLifetime));
	}

	public static String buildEncryptedKey(
		String encKeyId
		, String keyWrapAlg, String dsDigestAlg, String mgfAlg, String encryptedKey
		, Vector refs, String tRHs, String keyInfo
	) {
		final String ENC_NS11 = "http://www.w3.org/2009/xmlenc11#";
		final String DS_HMAC_NS = "http://www.w3.org/2000/09/xmldsig#";
		final String ENC_NS = "http://www.w3.org/2001/04/xmlenc#";

		// Choose valid algorithms
		if (StringCompare.equalsIgnoreCase(keyWrapAlg, ENC_NS+"rsa-oaep-mgf1p")) {
			// The mgf1p wrap is upgraded to the xmlenc11 rsa-oaep URI when the digest is SHA-384
			// or SHA-512, or when the MGF is anything but SHA1. For example, mgfAlg "SHA256"
			// switches it.
			if (StringCompare.equalsIgnoreCase(dsDigestAlg, "http://www.w3.org/2001/04/xmldsig-more#sha384") || StringCompare.equalsIgnoreCase(dsDigestAlg, ENC_NS+"sha512"))
				keyWrapAlg = ENC_NS11+"rsa-oaep";
			if (!StringCompare.equalsIgnoreCase(mgfAlg, "SHA1"))
				keyWrapAlg = ENC_NS11+"rsa-oaep";
		}

		final String mgfTmpl = "<xenc11:MGF xmlns:xenc11=\"http://www.w3.org/2009/xmlenc11#\" Algorithm=\"{0}\"/>";
		String xmlMGF = "";
		TextBuffer textValue = new TextBuffer();
		DigestAlgorithmResolver.resolveMgfUri(mgfAlg, textValue);
		// An MGF element is written only when the MGF resolves to a URI other than mgf1sha1 and
		// the final wrap algorithm is RSA-OAEP, so the SHA-1 default is left implicit.
		if (textValue.length() > 0 && !StringCompare.equalsIgnoreCase(textValue.getText(), ENC_NS11+"mgf1sha1"))
			if (DigestAlgorithmResolver.isRsaOaep(keyWrapAlg))
				xmlMGF = fillTemplate(mgfTmpl, textValue.getText());

		String xmlOAEP ="";
		if(!StringUtil.isNullOrEmpty(tRHs)) {
			final String oaepTmpl = "<xenc:OAEPparams>{0}</xenc:OAEPparams>";
			TextBuffer binVal = new TextBuffer();
			TextBuffer b64Val = new TextBuffer();
			// tRHs is decoded to bytes and Base64-encoded again to produce the OAEPparams content;
			// when tRHs is empty the element is omitted.
			KeyIdentifierEncoder.decode(tRHs, binVal);
			b64Val.encode(binVal.getBytes(), binVal.length());
			xmlOAEP = fillTemplate(oaepTmpl, b64Val.getText());
		}

		// xmlMGF and xmlOAEP are joined in before filling, so placeholder text inside them would
		// also be replaced.
		final String encKeyTmpl = "<xenc:EncryptionMethod Algorithm=\"{0}\">" +
			"<ds:DigestMethod xmlns:ds=\"{2}\" Algorithm=\"{1}\"/>" +
			xmlMGF + xmlOAEP +
			"</xenc:EncryptionMethod>";

		StringBuffer encdKey = new StringBuffer();

		encdKey.append(fillTemplate("<xenc:EncryptedKey xmlns:xenc=\"{1}\" Id=\"{0}\">", encKeyId, ENC_NS));
		encdKey.append(
			fillTemplate(encKeyTmpl,
				keyWrapAlg,
				dsDigestAlg,
				DS_HMAC_NS
			)
		);
		encdKey.append(keyInfo);
		encdKey.append(fillTemplate("<xenc:CipherData><xenc:CipherValue>{0}</xenc:CipherValue></xenc:CipherData>", encryptedKey));

		// The ReferenceList appears only when there is at least one reference, and each entry must
		// be a String URI.
		if (refs.size() > 0) {
			encdKey.append("<xenc:ReferenceList>");

			for (int i=0; i<refs.size(); i++)
				encdKey.append(fillTemplate("<xenc:DataReference URI=\"{0}\"/>", (String) refs.get(i)));

			encdKey.append("</xenc:ReferenceList>");
		}

		encdKey.append("</xenc:EncryptedKey>");

		return encdKey.toString();
	}

	public static String generateId() {
		// The leading underscore makes the id start with a character an XML Id may begin with,
		// whatever newId returns.
		return "_" + StringUtil.newId();
	}

	public static String currentTimestamp() {
		// Current time with no offset, in the same format as formatTimestamp.
		return formatTimestamp(0);
	}

	public static String formatTimestamp(int timestampLifetime) {
		// Millisecond precision; the trailing Z is a literal in the pattern, not derived from a
		// time zone.
		return RateLimiter.now().plusSeconds(timestampLifetime).format("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	}

	public static String fillTemplate(String tmpl, String arg1) {
		// String.replace substitutes every occurrence, and a null argument throws
		// NullPointerException. Values are not XML-escaped.
		tmpl = tmpl.replace("{0}", arg1);
		return tmpl;
	}

	public static String fillTemplate(String tmpl, String arg1, String arg2) {
		// Replacement runs {0}, then {1}, and so on, so an argument containing later placeholder
		// text is filled too. For example, ("{0}/{1}", "{1}", "v") gives "v/v". The same order
		// holds in every overload below.
		tmpl = tmpl.replace("{0}", arg1);
		tmpl = tmpl.replace("{1}", arg2);
		return tmpl;
	}

	public static String fillTemplate(String tmpl, String arg1, String arg2, String arg3) {
		tmpl = tmpl.replace("{0}", arg1);
		tmpl = tmpl.replace("{1}", arg2);
		tmpl = tmpl.replace("{2}", arg3);
		return tmpl;
	}

	public static String fillTemplate(String tmpl, String arg1, String arg2, String arg3, String arg4) {
		tmpl = tmpl.replace("{0}", arg1);
		tmpl = tmpl.replace("{1}", arg2);
		tmpl = tmpl.replace("{2}", arg3);
		tmpl = tmpl.replace("{3}", arg4);
		return tmpl;
	}

	public static String fillTemplate(String tmpl, String arg1, String arg2, String arg3, String arg4, String arg5) {
		tmpl = tmpl.replace("{0}", arg1);
		tmpl = tmpl.replace("{1}", arg2);
		tmpl = tmpl.replace("{2}", arg3);
		tmpl = tmpl.replace("{3}", arg4);
		tmpl = tmpl.replace("{4}", arg5);
		return tmpl;
	}

	public static String fillTemplate(String tmpl, String arg1, String arg2, String arg3, String arg4, String arg5, String arg6) {
		tmpl = tmpl.replace("{0}", arg1);
		tmpl = tmpl.replace("{1}", arg2);
		tmpl = tmpl.replace("{2}", arg3);
		tmpl = tmpl.replace("{3}", arg4);
		tmpl = tmpl.replace("{4}", arg5);
		tmpl = tmpl.replace("{5}", arg6);
		return tmpl;
	}

	public static void copyStream(InputStream istream, ByteBuffer buf) throws ComponentException {
	// Copies until read returns 0 or -1, in chunks of bufferSize bytes. The stream is not closed
	// here, and an IOException is rethrown as ComponentException.
	int bytesRead = 0;
	byte[] data = new byte[bufferSize];

	try {
		while ((bytesRead = istream.read(data)) > 0) {
			buf.write(data, 0, bytesRead);
		}
	} catch (IOException ioe) {
		throw new ComponentException(1224, "An I/O exception has occurred: " + ComponentException.describe(ioe));
	       	}
	}

	public static boolean resolveReferences(MimePart mimePart, byte[] xml, XmlResolver xpathSelector) {
		// The selector loads the bytes as a string. The references found in that string are each
		// resolved by URI through the same selector, collected into a node set, and attached to
		// mimePart. Every path that completes returns true.
		String xmlString = xpathSelector.load(xml);

		Vector referenceVector = new Vector();

		HeaderParser.parseReferences(referenceVector, xmlString);

	XmlReference eachRef = null;

        for(int i = 0; i < referenceVector.size(); i++) {
           eachRef = (XmlReference)referenceVector.elementAt(i);

           eachRef.setTarget(xpathSelector.resolve(eachRef.getUri()));
	}

	XmlNodeSet referenceInputSet = new XmlNodeSet();

	referenceInputSet.addTargets(referenceVector, true, false);

	mimePart.setReferences(referenceInputSet);

	return true;
        }

	// ---- WS-Security ----

	/**
	 * Starts a part read from a MIME message with data, the first of its header lines; the rest
	 * of its header block, up to delimiter, and its content follow through MimePart.write.
	 * @return false when there is no data.
	 */
	public static boolean readPartHeaders(MimePart part, byte[] data, byte[] delimiter) {
		if (data.length == 0) {
			return false;
		}
		// The delimiter is set before the first write, so write already knows where the header
		// block ends; empty data returns false earlier without touching the part.
		part.setHeaderDelimiter(delimiter);
		part.write(data, 0, data.length);
		return true;
	}
}
