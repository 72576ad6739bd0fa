/*
 * Builds outgoing SOAP messages with WS-Security headers and reads incoming ones, either as a bare
 * XML envelope or as a multipart/related MIME package with attachments. Each public encode or
 * decode call goes through runOperation, which blocks re-entry and then takes one of two paths.
 * The encode path runs writeMultipartBody and writeSoapEnvelope; the decode path runs
 * readSoapStream, parseEnvelope and processSecurityHeaders. The steps share state in fields:
 * soapBuffer holds the current envelope text, xmlDocument its parsed tree, and securityPath and
 * usernameTokenPath locate the headers that parseEnvelope found. MIME parts are pulled from
 * partReader on demand by readPartById, and reset clears per-message state between messages.
 */
package CyvoVel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Unqualified constants such as EMPTY_BYTES, CRLF, LINE_DELIMITER and HEADER_DELIMITER, and the
 * handleConfig and fireError hooks, are inherited, since nothing here declares or imports them.
 */
public class WsseComponent extends ProtocolConstants{

	/**
	 * Thresholds used by the log helpers: logDebug needs 2 or more, logInfo 1 or more, logError 0
	 * or more. Level 2 also dumps symmetric keys and the decrypted envelope; reset puts it back to
	 * 1.
	 */
	private int logLevel = 1;

	/**
	 * Holds the incoming MIME header text from parseContentType or the first line read from the
	 * stream. Later it holds the header bytes of the next part, which readPartFromBoundary parses.
	 */
	private byte[] bodyBytes = EMPTY_BYTES;
	/**
	 * Current envelope text; it is rewritten after every decryption and when the signature value
	 * is spliced in, so parsed offsets are only valid against the latest content.
	 */
	private ByteBuffer soapBuffer = new ByteBuffer();
	private String encoding = "UTF-8";
	private MimePart bodyPart = null;
	/**
	 * MimePart entries other than the SOAP body part; on decode, readPartById fills the list
	 * lazily as the stream is read.
	 */
	private Vector attachments = new Vector();
	private InputStream inputStream = null;
	/**
	 * Shared sequential reader over the incoming stream; every part read moves it forward, so
	 * parts must be consumed in stream order.
	 */
	private BoundedInputStream partReader = null;
	private OutputStream outputStream = null;
	/**
	 * startHeader keeps the Content-Type header text, startCid the start part's Content-ID without
	 * angle brackets, and boundary the MIME boundary without the leading dashes.
	 */
	private TextBuffer startHeader = new TextBuffer();
	private TextBuffer startCid = new TextBuffer();
	private TextBuffer boundary = new TextBuffer();
    /**
     * Markup of the non-Security header element and its Id; on encode it is written into the
     * Header and referenced by the signature.
     */
    private ByteBuffer signedHeaderContent = new ByteBuffer();
    private TextBuffer signedElementId = new TextBuffer();
	private boolean encryptHeaderPayload = false;
	private boolean signHeaderPayload = true;
	private boolean transformHeaderPayload = false;
    private ByteBuffer signedBodyContent = new ByteBuffer();
    /**
     * When non-empty, the body signature reference points at this id instead of the Body element's
     * own wsu:Id.
     */
    private String signingSoapBodyChildId = "";
	private boolean encryptBodyPayload = true;
	private boolean transformBodyPayload = false;

	/**
	 * XPath of the Security element chosen by parseEnvelope; an empty value makes
	 * processSecurityHeaders stop after the UsernameToken check.
	 */
	private TextBuffer securityPath = new TextBuffer();
	private TextBuffer usernameTokenPath = new TextBuffer();
	/**
	 * Parallel lists indexed alike: EncryptedKey Id, its XPath, and its decrypted SymmetricKey. A
	 * key entry stays null until decryptEncryptedData first needs it.
	 */
	private Vector encryptedKeyIds = new Vector();
	private Vector encryptedKeyPaths = new Vector();
	private Vector decryptedKeys = new Vector();
	/**
	 * Parallel lists filled by the DebugSymmetricKey setting; they are used only when no
	 * decryption certificate is set and logLevel is 2 or more.
	 */
	private Vector debugKeyIds = new Vector();
	private Vector debugKeyValues = new Vector();
	/**
	 * Parallel lists of BinarySecurityToken ids, ValueType URIs and base64 values. Decode fills
	 * them from the message; encode fills them through addBinaryToken.
	 */
	private Vector binaryTokenIds = new Vector();
	private Vector binaryTokenValueTypes = new Vector();
	private Vector binaryTokenEncodings = new Vector();
	private XmlDocument xmlDocument = null;
	private XmlWriter soapWriter = null;
	/**
	 * Actor or role value of a Security header found during parsing. Once set, later re-parses go
	 * straight to that header by attribute.
	 */
	private TextBuffer securityIdRef = new TextBuffer();

	/**
	 * 1 selects the SOAP 1.1 envelope namespace and the actor attribute; 2 selects SOAP 1.2 and
	 * role. parseEnvelope overwrites it from the incoming envelope.
	 */
	private int soapVersion = 2;
	private String soapPrefix = "soapenv";
	private String wssePrefix = "wsse";
	private String wsuPrefix = "wsu";
	private String encryptionAlgorithm = "http://www.w3.org/2001/04/xmlenc#tripledes-cbc";
	private String keyEncryptionAlgorithm = "http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p";
	private String digestAlgorithm = "SHA256";
	private String oaepDigestAlgorithm = "SHA1";
	private String inclusiveNamespacePrefixes = "";

	private String referenceDigestAlgorithm = "http://www.w3.org/2001/04/xmlenc#sha256";
	private String signatureMethod = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
	private TextBuffer transferEncoding = new TextBuffer();
	private boolean decrypted = false;
	private boolean signed = false;
	private String username = "";
	private String password = "";
	private String securityActor = "";
	private boolean usePassword = false;
	/**
	 * 0 writes a PasswordDigest token; any other value writes the password as PasswordText.
	 */
	private int passwordType = 0;
	private boolean useNonce = true;
	private TextBuffer headerXml = new TextBuffer();
	private String extraInclusivePrefixes = "";
	/**
	 * Format 1 emits an X509v3 BinarySecurityToken and format 3 a PKIPath one. Other values are
	 * only passed to WsseUtil.buildKeyInfo, with no token added.
	 */
	private int signingTokenFormat = 0;
	private int encryptionTokenFormat = 0;
	private boolean inclusiveNamespacesEnabled = true;
	private boolean useKeyIdentifier = false;
	private Vector extraSigningElements = new Vector();
	private int bufferSize = 4;
	private Vector signerCaCerts = new Vector();
	private boolean verifySignerChain = false;
	/**
	 * A value above zero adds a Timestamp built by WsseUtil.buildTimestamp with this value.
	 */
	private int timestampTtl = 0;
	private boolean signTimestamp = false;
	private String requiredElementPath = "";
	private boolean excludeBodyId = false;
	private boolean enableSendingSoap = false;
	private boolean skipHeadingEmptyLines = false;

    private boolean useDefaultCertificate = true;

    private PublicKeyHolder verificationCertificate;

    private Vector recipientCertificates = new Vector();
    private PublicKeyHolder decryptionCertificate;
    private PublicKeyHolder signingCertificate;
	private LogWriter logWriter = null;
	private String debugFilter = "all";
	private SecurityCallback securityListener = null;
	/**
	 * 0 means idle; otherwise it holds the code of the running operation, which runOperation uses
	 * to reject nested calls.
	 */
	private int operationState;

	/**
	 * Only a callback object that implements SecurityCallback receives key-info, username and log
	 * events. Both the XML parser and the writer get the same arguments.
	 */
	public WsseComponent(Object _callbackObj, Object _sr) {
		super(_sr);
		if (_callbackObj instanceof SecurityCallback) {
			securityListener = (SecurityCallback) _callbackObj;
		}

		xmlDocument = new XmlDocument(_callbackObj, _sr);
		soapWriter = new XmlWriter(_callbackObj, _sr);
		// Empty newline and indent strings keep the writer from adding whitespace between
		// elements, so soapBuffer holds exactly the markup that is later digested and signed.
		soapWriter.setNewLine("");
		soapWriter.setIndent("");
	}

	/**
	* The EnableSendingSoap configuration property.<br>
	* When false (the default), messages are always written as multipart.<br>
	*/
	public void setEnableSendingSoap(boolean _arg) {
		enableSendingSoap = _arg;
	}

	public void setRequiredElementPath(String _arg) {
		requiredElementPath = _arg;
	}

	public void setVerifySignerChain(boolean _arg) {
		verifySignerChain = _arg;
	}

	/**
	 * Copies the entries into the existing Vector instead of keeping the caller's reference.
	 * Entries are base64 certificates, read by verifySignerCertChain.
	 */
	public void setSignerCaCerts(Vector _arg) {
		signerCaCerts.clear();
		signerCaCerts.addAll(_arg);
	}

	public int getBufferSize() {
		return bufferSize;
	}

	public void setBufferSize(int _arg) {
		bufferSize = _arg;
	}

	/**
		Returns the number of extra security header elements.

		@return the size of the extra element array.
	*/
	public int getExtraSigningElementCount(){
		return this.extraSigningElements.size();
	}

	/**
		Sets the number of extra security header elements.

		@param _arg The size of the extra element array.
	*/
	public void setExtraSigningElementCount(int _arg){
		// Vector.setSize pads with null or truncates. Null entries are skipped when signing and
		// writing, and decoding clears and refills this list.
		this.extraSigningElements.setSize(_arg);
	}

	/**
		Returns the extra security header element at a specific index.

        @param _idx the zero-based index of an entry in the array.<br>

		@return the element XML, or an empty string for an invalid index.
	*/
	public String getExtraSigningElement(int _idx){
		// An index inside the padded range returns the stored null rather than an empty string.
		if(_idx >= 0 && _idx < this.extraSigningElements.size()){
			return (String)this.extraSigningElements.get(_idx);
		}
		return "";
	}

	/**
		Sets the extra security header element at a specific index.

		@param _idx the zero-based index of an entry in the array.<br>

		@param _arg the element XML.<br>

	*/
	public void setExtraSigningElement(int _idx, String _arg){
		if(_idx >= 0 && _idx < this.extraSigningElements.size()){
			this.extraSigningElements.setElementAt(_arg, _idx);
		}
	}

	public boolean isUseKeyIdentifier() {
		return useKeyIdentifier;
	}

	public void setUseKeyIdentifier(boolean _arg) {
		useKeyIdentifier = _arg;
	}

	public void setInclusiveNamespacesEnabled(boolean _arg) {
		inclusiveNamespacesEnabled = _arg;
	}

	public int getSigningTokenFormat() {
		return signingTokenFormat;
	}

	public void setSigningTokenFormat(int _arg) {
		signingTokenFormat = _arg;
	}

	public int getEncryptionTokenFormat() {
		return encryptionTokenFormat;
	}

	public void setEncryptionTokenFormat(int _arg) {
		encryptionTokenFormat = _arg;
	}

	public PublicKeyHolder getDecryptionCertificate() {
		return decryptionCertificate;
	}

	public void setDecryptionCertificate(PublicKeyHolder _arg) {
		decryptionCertificate = _arg;
	}

	public PublicKeyHolder getVerificationCertificate() {
		return verificationCertificate;
	}

	public void setVerificationCertificate(PublicKeyHolder _arg) {
		verificationCertificate = _arg;
	}

	public Vector getRecipientCertificates() {
		return recipientCertificates;
	}

	public void setRecipientCertificates(Vector _arg) {
		recipientCertificates = _arg;
	}

	/**
		The algorithm URI used for encrypting the message.<br>
		The default value is the triple DES URI.<br>
	*/
	public String getEncryptionAlgorithm() {
		return encryptionAlgorithm;
	}

	/**
		Sets the algorithm used for encrypting the message.<br>
		Accepts an "http://" URI, or one of the names AESCBC128 (AES), AESCBC192, AESCBC256,
		3DES, DES, AESGCM128 (AES128GCM), AESGCM192 (AES192GCM), AESGCM256 (AES256GCM)
		or the matching AES OIDs.<br>
		Any other value selects triple DES.<br>
	*/
	public void setEncryptionAlgorithm(String _arg) {
		if(_arg.startsWith("http://")){
			this.encryptionAlgorithm = _arg;
		}
		else{
			String alg = StringUtil.normalize(_arg.toUpperCase());
			String algorithmUri;
			if(alg.equals("AESCBC128") || alg.equals("AES")  || alg.equals("2.16.840.1.101.3.4.1.2")){
				algorithmUri = "http://www.w3.org/2001/04/xmlenc#aes128-cbc";
			}
			else if(alg.equals("AESCBC192") || alg.equals("2.16.840.1.101.3.4.1.22")){
				algorithmUri = "http://www.w3.org/2001/04/xmlenc#aes192-cbc";
			}
			else if(alg.equals("AESCBC256") || alg.equals("2.16.840.1.101.3.4.1.42")){
				algorithmUri = "http://www.w3.org/2001/04/xmlenc#aes256-cbc";
			}
			else if(alg.equals("3DES")){
				algorithmUri = "http://www.w3.org/2001/04/xmlenc#tripledes-cbc";
			}
			else if(alg.equals("DES")){
				algorithmUri = "http://www.w3.org/2001/04/xmlenc#des-cbc";
			}
			else if(alg.equals("AESGCM128") || alg.equals("AES128GCM") || alg.equals("2.16.840.1.101.3.4.1.6")){
				algorithmUri = "http://www.w3.org/2009/xmlenc11#aes128-gcm";
			}
			else if(alg.equals("AESGCM192") || alg.equals("AES192GCM") || alg.equals("2.16.840.1.101.3.4.1.26")){
				algorithmUri = "http://www.w3.org/2009/xmlenc11#aes192-gcm";
			}
			else if(alg.equals("AESGCM256") || alg.equals("AES256GCM") || alg.equals("2.16.840.1.101.3.4.1.46")){
				algorithmUri = "http://www.w3.org/2009/xmlenc11#aes256-gcm";
			}
			else{
				algorithmUri = "http://www.w3.org/2001/04/xmlenc#tripledes-cbc";
			}
			this.encryptionAlgorithm = algorithmUri;
		}
	}

	/**
	* The DigestAlgorithm configuration property.<br>
	* The default value is SHA256.<br>
	*/
	public void setDigestAlgorithm(String _arg) {
		this.digestAlgorithm = _arg;
	}

	/**
		The InclusiveNamespacePrefixes configuration property.<br>
		The default value is an empty string.<br>
	*/
	public void setInclusiveNamespacePrefixes(String _arg) {
		this.inclusiveNamespacePrefixes = _arg;
	}

	/**
		The OaepDigestAlgorithm configuration property.<br>
		The default value is SHA1.<br>
	*/
	public void setOaepDigestAlgorithm(String _arg) {
		this.oaepDigestAlgorithm = _arg;
	}

	public Vector getAttachments() {
		return attachments;
	}

	public int getUnsupportedCount(){
		// These count accessors always throw with code 702; the text and name accessors below do
		// nothing.
		throw new ComponentException(702, "Not implemented.");
	}

	public void setUnsupportedCount(int _arg){
		throw new ComponentException(702, "Not implemented.");
	}

	public String getUnusedText(){
		return "";
	}

	public void setUnusedText(String _arg){
	}

	public String getUnusedName(){
		return "";
	}

	public void setUnusedName(String _arg){
	}

	/**
		The HeaderXml configuration property.<br>
		When empty, it is filled with the Content-Type header of the message.<br>
	*/
	public String getHeaderXml() {
		// The Content-Type header is built only while the buffer is empty, so its start Content-ID
		// is fixed for the rest of the message. writeOutgoingMessage calls this before the body
		// part copies startCid.
		if(headerXml.length() == 0){
			writeContentType(headerXml);
		}
		return headerXml.getText();
	}

	/**
		The HeaderXml configuration property.<br>
	*/
	public void appendHeaderXml(String _arg) {
		// Replaces the whole stored text instead of appending. Any non-empty value stops
		// getHeaderXml from calling writeContentType, so no start Content-ID or boundary is
		// generated through it.
		headerXml.setText(_arg);
	}

    public boolean isUseDefaultCertificate() {
        return useDefaultCertificate;
    }

    public void setUseDefaultCertificate(boolean _arg) {
        useDefaultCertificate = _arg;
    }

	/**
		The KeyEncryptionAlgorithm configuration property.<br>
		Specifies the encryption algorithm used for encrypting the
		symmetric key.<br>
		Valid values are the following URIs:<br>
		* http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p (the default value)<br>
		* http://www.w3.org/2009/xmlenc11#rsa-oaep<br>
		* http://www.w3.org/2001/04/xmlenc#rsa-1_5<br>
	*/
	public void setKeyEncryptionAlgorithm(String _arg) {
		// The match ignores case, but the argument is stored as given. Any other value fails with
		// code 1235 and leaves the old algorithm in place.
		if(StringCompare.equalsIgnoreCase(_arg, "http://www.w3.org/2001/04/xmlenc#rsa-1_5") ||
				StringCompare.equalsIgnoreCase(_arg, "http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p") ||
				StringCompare.equalsIgnoreCase(_arg, "http://www.w3.org/2009/xmlenc11#rsa-oaep")){
			keyEncryptionAlgorithm = _arg;
		}else{
			failWithMessage(1235, "Invalid KeyEncryptionAlgorithm: " + _arg);
		}
	}

	/**
	* The TimestampTtl configuration property.<br>
	* A value above 0 adds a Timestamp to the security header.<br>
	*
	* @return the current configuration property value.
	*/
	public int getTimestampTtl() {
		return timestampTtl;
	}

	/**
	* The TimestampTtl configuration property.<br>
	* A value above 0 adds a Timestamp to the security header.<br>
	*
	* @param _arg the new configuration property value.
	*/
	public void setTimestampTtl(int _arg) {
		timestampTtl = _arg;
	}

	/**
	* The SignTimestamp configuration property.<br>
	* Indicates if the message Timestamp will be included in the signing operation.<br>
	*
	* @param _arg the new configuration property value.
	*/
	public void setSignTimestamp(boolean _arg) {
		signTimestamp = _arg;
	}

	/**
	 * runOperation sends codes 5, 6 and 7 down one decode path and codes 2, 3 and 4 down one
	 * encode path, so the strict, body, signed and encrypted variants behave like their plain
	 * counterparts.
	 */
	public void decodeSoapMessage() {
		runOperation(5);
	}

	public void decodeSoapMessageStrict() {
		runOperation(7);
	}

	public void encodeSoapMessage() {
		runOperation(2);
	}

	/**
	 * Code 1 runs reset through runOperation, so it is refused with code 1243 while another
	 * operation is running.
	 */
	public void resetState() {
		runOperation(1);
	}

	public void setInputStream(InputStream _inputStream) {
		this.inputStream = _inputStream;
	}

	public void setOutputStream(OutputStream _outputStream) {
		outputStream = _outputStream;
	}

	public void encodeSoapMessageSigned() {
		runOperation(3);
	}

	public void encodeSoapMessageEncrypted() {
		runOperation(4);
	}

	public void decodeSoapMessageBody() {
		runOperation(6);
	}

	/**
	 * On a get, each known name returns its value as text. On a set, the value is applied and the
	 * method falls through to return an empty string. RootSoapContent and rootSoapEncoding are
	 * get-only, so setting them does nothing, and unknown names go to the superclass.
	 */
	@Override
	protected String handleConfig(ConfigProperty _entry) throws ComponentException {
		if(_entry.hasName("SOAPPrefix")){
			if(_entry.isGet()){
				return this.getSoapPrefix() + "";
			}
			setSoapPrefix(_entry.getValue());
		}else if(_entry.hasName("SignerCACert")){
			if(_entry.isGet()){
				return "";
			}

			String val = _entry.getValue();
			// A leading "+" appends one CA certificate; any other value replaces the list with
			// that single certificate.
			if(val.startsWith("+")){
				this.signerCaCerts.add(val.substring(1));
			}else{
				this.signerCaCerts.clear();
				this.signerCaCerts.add(val);
			}
		}else if(_entry.hasName("DebugSymmetricKey")){
			if(_entry.isGet()){
				return "";
			}

			// format: keyId|hexKey
			String val = _entry.getValue();
			// For example "key1|A1B2" stores id "key1" and hex value "A1B2". Each set appends, and
			// duplicates are kept until reset clears both lists.
			int splIdx = val.indexOf("|");
			String debugKeyId = StringUtil.substring(val, 0, splIdx);
			String debugKeyValue = StringUtil.substringFrom(val, splIdx + 1);
			this.debugKeyIds.add(debugKeyId);
			this.debugKeyValues.add(debugKeyValue);
		}else if(_entry.hasName("TransformSoapHeaderPayload")){
			if(_entry.isGet()){
				return this.transformHeaderPayload + "";
			}
			this.transformHeaderPayload = _entry.getBoolean();
		}else if(_entry.hasName("TransformSoapBodyPayload")){
			if(_entry.isGet()){
				return this.transformBodyPayload + "";
			}
			this.transformBodyPayload = _entry.getBoolean();
		}else if(_entry.hasName("SignSoapHeaderPayload")){
			if(_entry.isGet()){
				return this.signHeaderPayload + "";
			}
			this.signHeaderPayload = _entry.getBoolean();
		}else if(_entry.hasName("EncryptSoapBodyPayload")){
			if(_entry.isGet()){
				return this.encryptBodyPayload + "";
			}
			this.encryptBodyPayload = _entry.getBoolean();
		}else if(_entry.hasName("NormalizeIssuerSubject")){
			// This setting name maps onto the useKeyIdentifier flag passed to
			// WsseUtil.buildKeyInfo.
			if(_entry.isGet()) {
				return isUseKeyIdentifier() + "";
			}
			setUseKeyIdentifier(_entry.getBoolean());
		}else if(_entry.hasName("RootSoapContent")){
			if(_entry.isGet()){
				return getSoapContent() + "";
			}
		}else if(_entry.hasName("rootSoapEncoding")){
			if(_entry.isGet()){
				return encoding + "";
			}
		}else if(_entry.hasName("requiredElement")){
			if(_entry.isGet()){
				return requiredElementPath + "";
			}
			requiredElementPath = _entry.getValue();
		}else if(_entry.hasName("SigningSecurityTokenFormat")){
			if(_entry.isGet()){
				return getSigningTokenFormat() + "";
			}
			setSigningTokenFormat(_entry.getInt());
		}else if(_entry.hasName("EncryptionSecurityTokenFormat")){
			if(_entry.isGet()){
				return getEncryptionTokenFormat() + "";
			}
			setEncryptionTokenFormat(_entry.getInt());
		}else if(_entry.hasName("SoapVer")){
			if(_entry.isGet()){
				return getSoapVersion() + "";
			}
			setSoapVersion(_entry.getInt());
		}else if(_entry.hasName("UsePasswordNonce")){
			if(_entry.isGet()){
				return isUseNonce() + "";
			}
			setUseNonce(_entry.getBoolean());
		}
		else if(_entry.hasName("SigningSoapBodyPayloadChildId")){
			if(_entry.isGet()){
				return this.signingSoapBodyChildId + "";
			}
			this.signingSoapBodyChildId = _entry.getValue();
		}
		else if(_entry.hasName("signTTL")){
			if(_entry.isGet()){
				return this.signTimestamp + "";
			}
			this.signTimestamp = _entry.getBoolean();
		}else if(_entry.hasName("buildInclusiveNamespaces")){
			if(_entry.isGet()){
				return this.inclusiveNamespacesEnabled + "";
			}
			this.inclusiveNamespacesEnabled = _entry.getBoolean();
		}
		else if(_entry.hasName("ExcludeBodyIdForUnsignedMsg")){
			if(_entry.isGet()){
				return this.excludeBodyId + "";
			}
			this.excludeBodyId = _entry.getBoolean();
		}else if(_entry.hasName("EnableSendingSoap")){
			if(_entry.isGet()){
				return this.enableSendingSoap + "";
			}
			this.enableSendingSoap = _entry.getBoolean();
		}else if(_entry.hasName("SkipHeadingEmptyLines")){
			if(_entry.isGet()){
				return this.skipHeadingEmptyLines + "";
			}
			this.skipHeadingEmptyLines = _entry.getBoolean();
		}else{return super.handleConfig(_entry);}
		return "";
	}

	/**
	 * getHeaderXml is called first for its side effect: it generates startCid and the boundary
	 * that writeMultipartBody puts on the body part.
	 */
	private void writeOutgoingMessage(){
		getHeaderXml();
		try{
			writeMultipartBody();
		}
		catch(IOException e){
			failWithException(1224, e);
		}
	}

	/**
	 * readSoapStream must run first, because processSecurityHeaders relies on the paths and tree
	 * that parseEnvelope leaves behind.
	 */
	private void processIncomingMessage(){
		readSoapStream();
		processSecurityHeaders();
	}

	private void onOperationStart(){
	}

	private void onOperationEnd(){
	}

	private void prepareDecode(){
	}

	private void prepareEncode(){
	}

	/**
	 * A ComponentException from any step is reported through reportError and then rethrown, after
	 * the state has gone back to 0. Other exception types skip the report, but the finally block
	 * still clears the state.
	 */
	private void runOperation(int _operation) throws ComponentException
	{
		// A non-zero state means an operation is still running, such as a listener callback
		// calling back in. The nested call fails with 1243 and is not reported.
		if(operationState != 0){
			throw new ComponentException(1243, "Component is busy.");
		}

		ComponentException ex = null;
		try{
			operationState = _operation;

			if(operationState != 0 && operationState != 1){
				onOperationStart();
			}

			switch(operationState){
				case 0:
				case 1:
				reset();
				break;
				case 2:
				case 3:
				case 4:
				logInfo("Starting SOAP encoding");
				prepareEncode();
				writeOutgoingMessage();
				logInfo("Finished SOAP encoding");
				break;
				case 5:
				case 6:
				case 7:
				logInfo("Starting SOAP decoding");
				prepareDecode();
				processIncomingMessage();
				logInfo("Finished SOAP decoding");
				break;
				default:
				break;
			}
		}catch(ComponentException de){
			ex = de;
		}finally{
			if(ex != null){
				reportError(ex.getCode(), ex.getMessage());
			}

			if(operationState != 0  && operationState != 1){
				onOperationEnd();
			}
			// The state is cleared before rethrowing, so the component takes new calls even after
			// a failure.
			operationState = 0;
		}
		if(ex != null){
			throw ex;
		}
	}

	public Vector getAttachmentList() {
		return attachments;
	}

	public String getBoundary() {
		return boundary.getText();
	}

	public void setDebugFilter(String _value){
			debugFilter = _value;
	}

	public void reset(){
		// Not every field is restored: certificates, password, passwordType, algorithm choices,
		// soapVersion, requiredElementPath, signingSoapBodyChildId, extraSigningElements and the
		// send and skip flags keep their values.
		operationState = 0;

		// Each attachment and the body part is disposed before its reference is dropped.
		for (int i = 0; i < attachments.size(); i++) {
			((MimePart) attachments.get(i)).dispose();
		}
		attachments.clear();

		if (bodyPart != null) {
			bodyPart.dispose();
			bodyPart = null;
		}

		bodyBytes = EMPTY_BYTES;
		soapBuffer.clear();
		encoding = "UTF-8";
		inputStream = null;
		partReader = null;
		outputStream = null;
		startHeader.clear();
		startCid.clear();
		boundary.clear();
		signedHeaderContent.clear();
		signedElementId.clear();
		encryptHeaderPayload = false;
		signHeaderPayload = true;
		signedBodyContent.clear();
		encryptBodyPayload = true;

		securityPath.clear();
		usernameTokenPath.clear();
		securityIdRef.clear();
		encryptedKeyIds.clear();
		encryptedKeyPaths.clear();
		decryptedKeys.clear();
		binaryTokenIds.clear();
		binaryTokenValueTypes.clear();
		binaryTokenEncodings.clear();
		xmlDocument.reset();
		logLevel = 1;
		debugFilter = "all";
		decrypted = false;
		signed = false;
		username = "";
		securityActor = "";
		extraInclusivePrefixes = "";
		usePassword = false;
		useNonce = true;

		wssePrefix = "wsse";
		wsuPrefix = "wsu";
		headerXml.clear();
		signingTokenFormat = 0;
		encryptionTokenFormat = 0;
		setSoapPrefix("soapenv");
		this.inclusiveNamespacesEnabled = true;

		this.debugKeyIds.clear();
		this.debugKeyValues.clear();
		this.transformHeaderPayload = false;
		this.transformBodyPayload = false;
		this.excludeBodyId = false;
		this.timestampTtl = 0;
		this.signTimestamp = false;
	}

	public String getSoapContent() {
		return soapBuffer.toString();
	}

	public Vector getAttachmentVector() {
		return attachments;
	}

	public void setLogWriter(LogWriter _writer) {
		logWriter = _writer;
	}

	/**
	 * bodyBytes must hold the header bytes that follow a boundary line, which readNextBoundaryPart
	 * or parseContentType prepares.
	 */
	private boolean readPartFromBoundary(MimePart _part) {
		return WsseUtil.readPartHeaders(_part, bodyBytes, HEADER_DELIMITER);
	}

	/**
	 * Parses the incoming message's MIME header text. For example start="<abc>" stores startCid
	 * "abc", and boundary="B1" stores "B1". The text also stays in bodyBytes, so readSoapStream
	 * treats the stream as multipart rather than reading a first line.
	 */
	public void parseContentType(String _mimeHeader) {
		startHeader.setText(_mimeHeader);
		bodyBytes = startHeader.getBytes();
		MimePart part = null;
		try {
			try {
				part = new MimePart();
				// An IOException here fails with 1224; failWithException throws, so parsing never
				// runs without a part.
				part.setTransferEncoding(transferEncoding.getText());
			} catch (IOException e) {
				failWithException(1224, e);
			}
			// seek to the first boundary
			readPartFromBoundary(part);

			TextBuffer buffer = new TextBuffer();
			part.getHeaders(buffer);

			Vector headers = MimeHeader.parse(buffer.getText());

			for (int i = 0; i < headers.size(); i++) {
				MimeHeader h = (MimeHeader) headers.elementAt(i);
				if (h.hasName("start")) {
					startCid.setText(ListUtil.unquote(h.getValue()));
					// Angle brackets are stripped only when both are present, matching the plain
					// form compared by hasContentId.
					if (startCid.startsWith("<") && startCid.endsWith(">")) {
						startCid.removeFirst(1);
						startCid.setLength(startCid.length() - 1);
					}
				} else if (h.hasName("boundary")) {
					boundary.setText(h.getValue());
				}
			}
		} finally {
			// The temporary part is disposed even when parsing throws.
			if (part != null) {
				part.dispose();
			}
		}
	}

	public void readSoapStream() {
		InputStream stream = this.inputStream;
		// When the debug filter selects it, the stream is wrapped to copy incoming bytes to the
		// log writer under the ".in" suffix.
		if(isDebugTarget("Incoming")) {
			stream = new DebugInputStream(this.inputStream, logWriter, ".in", startHeader.getText());
		}

		partReader = new BoundedInputStream(stream, LINE_DELIMITER);
		BoundedInputStream bis = partReader;

		// With no header parsed earlier, the first line is read. When skipHeadingEmptyLines is
		// set, leading CRLF pairs are stripped, so "\r\n\r\n<Envelope" keeps only "<Envelope". A
		// CRLF is appended so the bytes end like a header line.
		if(this.bodyBytes.length == 0){
			ByteBuffer bb = new ByteBuffer();
			bb.setData(bis.readLine());
			if(this.skipHeadingEmptyLines){
				while(bb.startsWith(CRLF)){
					bb.remove(0, 2);
				}
			}
			bb.append(CRLF);
			this.bodyBytes = bb.toByteArray();
		}

		soapBuffer.setEncoding(encoding);

		// Byte 60 is '<'. Only the bytes already held in bodyBytes become the envelope; the rest
		// of the stream is not read on this path.
		if(this.bodyBytes[0] == 60) {
			soapBuffer.setData(this.bodyBytes);
		} else {
			// With no boundary, the message is one part. Boundary mode is off and the delimiter is
			// empty, so reads in 1024-byte chunks run until read returns 0 or less.
			if(boundary.length() == 0){
				// We have only one part.
				bis.setBoundaryMode(false);
				bis.setDelimiter(EMPTY_BYTES);
				final byte[] buffer = new byte[1024];
				while(true){
					try{
						int read = bis.read(buffer);
						if(read > 0){
							soapBuffer.write(buffer, 0, read);
						}
						else break;
					}catch(IOException e){
						failWithException(1224, e);
					}
				}
				logInfo("Read Only one part:");
				logInfo(soapBuffer.toString());
			}
			else{
				bis.setBoundaryMode(true);
				bis.setDelimiter(StringUtil.toBytes("--" + boundary.getText()));
				bis.setDelimiter(HEADER_DELIMITER);
				// Fetches the start part named in the Content-Type header; failWithMessage throws
				// when it is missing, so the later calls always have a part.
				bodyPart = readPartById(startCid.getText());

				if (bodyPart == null) {
					failWithMessage(1225, "Cannot find body part.");
				}

				// readPartById can return a part whose headers are read but whose content is not.
				// The rest must be consumed up to the next boundary before copying.
				if (bodyPart.isComplete() == false) {
					try {
						readPartContent(bodyPart, this.partReader, this.boundary);
					} catch (IOException ex2) {
						failWithException(1224, ex2);
					}
				}

				try {
					this.bodyPart.copyContentTo(soapBuffer);
				} catch (IOException ex3) {
					failWithException(1224, ex3);
				}
			}
		}
		// The envelope is parsed only after soapBuffer holds the complete start part.
		parseEnvelope();
		if(isDebugTarget("IncomingMessage")) {
			logWriter.writeBytes(".ieb", soapBuffer.toByteArray());
		}

	}

	private void parseEnvelope(){
		// Whitespace is kept so that source offsets and inner XML match soapBuffer byte for byte.
		// The replace-and-reparse steps in decryption depend on this.
		xmlDocument.reset();
		xmlDocument.setPreserveWhitespace(true);
		try{
			if(logLevel >= 2){
				logDebug("Loading root soap:" + soapBuffer.toString());
			}
			xmlDocument.parse(soapBuffer.toString());
		}
		catch(Exception ex){
			failWithException(1226, ex);
		}
		// The envelope prefix is read from the root. The version is 1 only when that prefix is
		// bound to the SOAP 1.1 namespace; any other binding gives 2, and an empty prefix leaves
		// the version unchanged.
		xmlDocument.select("/Envelope");
		this.setSoapPrefix(xmlDocument.getPrefix());

		if(!StringUtil.isNullOrEmpty(soapPrefix)){
			for (int i=0;i < xmlDocument.getNamespaces().size(); i++) {
				XmlNamespace ns = xmlDocument.getNamespaces().get(i);
				if(ns.getPrefix().equals(soapPrefix)){
					if(ns.getUri().equals("http://schemas.xmlsoap.org/soap/envelope/")){
						soapVersion = 1;
					}
					else{
						this.soapVersion = 2;
					}
					break;
				}
			}
		}

		if (xmlDocument.exists("/Envelope/Header")) {
			xmlDocument.select("/Envelope/Header");
			String actorAttribute = soapVersion==1 ? "actor" : "role";
			securityPath.clear();
			usernameTokenPath.clear();
			// With a configured actor, a Security header carrying that actor or role and a
			// UsernameToken wins. Otherwise the parent of the first Security/UsernameToken is
			// used.
			if (securityActor.length() > 0) {
				String xpath = "/Envelope/Header/Security" +
						"[@" + actorAttribute + "=\"" + securityActor + "\"]";
				if (xmlDocument.exists(xpath + "/UsernameToken")) {
					usernameTokenPath.setText(xpath);
				}
			}

			if (usernameTokenPath.length() <= 0) {
				String xpath = "/Envelope/Header/Security/UsernameToken";
				if (xmlDocument.exists(xpath)) {
					usernameTokenPath.setText(xmlDocument.selectElement(xpath).getParent().getPath());
				}
			}
			boolean securityExists = false;

			// Header children are scanned in order, counting Security siblings to build a 1-based
			// index. With a Security holding a UsernameToken followed by one with no actor
			// attribute, the second becomes "/Envelope/Header/Security[2]".
			if(securityIdRef.length()<=0)
			{

				String xpath = "/Envelope/Header";
				xmlDocument.select(xpath);
				Vector children = xmlDocument.getChildren();
				int n = 0;

				boolean securityFound = false;

				for (int i=0; i<children.size(); i++) {
					XmlElement elt = (XmlElement)children.get(i);
					if(elt.hasName("Security")){
						securityExists = true;
						n++;
						if(securityFound)
						{
							continue;
						}
						boolean hasToken = elt.findChild("UsernameToken")!=null;
						// A Security with an actor or role stores that value in securityIdRef.
						// Only when no UsernameToken path was found does securityPath use that
						// attribute predicate.
						if(!hasToken){

							String refId = null;
							for (int j=0; j<elt.attributes.size(); j++) {
								XmlAttribute attr = elt.attributes.get(j);
								if(attr.hasName(actorAttribute)){
									refId = attr.getValue();
									securityIdRef.setText(refId);
									break;
								}
							}

							if(StringUtil.isNullOrEmpty(refId))
							{
								securityFound = true;
								xpath = xpath + "/Security[" + n + "]";
								securityPath.setText(xpath);
							}else if(usernameTokenPath.length() <=0){
								xpath = "/Envelope/Header/Security[@" + actorAttribute + "=\"" + securityIdRef.getText() + "\"]";
								if(xmlDocument.exists(xpath)){
									securityPath.setText(xpath);
								}
							}
						}
					}else{
						// Each non-Security child overwrites signedHeaderContent and
						// signedElementId, so the last such child seen before the loop stops wins.
						// With transformHeaderPayload the content is taken from the canonicalized
						// Header instead of the raw source text.
						if(this.transformHeaderPayload){
							String outputXml = WsseUtil.canonicalizeXmlFlag(soapBuffer.toString(), xmlDocument.getRequestText(),
														  "http://www.w3.org/2001/10/xml-exc-c14n#",
														  "", true);
							XmlDocument tmpDocument = new XmlDocument(null, new Object());
							tmpDocument.setPreserveWhitespace(true);
							tmpDocument.parse(outputXml);
							tmpDocument.select("/Header/");
							setSignedHeaderContent(tmpDocument.getInnerXml());
						}else{
							setSignedHeaderContent(xmlDocument.getSourceText(elt.startOffset, (elt.endOffset)));
						}
						signedElementId.setText(WsseUtil.findAttributeValue(elt, "Id", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd"));
					}
					// The scan stops once a Security is chosen and header content has been
					// captured.
					if(securityFound && signedHeaderContent.length() > 0){
						break;
					}

				}
			}
			else{
				// After the first parse, re-parses triggered by decryption go straight to the
				// Security header carrying the remembered actor or role.
				String xpath = "/Envelope/Header/Security[@" + actorAttribute + "=\"" + securityIdRef.getText() + "\"]";
				if(xmlDocument.exists(xpath)){
					securityPath.setText(xpath);
				}
			}
			// Failing here requires both that a Security element exists and that neither it nor a
			// UsernameToken could be used. A message with no Security at all passes.
			if (securityExists && usernameTokenPath.length() <=0 && securityPath.length()<=0)
			{
				failWithMessage(1201, "Cannot find valid Securty node or UsernameToken.");
			}

		}

	// process body
		if (xmlDocument.exists("/Envelope/Body")) {
			xmlDocument.select("/Envelope/Body");
			if(this.transformBodyPayload){
				String outputXml = WsseUtil.canonicalizeXmlFlag(soapBuffer.toString(), xmlDocument.getRequestText(),
											  "http://www.w3.org/2001/10/xml-exc-c14n#",
											  "", true);
				XmlDocument tmpDocument = new XmlDocument(null, new Object());
				tmpDocument.setPreserveWhitespace(true);
				tmpDocument.parse(outputXml);
				tmpDocument.select("/Body/");
				setSignedBodyContent(tmpDocument.getInnerXml());
			}else{
				setSignedBodyContent(xmlDocument.getInnerXml());
			}
		}
	}

	/**
	 * Reads one part's content up to the next "--boundary" delimiter and marks it complete. The
	 * CRLF just before a delimiter belongs to the delimiter, so a trailing CRLF is held back and
	 * written only when more data follows. For example, a chunk ending "data\r\n" followed by a
	 * read of 0 writes only "data".
	 */
	public static boolean readPartContent(MimePart _part, BoundedInputStream bis, TextBuffer _boundary) throws java.io.IOException {
			bis.setBoundaryMode(false);
			bis.setDelimiter(LINE_DELIMITER);
			bis.setBoundaryMode(true);
			bis.setDelimiter(StringUtil.toBytes("--" + _boundary.getText()));

			final byte[] buffer = new byte[4096];

			byte[] prev = null;
			while (true) {
				int read = bis.read(buffer);
				if (read <= 0) {
					_part.setComplete(true);
					_part.finish();
					return true;
				}
				if(prev != null){
					_part.write(prev, 0, prev.length);
					prev = null;
				}
				if(read > 1 && buffer[read - 2] == 13 && buffer[read - 1] == 10){
					// Hold back a trailing CRLF; it is written only if more content follows.
					prev = CRLF;
					read -= 2;
				}else if((read == buffer.length) && (buffer[read - 1] == 13)){
					int c = bis.read();
					if(c == 10){
						prev = CRLF;
						read--;
					} else if(c >= 0) {
						byte[] bufferOveflow = new byte[read+1];
						System.arraycopy(buffer, 0, bufferOveflow, 0, read);
						bufferOveflow[read] = (byte)(c&0xFF);
						_part.write(bufferOveflow, 0, read+1);
						continue;
					}
				}
				_part.write(buffer, 0, read);
			}
	}

	private boolean isPendingPart() {
		return false;
	}

	/**
	 * Falls back to the decryption certificate only when useDefaultCertificate is false. A null
	 * result turns off signing in writeSoapEnvelope.
	 */
	private PublicKeyHolder resolveSigningCertificate(){
		PublicKeyHolder certSign = this.getSigningCertificate();
		if ( certSign==null && this.isUseDefaultCertificate() == false ) {
			certSign = this.getDecryptionCertificate();
		}
		return certSign;
	}

	/**
	 * Reads the line after a boundary delimiter. A line starting with "--" is the closing marker,
	 * so it returns false. A line starting with CRLF has that pair moved to the end, so
	 * "\r\nContent-ID: <a>" becomes "Content-ID: <a>\r\n" in bodyBytes; any other line empties
	 * bodyBytes and returns false.
	 */
	private boolean readNextBoundaryPart() {
		BoundedInputStream bis = this.partReader;
		bis.setBoundaryMode(false);
		bis.setDelimiter(LINE_DELIMITER);
		byte[] line = bis.readLine();

		if (line.length == 0 && isPendingPart()) {
			line = bis.readLine();
			if (line.length > 0 && !ByteBuffer.bytesStartWith(line, StringUtil.toBytes("--")) &&
					!ByteBuffer.bytesStartWith(line, CRLF)) {
				ByteBuffer progress = new ByteBuffer(CRLF);
				progress.append(line);
				line = progress.toByteArray();
			}
		}

		if (ByteBuffer.bytesStartWith(line, StringUtil.toBytes("--"))) {
			return false;
		}

		if (ByteBuffer.bytesStartWith(line, CRLF)) {
			ByteBuffer progress = new ByteBuffer();
			progress.setRange(line, 2, line.length - 2);
			progress.append(CRLF);
			this.bodyBytes = progress.toByteArray();
		} else {
			this.bodyBytes = EMPTY_BYTES;
		}
		return this.bodyBytes.length > 0;
	}

	private void verifySignature(XmlElement _sig, String _path2Signature)
	{
		// Reads the SignedInfo canonicalization algorithm, SignatureMethod, SignatureValue, the
		// inclusive prefix list and KeyInfo from the Signature element.
		XmlElement canon = WsseUtil.findFirstElement(_sig, "CanonicalizationMethod", "http://www.w3.org/2000/09/xmldsig#");

		String canonAlg = WsseUtil.getAttributeValue(canon, "Algorithm");

		String sig = WsseUtil.getChildAttributeValue(_sig, "SignatureMethod", "http://www.w3.org/2000/09/xmldsig#", "Algorithm");

		String canonVal = WsseUtil.findElementText(_sig, "SignatureValue", "http://www.w3.org/2000/09/xmldsig#");

		String nsPrefixes = WsseUtil.getChildAttributeValue(canon, "InclusiveNamespaces", "http://www.w3.org/2001/10/xml-exc-c14n#", "PrefixList");

		XmlElement keyInfo = WsseUtil.findFirstElement(_sig, "KeyInfo", "http://www.w3.org/2000/09/xmldsig#");

		// Records whether a verification certificate was configured beforehand.
		// processSignerKeyInfo may fill one from the message, and only then is the signer chain
		// checked.
		boolean emptyVerifyCert = this.getVerificationCertificate() == null;
		processSignerKeyInfo(keyInfo);

		// An empty digest method makes transformSignature return the canonical SignedInfo text
		// itself, which WsseUtil.verifySignature checks against the value.
		String canonicalSignature = transformSignature(canonAlg, nsPrefixes, _path2Signature,
														"", null);
		try {
			WsseUtil.verifySignature(canonicalSignature, this.getVerificationCertificate(), sig, canonVal);
			if(emptyVerifyCert && this.getVerificationCertificate() != null){
				this.verifySignerCertChain();
			}
		}
		catch (Exception e) {
			// Any exception is rethrown as 1227 with its message, including a chain failure thrown
			// with the validator's own code.
			failWithException(1227, e);
		}

		XmlElement soapEnvelope = xmlDocument.selectElement("/Envelope");

		Vector referenceNodes = WsseUtil.findElements(_sig, "Reference", "http://www.w3.org/2000/09/xmldsig#");
		for (int i = 0; i < referenceNodes.size(); ++i) {
			XmlElement referenceNode = (XmlElement) referenceNodes.get(i);

			String uri = WsseUtil.getAttributeValue(referenceNode, "URI");

			logDebug("Verify ref uri=" + uri);

			sig = WsseUtil.getChildAttributeValue(referenceNode, "DigestMethod", "http://www.w3.org/2000/09/xmldsig#", "Algorithm");
			String digestVal = WsseUtil.findElementText(referenceNode, "DigestValue", "http://www.w3.org/2000/09/xmldsig#");
			canonAlg = WsseUtil.getChildAttributeValue(referenceNode, "Transform", "http://www.w3.org/2000/09/xmldsig#", "Algorithm");
			String prefixes = WsseUtil.getChildAttributeValue(referenceNode, "InclusiveNamespaces", "http://www.w3.org/2001/10/xml-exc-c14n#", "PrefixList");

			String actualDigest = "";
			MimePart compareToPart = null;
			TextBuffer buffer = new TextBuffer();

			// A "#id" reference is canonicalized from the current soapBuffer, so it sees decrypted
			// content. A "cid:" reference digests a MIME part, reading it from the stream if
			// needed, and anything else fails with 1228.
			if (uri.startsWith("#")) {
				String rid = uri.substring(1);
				actualDigest = computeRefDigest(soapBuffer.toString(), rid,
						  canonAlg, prefixes, sig, soapEnvelope.getName(), soapEnvelope.getNamespace());
			}else if (uri.startsWith("cid:")) {
				String cid = uri.substring(4);
				compareToPart = readPartById(cid);
				if(compareToPart == null){
					failWithMessage(1225, "Cannot find part with id: " +
										   cid + " to verify.");
				}
				else{
					compareToPart.setDigestAlgorithm(sig.substring(sig.indexOf('#')+1));
					compareToPart.setTransform(canonAlg);
					TextBuffer tb = new TextBuffer();
					try{
						compareToPart.computeDigest(tb, false, buffer);
					}catch(IOException e){
						failWithException(1224, e);
					}
					actualDigest = StringUtil.base64Encode(tb.getBytes());
				}
			} else {
				failWithMessage(1228, "Unknown reference: " + uri);
			}

			logDebug("Verify ref DigestValue=" + digestVal);
			logDebug("Verify ref ActualDigest=" + actualDigest);
			boolean valid = digestVal.equals(actualDigest);
			// When computeDigest also filled the alternate buffer, that value is tried before
			// failing.
			if(!valid && buffer.length() > 0){
				logError("ExcC14n digest match failed. Checking digest with no canonicalization.");
				valid = digestVal.equals(StringUtil.base64Encode(buffer.getBytes()));
			}

			// For a failed attachment digest, its transform, transformed headers and base64
			// content are logged before failing with 1229.
			if(!valid) {
				if(compareToPart != null){
					logError("Attachment Uri:" + uri);
					logError("Attachment transform:" + compareToPart.getTransform());
					TextBuffer tb = new TextBuffer();
					compareToPart.getTransformedHeaders(tb);
					logError("Attachment transformed headers:" + tb.getText());
					logError("Attachment transformed content:");
					try{
						logStream(compareToPart.openContent(false, new ByteBuffer()));
					}catch(IOException e){
						logError("Not able to read transformed content." + ComponentException.describe(e));
					}
				}
				failWithMessage(1229,
					"Digest verification failed for: " + uri + ", Expected: " + digestVal + ", but was: " + actualDigest);
			}
		}
	}

	private void verifySignerCertChain(){
		// Each configured entry is read as a base64 certificate.
		Vector caChain = new Vector();
		for (int i = 0; i < this.signerCaCerts.size(); i++) {
			String b64Cert= (String)this.signerCaCerts.get(i);
			PublicKeyHolder certHolder = new PublicKeyHolder(7, b64Cert, "", "*");
			caChain.add(certHolder.toCertificate());
		}
		// Validation runs when it is requested or when any CA certificate is configured. A
		// non-zero validator result becomes the exception code.
		if(this.verifySignerChain || caChain.size() > 0){
			CertificateChainValidator validator = new CertificateChainValidator();
			validator.setTrustedCertificates(caChain);
			int error = validator.validate(getVerificationCertificate());
			if(error != 0){
				throw new ComponentException(error, "The signature value is ok, but the signer cert chain is not trusted. Code: " + error);
			}
		}
	}

	/**
	 * Finds the symmetric key for one EncryptedData and decrypts it. Inline ciphertext returns the
	 * plaintext XML that replaces the element, while a "cid:" CipherReference decrypts the MIME
	 * part in place and returns an empty string.
	 */
	private String decryptEncryptedData(XmlElement _encNode){
		String encId = WsseUtil.getAttributeValue(_encNode, "Id");
		String mimeType = WsseUtil.getAttributeValue(_encNode, "MimeType");
		String dataType = WsseUtil.getAttributeValue(_encNode, "Type");

		String encryptionMethod = WsseUtil.getChildAttributeValue(_encNode, "EncryptionMethod",
												"http://www.w3.org/2001/04/xmlenc#", "Algorithm");
		String keyId = "";
		// The key reference comes from a SecurityTokenReference Reference URI in the 1.0
		// namespace, then the 1.1 namespace. It must be a local "#id", and without KeyInfo the key
		// id stays empty.
		XmlElement keyInfoNode = WsseUtil.findFirstElement(_encNode, "KeyInfo", "http://www.w3.org/2000/09/xmldsig#");
		if(keyInfoNode != null){
			keyId = WsseUtil.getChildAttributeValue(keyInfoNode, "Reference",
							   "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", "URI");

			if(StringUtil.isNullOrEmpty(keyId)){
				keyId = WsseUtil.getChildAttributeValue(keyInfoNode, "Reference",
								   "http://docs.oasis-open.org/wss/oasis-wss-wssecurity-secext-1.1.xsd", "URI");
			}

			if(StringUtil.isNullOrEmpty(keyId)){
				failWithMessage(1230, "Could not find key id for: " + encId);
			}
			if (keyId.startsWith("#") == false) {
				failWithMessage(1230, "Invalid key reference id: " + keyId);
			}

			keyId = keyId.substring(1);
		}

		// without a key id, the first encrypted key is used
		SymmetricKey key = new SymmetricKey();
		int found = -1;
		// With a key id, non-matching EncryptedKey entries are skipped. With an empty id, each
		// entry is visited and decrypted until one whose Id equals the empty id is found.
		for (int i = 0; i < encryptedKeyIds.size(); i++) {
			// match by id
			if (StringUtil.isNullOrEmpty(keyId) == false &&
				(encryptedKeyIds.get(i).equals(keyId) == false)) {
				continue;
			}
			if(encryptedKeyIds.get(i).equals(keyId) == true){
				found = i;
			}
			// Decrypted keys are cached in decryptedKeys, so an EncryptedKey shared by several
			// EncryptedData elements is unwrapped only once.
			key = (SymmetricKey) decryptedKeys.get(i);
			if (key == null) {
				logDebug("Decrypting Key: " + keyId);

				XmlElement encKeyNode = xmlDocument.selectElement(encryptedKeyPaths.get(i).toString());
				XmlElement encMeth = WsseUtil.findFirstElement(encKeyNode, "EncryptionMethod", "http://www.w3.org/2001/04/xmlenc#");
				String encKeyAlg = WsseUtil.getAttributeValue(encMeth, "Algorithm");
				logDebug("Algorithm: " + encKeyAlg);

				String oaepParams = WsseUtil.findElementText(encMeth, "OAEPparams", "http://www.w3.org/2001/04/xmlenc#");
				TextBuffer oaepParamsBuffer = new TextBuffer();
				if(!StringUtil.isNullOrEmpty(oaepParams)){
					logDebug("OAEPparaams: " + oaepParams);
					oaepParamsBuffer.setText(oaepParams);
					oaepParamsBuffer.trim();
					oaepParamsBuffer.decode();
				}
				String mgf = WsseUtil.getChildAttributeValue(encMeth, "MGF", "http://www.w3.org/2009/xmlenc11#", "Algorithm");

				// Both OAEP URIs default the mask generation function to the MGF1-SHA1 URI when no
				// MGF element is present.
				if(encKeyAlg.equals("http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p") ||
					encKeyAlg.equals("http://www.w3.org/2009/xmlenc11#rsa-oaep")){
					if(StringUtil.isNullOrEmpty(mgf)){
						mgf = "http://www.w3.org/2009/xmlenc11#mgf1sha1";
					}
					logDebug("MGF:" + mgf);
				}

				String digestMethod = WsseUtil.getChildAttributeValue(encMeth, "DigestMethod", "http://www.w3.org/2000/09/xmldsig#", "Algorithm");
				logDebug("DigestMethod: " + digestMethod);

				XmlElement cipherValueNode = WsseUtil.findFirstElement(encKeyNode, "CipherValue", "http://www.w3.org/2001/04/xmlenc#");
				String cipherValue = WsseUtil.findElementText(cipherValueNode, "CipherValue", "http://www.w3.org/2001/04/xmlenc#");
				logDebug("CipherValue: " + cipherValue);

				// The listener sees the recipient key info before the certificate check below, so
				// that check runs after the callback has returned.
				processRecipientKeyInfo(i, encryptionMethod);

				// A missing decryption certificate is tolerated only when logLevel is 2 or more
				// and debug keys exist; otherwise it fails with 1238.
				if(this.getDecryptionCertificate() == null){
					if(this.logLevel >= 2
					   && this.debugKeyValues.size() >0)
					{
						logDebug("It seems that we are debugging, Certificate is null, but we have debug symmetric key, let's continue.");
					}
					else{
						failWithMessage(1238, "Cannot decrypt key. No certificate is specified.");
					}
				}
				key = new SymmetricKey();
				try {
					logDebug("doDecryptKey now");
					// With several debug keys, the one whose id matches the key id, ignoring case,
					// is used. A single debug key is used whatever its id.
					if(this.getDecryptionCertificate() == null && this.logLevel >= 2 && this.debugKeyValues.size() >0)
					{
						logDebug("It seems that we are debugging, Certificate is null, try use debug symmetric key");
						if(this.debugKeyValues.size() != 1)
						{
							logDebug("Try to find debug symmetric key, by key id: " + keyId);
							for(int dbgKeyIdx = 0 ; dbgKeyIdx < this.debugKeyIds.size() ; dbgKeyIdx++)
							{
								if(StringCompare.equalsIgnoreCase(this.debugKeyIds.elementAt(dbgKeyIdx).toString(), keyId))
								{
									String hexStrKey = this.debugKeyValues.elementAt(dbgKeyIdx).toString();
									logDebug("OK, found debug symmetric key: " + hexStrKey);
									key.setKeyBytes(StringUtil.fromHex(hexStrKey));
									break;
								}
							}
						}
						else{
							logDebug("There is only one debug symmetric key, just use it: " + this.debugKeyValues.elementAt(0));
							if(this.debugKeyIds.size() == 1){
								logDebug("There is only one debug symmetric key, its key id is: " + this.debugKeyIds.elementAt(0));
							}
							key.setKeyBytes(StringUtil.fromHex(this.debugKeyValues.elementAt(0).toString()));
						}
					}

					// An empty key means no debug key applied. WsseUtil.signAndStore then fills it
					// from the cipher value, digest method, MGF, OAEP parameters and the
					// decryption certificate.
					if(key.getLength() == 0)
					{
						WsseUtil.signAndStore(cipherValue, digestMethod,
							this.getDecryptionCertificate(), mgf, oaepParamsBuffer.getText(), key);
					}

					// At level 2 the key is also logged in the keyId|hex form that the
					// DebugSymmetricKey setting accepts.
					if(this.logLevel >= 2){
						logDebug("decrypted symmetric key:" + StringUtil.toHex(key.getKeyBytes()));
						logDebug("DebugSymmetricKey=" + keyId + "|" + StringUtil.toHex(key.getKeyBytes()));
					}

					decryptedKeys.setElementAt(key, i);
				}
				catch (ComponentException | CryptoException ex) {
					String issuerName = WsseUtil.findElementText(encKeyNode, "X509IssuerName",
													"http://www.w3.org/2000/09/xmldsig#");
					String serialNumber = WsseUtil.findElementText(encKeyNode, "X509SerialNumber",
													"http://www.w3.org/2000/09/xmldsig#");
					String aux = "Cannot decrypt key. This may indicate the incorrect certificate is specified.";
					if ( StringUtil.isNullOrEmpty(issuerName) == false ) {
						PublicKeyHolder cert = getDecryptionCertificate();
						if(issuerName.equals(cert.getIssuer()) == false)
						{
							aux += " The required certificate\'s issuer is: \'" + issuerName + "\' but the specified certificate\'s issuer is \'" + cert.getIssuer() + "\'.";
						}
						if(serialNumber.equals(cert.getSerialNumber()) == false)
						{
							String hexSerialNumber = cert.getSerialNumber();
							hexSerialNumber = HexUtil.hexToDecimal(hexSerialNumber);
							aux += " The required certificate\'s serial number is: \'" + serialNumber + "\' but the specified certificate\'s serial number is \'" + hexSerialNumber + "\' (Hex:\'" + cert.getSerialNumber() + "\').";
						}
					}
					failWithMessage(1238, aux + " Inner Exception: " + ex.getMessage());
				}

			}
			if(found >=0){
				break;
			}
		}

		// With no match, an empty key id falls back to the first cached key; a named id that was
		// not found fails with 1230.
		if(found < 0){
			if(StringUtil.isNullOrEmpty(keyId) && decryptedKeys.size() > 0){
				key = (SymmetricKey)decryptedKeys.get(0);
			}else{
				failWithMessage(1230, "Cannot find key for id: " + keyId);
			}
		}

		XmlElement cipherDataNode = WsseUtil.findFirstElement(_encNode, "CipherData",
												  "http://www.w3.org/2001/04/xmlenc#");

		XmlElement cipherRefNode = WsseUtil.findFirstElement(cipherDataNode, "CipherReference",
												  "http://www.w3.org/2001/04/xmlenc#");
		String cipherValue = WsseUtil.findElementText(cipherDataNode, "CipherValue",
												  "http://www.w3.org/2001/04/xmlenc#");
		// Either a CipherReference or a non-empty CipherValue must be present, otherwise it fails
		// with 1231.
		if(cipherRefNode == null && StringUtil.isNullOrEmpty(cipherValue)){
			failWithMessage(1231, "No CipherReference or CipherValue node found in: " + encId);
		}

		if (cipherRefNode != null) {
			String uri = WsseUtil.getAttributeValue(cipherRefNode, "URI");
			if (uri.startsWith("cid:") == false) {
				failWithMessage(1232, "Only cid references are supported.");
			}
			String cid = uri.substring(4);
			if(StringUtil.isNullOrEmpty(cid)){
				failWithMessage(1226, "Bad format, the cid is empty.");
			}
			WsseUtil.getChildAttributeValue(cipherRefNode, "Transform", "http://www.w3.org/2000/09/xmldsig#", "Algorithm");
			MimePart part = readPartById(cid);
			if(part == null){
				failWithMessage(1225, "Cannot find part with id: " +
									   cid);
			}
			try {
				part.setEncrypted(true);
				part.setDataType(dataType);
				// The part is decrypted in place. The empty string returned below makes callers
				// remove the EncryptedData element from the envelope.
				part.decrypt(key, encryptionMethod, this.boundary);
			}
			catch (IOException e) {
				failWithException(1236, e);
			}

			// A MimeType attribute restores the part's content type after decryption.
			if(!StringUtil.isNullOrEmpty(mimeType)){
				part.setContentType(mimeType);
			}
			return "";
		}

		return WsseUtil.decryptBytes(StringUtil.decodeBase64(cipherValue), encryptionMethod, key);
	}

	private void verifyUsernameToken() {
		if(usernameTokenPath.length() <= 0){
			return;
		}

		String wsNs = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
		// The UsernameToken is looked up in the WSS 1.0 namespace first, then 1.1, and the
		// namespace found is used for its child elements.
		XmlElement usernameTokenNode = WsseUtil.findFirstElement(xmlDocument.selectElement(usernameTokenPath.getText()), "UsernameToken", wsNs);
		if(usernameTokenNode==null){
			wsNs = "http://docs.oasis-open.org/wss/oasis-wss-wssecurity-secext-1.1.xsd";
			usernameTokenNode = WsseUtil.findFirstElement(xmlDocument.selectElement(usernameTokenPath.getText()), "UsernameToken", wsNs);
		}

		if(usernameTokenNode==null){
			failWithMessage(1201, "UsernameToken not found.");
		}

		String user = WsseUtil.findElementText(usernameTokenNode, "Username", wsNs);
		XmlElement passwordTag = WsseUtil.findFirstElement(usernameTokenNode, "Password", wsNs);
		if (passwordTag == null) {
			failWithMessage(1201, "Password node not found.");
		}
		XmlElement nonceNode = WsseUtil.findFirstElement(usernameTokenNode, "Nonce", wsNs);
		byte[] nonceBytes = EMPTY_BYTES;
		// A nonce is accepted only with the Base64Binary encoding type; without one, nonceBytes
		// stays empty and the digest covers only Created and the password.
		if(nonceNode != null){
			String nonce = WsseUtil.findElementText(usernameTokenNode, "Nonce", wsNs);
			if(!StringUtil.isNullOrEmpty(nonce)){
				String encType = WsseUtil.getAttributeValue(nonceNode, "EncodingType");
				if(StringCompare.equalsIgnoreCase(encType, "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary")){
					nonceBytes = StringUtil.decodeBase64(nonce);
				}
				else{
					failWithMessage(1201, "Not supported nonce encoding type:" + encType);
				}
			}
		}

		String passType = WsseUtil.getAttributeValue(passwordTag, "Type");

		String pwd = WsseUtil.findElementText(usernameTokenNode, "Password", wsNs);
		// One-element arrays let the listener replace the password and set the accepted flag. With
		// no listener, the flag stays false, so a text password always fails with 1242.
		String[] referencedPwd = new String[]{pwd};
		boolean [] validated = new boolean[]{false};

		validateUsernameToken(user, referencedPwd, passType,validated);
		String err = "UsernameToken not accepted.";
		// For a digest password, the listener's flag is replaced by a comparison between the
		// recomputed digest and the received value. The digest is built from the nonce, Created
		// and whatever the listener left in referencedPwd[0].
		if (StringCompare.equalsIgnoreCase(passType, "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest")) {
			String created = WsseUtil.findElementText(usernameTokenNode, "Created", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd");
			TextBuffer tb = new TextBuffer();
			try{
				computePasswordDigest(nonceBytes, created, referencedPwd[0], tb);
			}
			catch(CryptoException ce){
				failWithMessage(1237, "Cannot calculate password digest.");
			}
			validated[0] = tb.equals(pwd);
			err = "Password digest does not match, probably the password is incorrect.";
		}

		if(!validated[0]){
			failWithMessage(1242, err);
		}
	}

	/**
	 * Walks the children of _xpath depth first. The first EncryptedData child is decrypted, its
	 * exact source text in soapBuffer is replaced, and the document is re-parsed. Re-parsing
	 * invalidates every node and offset, so the scan restarts from _xpath until a pass changes
	 * nothing; it returns the element's XML if anything was decrypted, otherwise an empty string.
	 */
	private String decryptHeaderNode(String _xpath){
		if(!xmlDocument.exists(_xpath)){
			return "";
		}
		boolean changed = false;
		boolean parsed = false;
		do{
			changed = false;
			xmlDocument.select(_xpath);
			for (int i = 0; i < xmlDocument.getChildCount(); i++) {
				XmlElement node = xmlDocument.getChildren().get(i);
				if (node.hasName("EncryptedData")) {
					if (logLevel >= 2) {
						logDebug("Found:" + node.getPath());
					}

					int p = node.startOffset;
					int len = node.endOffset;


					if (logLevel >= 2) {
						logDebug("Before decrypt:" + node.getPath() + ":" +
								 xmlDocument.getSourceText(p, len));
					}

					String decryptedResult = decryptEncryptedData(node);
					if (logLevel >= 2) {
						logDebug("After decrypt:" + node.getPath() + ":" + decryptedResult);
					}

					// replace the encrypted node with the decrypted content
					String soapString = soapBuffer.toString();
					// String.replace swaps every identical copy of the element's source text, not
					// just the one at offset p.
					soapString = soapString.replace(xmlDocument.getSourceText(p, len),
												decryptedResult);

					soapBuffer.setText(soapString);


					// Re-parsing runs parseEnvelope again, which also refreshes securityPath and
					// the signed header and body content.
					decrypted = true;

					// re-parse the decrypted message
					parseEnvelope();

					parsed = true;
					changed = true;
					break;
				}else{
					// The recursive call moves the selection, so _xpath is selected again before
					// the loop index is reused.
					String decryptedXml = decryptHeaderNode(node.getPath());
					if(!StringUtil.isNullOrEmpty(decryptedXml)){
						decrypted = true;
						changed = true;
						parsed = true;
						break;
					}
					else{
						xmlDocument.select(_xpath);
					}
				}
			}
		}while(changed);

		// The caller only logs the returned XML; the decrypted content already lives in
		// soapBuffer.
		if(parsed){
			xmlDocument.select(_xpath);
			return xmlDocument.getXml();
		}
		return "";
	}

	/**
	 * Each pass decrypts the first element matching _xpath, replaces its source text and
	 * re-parses. The loop ends when nothing matches, so decrypted content that holds another
	 * EncryptedData at the same path is decrypted too.
	 */
	private void decryptAllNodes(String _xpath){
		while(true)
		{
			if(!xmlDocument.exists(_xpath)){
				break;
			}
			XmlElement node = xmlDocument.selectElement(_xpath);
			logDebug("Decrypt " + node.getPath());

			String decryptedResult = decryptEncryptedData(node);

			// replace the encrypted node with the decrypted content
			String soapString = soapBuffer.toString();
			soapString = soapString.replace(xmlDocument.getSourceText(node.startOffset, node.endOffset),
										decryptedResult);

			soapBuffer.setText(soapString);

			decrypted = true;

			// re-parse the decrypted message
			parseEnvelope();
		}
	}

	/**
	 * Runs in a fixed order: the UsernameToken check, token and key registration, decryption, then
	 * signature checks. Signatures are verified on the decrypted text, and KeyInfo references
	 * resolve against the tokens collected first.
	 */
	public void processSecurityHeaders() {
		if (usernameTokenPath.length() > 0) {
			verifyUsernameToken();
		}
		if(securityPath.length()<=0){
			return;
		}

		// Tokens are collected before any decryption so getKeyReferenceCertificate can resolve
		// "#id" references while keys are unwrapped and signatures are verified.
		this.binaryTokenIds.clear();
		this.binaryTokenValueTypes.clear();
		this.binaryTokenEncodings.clear();

		Vector binaryTokenNodes = WsseUtil.findElements(
			xmlDocument.selectElement(securityPath.getText()), "BinarySecurityToken",
			"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd");

		for(int i=0; i<binaryTokenNodes.size(); i++){
			XmlElement elt = (XmlElement)binaryTokenNodes.get(i);
			String id = WsseUtil.findAttributeValue(elt, "Id", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd");
			String valueType = WsseUtil.getAttributeValue(elt, "ValueType");
			binaryTokenIds.add(id);
			binaryTokenValueTypes.add(valueType);
			String st = elt.getText();
			binaryTokenEncodings.add(st);
		}

		encryptedKeyIds.clear();
		decryptedKeys.clear();
		encryptedKeyPaths.clear();

		Vector keyNodes = WsseUtil.findElements(
			xmlDocument.selectElement(securityPath.getText()), "EncryptedKey",
			"http://www.w3.org/2001/04/xmlenc#");

// The following loop scan EncryptedKey in Security, and register to encryptedKeyIds,encryptedKeyPaths,decryptedKeys
		for (int i = 0; i < keyNodes.size(); i++) {
			XmlElement node = (XmlElement) keyNodes.get(i);
			// Paths use a 1-based index, so the first EncryptedKey is ".../EncryptedKey[1]".
			String path = securityPath.getText() +
				"/EncryptedKey" + "[" + (i + 1) + "]";
			encryptedKeyPaths.add(path);
			encryptedKeyIds.add(WsseUtil.getAttributeValue(node, "Id"));
			decryptedKeys.add(null);
		}

		// When the required element is missing, it is assumed to sit under encrypted siblings.
		// Trailing slashes are stripped and the parent's EncryptedData children are decrypted; for
		// example "/Envelope/Header/Foo/" decrypts "/Envelope/Header/EncryptedData".
		if(!StringUtil.isNullOrEmpty(this.requiredElementPath)){
			if(!xmlDocument.exists(this.requiredElementPath))
			{
				logDebug("The " + this.requiredElementPath + "is not found, let's try decrypt it");
				String xpath = this.requiredElementPath;

				int len = xpath.lastIndexOf("/");
				while(len  == xpath.length() - 1){
					xpath = StringUtil.substring(xpath, 0, len);
					len = xpath.lastIndexOf("/");
				}

				String parentXpath = "";
				if(len >= 0){
					parentXpath = StringUtil.substring(xpath, 0, len);
				}

				if(!StringUtil.isNullOrEmpty(parentXpath)){
					decryptAllNodes(parentXpath + "/EncryptedData");

					if(!xmlDocument.exists(this.requiredElementPath)){
						logDebug("Cannot decrypt for " + this.requiredElementPath + " node");
						throw new ComponentException(1201, "There is no " + this.requiredElementPath + " element.");
					}
				}
			}
			// Even when the element exists, encrypted content nested inside it is decrypted.
			String result = decryptHeaderNode(this.requiredElementPath);
			if(logLevel >= 2){
				logDebug("decryptedHeader:" + result);
			}
		}

		// Envelope-level, Body-level and Security-level EncryptedData are decrypted in that order,
		// each re-parsing after every element.
		decryptAllNodes("/Envelope" + "/EncryptedData");
		decryptAllNodes("/Envelope/Body" + "/EncryptedData");

		decryptAllNodes(securityPath.getText() + "/EncryptedData");

		if(logLevel >= 2 && logWriter != null){
			logWriter.writeBytes(".decrypted", soapBuffer.toByteArray());
		}

		// The Security header is selected again because the re-parses above moved the selection.
		xmlDocument.select(securityPath.getText());

		extraSigningElements.clear();

		//verify signatures after decrypt
		int signatureCntr = 0;
		// Signatures are counted 1-based to build their XPath. Other children that are not tokens,
		// keys or encrypted data, such as a Timestamp, are kept as source text in
		// extraSigningElements.
		for (int i = 0; i < xmlDocument.getChildCount(); i++) {
			XmlElement node = xmlDocument.getChildren().get(i);
			if (node.hasName("Signature")) {
				signatureCntr++;
				verifySignature(node, securityPath.getText() +
						"/Signature[" + signatureCntr + "]");
				signed = true;
			}else{
				if(!node.hasName("BinarySecurityToken") &&
					!node.hasName("EncryptedKey") &&
					!node.hasName("EncryptedData")){
					extraSigningElements.add(xmlDocument.getSourceText(node.startOffset, node.endOffset));
				}
			}
		}

	}

	/**
	 * Search order is the body part, then parts already read, then new parts from the stream. Any
	 * part passed over while incomplete is read to its end first, because the stream is
	 * sequential. For example, with start, att1 and att2 in the stream, a request for att2 reads
	 * att1 and att2, keeps both and returns att2.
	 */
	public MimePart readPartById(String _cid) {
		if(bodyPart != null){
			if(bodyPart.hasContentId(_cid)){
				return bodyPart;
			}
		}

		for(int i=0; i<attachments.size(); i++){
			MimePart part = (MimePart)attachments.get(i);
			if(part.hasContentId(_cid))
			{
				return part;
			}
			else if(!part.isComplete()){
				try{
					WsseComponent.readPartContent(part, partReader, boundary);
				}catch(IOException ioex){
					failWithException(1224, ioex);
				}
			}
		}

		MimePart part;
		// Returns null once the stream has no further part headers; every part read along the way
		// stays available in attachments.
		do{
			part = null;
			try{
				part = new MimePart();
				part.setTransferEncoding(transferEncoding.getText());
			}
			catch(IOException e){
				failWithException(1224, e);
			}
			if (!readNextBoundaryPart() || !readPartFromBoundary(part)){
				return null;
			}
			try{
				WsseComponent.readPartContent(part, partReader, boundary);
			}
			catch(IOException e){
				failWithException(1224, e);
			}

			// the start part is not kept as an attachment while no body part is set
			if(bodyPart != null || !part.hasContentId(startCid.getText())){
				attachments.add(part);
			}
		}while(!part.hasContentId(_cid));
		return part;
	}

	public String getSignedHeaderContent() {
		return signedHeaderContent.toString();
	}

	public void setSignedHeaderContent(String _signedHeaderContent) {
		// The encoding is set before the text so that later byte conversions use the message
		// encoding.
		signedHeaderContent.setEncoding(encoding);
		signedHeaderContent.setText(_signedHeaderContent);

		if(!StringUtil.isNullOrEmpty(_signedHeaderContent)){
			XmlDocument xd = new XmlDocument(null, new Object());
			xd.setPreserveWhitespace(true);
			xd.parse(_signedHeaderContent);

			// The Id of the root element is looked up as "Id", then "ID", then "id". An empty
			// argument leaves the previous signedElementId unchanged.
			String id = WsseUtil.getAttributeValue(xd.selectElement("/"), "Id");
			if(StringUtil.isNullOrEmpty(id)){
				id = WsseUtil.getAttributeValue(xd.selectElement("/"), "ID");
			}
			if(StringUtil.isNullOrEmpty(id)){
				id = WsseUtil.getAttributeValue(xd.selectElement("/"), "id");
			}

			setSignedElementId(id);
		}

	}

	public String getSignedBodyContent() {
		return signedBodyContent.toString();
	}

	public byte[] getSignedBodyBytes() {
		return signedBodyContent.toByteArray();
	}

	public void setSignedBodyContent(String _signedBodyContent) {
		signedBodyContent.setEncoding(encoding);
		signedBodyContent.setText(_signedBodyContent);
	}

	public void setSignedBodyBytes(byte[] _signedBodyContent) {
		signedBodyContent.setEncoding(encoding);
		signedBodyContent.setData(_signedBodyContent);
	}

	public void appendSecurityPath(TextBuffer _tb) {
		_tb.appendBuffer(securityPath);
	}

	public void setTransferEncoding(String _transferEncoding) {
		this.transferEncoding.setText(_transferEncoding);
	}

	public String getSignedElementId() {
		return signedElementId.getText();
	}

	public void setSignedElementId(String _signedElementId) {
		signedElementId.setText(_signedElementId);
	}

	public String getSoapPrefix() {
		return soapPrefix;
	}

	public void setSoapPrefix(String _soapPrefix) {
		soapPrefix = _soapPrefix;
	}

	public int getSoapVersion() {
		return soapVersion;
	}

	public void setSoapVersion(int _soapVersion) {
		soapVersion = _soapVersion;
	}

	public void setDigestMethod(String _digestMethod){
		// A URI is stored as given; any other name is turned into a URI by
		// DigestAlgorithmResolver.
		if(_digestMethod.startsWith("http://")){
			referenceDigestAlgorithm = _digestMethod;
		}
		else{
			TextBuffer tb = new TextBuffer();
			new DigestAlgorithmResolver(null, new Object()).resolveDigestUri(_digestMethod, tb);
			referenceDigestAlgorithm = tb.getText();
		}
	}

	public String getDigestMethod(){
		return referenceDigestAlgorithm;
	}

	public String getSignatureMethod() {
		return signatureMethod;
	}

	public void setSignatureMethod(String _signatureMethod) {
		if(_signatureMethod.startsWith("http://")){
			signatureMethod = _signatureMethod;
		}
		else{
			// Names are lowercased and mapped to a digest name before the resolver gives the
			// signature URI. "SHA-256" becomes "SHA256", an empty string is passed through
			// unchanged, and anything unknown fails with 601.
			String _val = _signatureMethod.toLowerCase();
			String digAl;
			if(_val.equals("")){
				digAl = _val;
			}
			else if(_val.equals("sha1") || _val.equals("sha-1") || _val.equals("1.3.14.3.2.26")){
				digAl = "SHA1";
			}
			else if(_val.equals("md5") || _val.equals("1.2.840.113549.2.5")){
				digAl = "MD5";
			}
			else if(_val.equals("sha-256") || _val.equals("sha256") || _val.equals("2.16.840.1.101.3.4.2.1")){
				digAl = "SHA256";
			}
			else if(_val.equals("sha-384") || _val.equals("sha384") || _val.equals("2.16.840.1.101.3.4.2.2")){
				digAl = "SHA384";
			}
			else if(_val.equals("sha-512") || _val.equals("sha512") || _val.equals("2.16.840.1.101.3.4.2.3")){
				digAl = "SHA512";
			}
			else if(_val.equals("sha-224") || _val.equals("sha224") || _val.equals("2.16.840.1.101.3.4.2.4")){
				digAl = "SHA224";
			}
			else{
				throw new ComponentException(601, "Unsupported signature algorithm.");
			}
			TextBuffer tb = new TextBuffer();
			new DigestAlgorithmResolver(null, new Object()).resolveSignatureUri(digAl, tb);
			signatureMethod = tb.getText();
		}
	}

	public PublicKeyHolder getSigningCertificate() {
		return signingCertificate;
	}

	public void setSigningCertificate(PublicKeyHolder _asymmetricKey) {
		signingCertificate = _asymmetricKey;
	}

	public boolean isEncryptHeaderPayload() {
		return encryptHeaderPayload;
	}

	public boolean isEncryptBodyPayload() {
		return encryptBodyPayload;
	}

	private String computeRefDigest(String _soap, String _rid, String _transform, String _prefixes, String _digMethod,
									String soapName, String soapNamespace)
	{
		logDebug("RefDigest, rid=" + _rid);
		logDebug("RefDigest, transform=" + _transform);
		logDebug("RefDigest, pref=" + _prefixes);
		String transformedref = WsseUtil.canonicalizeXmlDefault(_soap, "@Id="+_rid, _transform, _prefixes);
		if(StringUtil.isNullOrEmpty(transformedref)){
			transformedref = WsseUtil.canonicalizeXmlDefault(_soap, "@id="+_rid, _transform, _prefixes);
		}
		logDebug("RefDigest, transformedref=" + transformedref);

		String value = null;
		try {
			value = WsseUtil.computeDigest(StringUtil.encodeText(transformedref, this.encoding),
							  _digMethod.substring(_digMethod.indexOf('#')+1));
		}
		catch(CryptoException e){
			failWithException(1237, e);
		}
		logDebug("RefDigest, hash=" + value);
		return value;
	}

	private String transformSignature(String _transform, String _prefixes,
									String _path2Signature, String _digMethod, PublicKeyHolder _cert)
	{
		logDebug("TransformSignature, transform=" + _transform);
		logDebug("TransformSignature, pref=" + _prefixes);
		String value = null;
		logDebug("TransformSignature, path2Signature=" + _path2Signature);
		logDebug("TransformSignature, signMethod=" + _digMethod);

		// The target is the SignedInfo child of the Signature at _path2Signature, canonicalized
		// from the current soapBuffer text.
		String transformedSignature = WsseUtil.canonicalizeXmlDefault(soapBuffer.toString(), _path2Signature + "/" + "SignedInfo", _transform, _prefixes);
		logDebug("TransformSignature, tranformedSig=" + transformedSignature);

		// With a digest method, the canonical SignedInfo is signed with _cert to give the
		// SignatureValue text; a failure is reported as 1233.
		if(StringUtil.isNullOrEmpty(_digMethod)){
			value = transformedSignature;
		}else{
			try {
				value = WsseUtil.signData(transformedSignature, _cert, _digMethod);
			}
			catch(Exception e){
				failWithException(1233, e);
			}
		}

		return value;
	}

	/**
	 * Concatenates the nonce bytes, the Created text bytes and the password bytes, then hashes
	 * them with SHA1 through WsseUtil.computeDigest. The encoder and the verifier share this
	 * method, so both build the same input order.
	 */
	private static void computePasswordDigest(byte[] _nonce, String _created, String _password,
											  TextBuffer _dst) throws CryptoException{
		TextBuffer buffer = new TextBuffer();
		buffer.appendBytes(_nonce);
		buffer.appendBytes(StringUtil.toBytes(_created));
		buffer.appendBytes(StringUtil.toBytes(_password));
		_dst.setText(WsseUtil.computeDigest(buffer.getBytes(), "SHA1"));
	}

	private void writeUsernameToken(TextBuffer _dst){
		_dst.append(
			WsseUtil.fillTemplate("<{0}:UsernameToken {1}:Id=\"{2}\">", wssePrefix, wsuPrefix, WsseUtil.generateId()));

		if (StringUtil.isNullOrEmpty(getUsername()) == false) {
			_dst.append(WsseUtil.fillTemplate("<{0}:Username>{1}</{0}:Username>", wssePrefix, getUsername()));
		}

		String clearPassword = getPassword();
		String pwd = clearPassword;
		String passType = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordText";
		// For the digest type, the output order is Nonce (16 random bytes, base64), Created, then
		// Password. The digest uses the same nonce bytes and Created text that are written.
		if(passwordType == 0){
			passType = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest";
			byte[] nonce = EMPTY_BYTES;
			if(useNonce){
				nonce = CryptoUtil.randomBytes(16);
				String stringNonce = StringUtil.base64Encode(nonce);
				_dst.append(WsseUtil.fillTemplate("<{0}:Nonce EncodingType=\"{1}\">{2}</{0}:Nonce>", wssePrefix, "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary", stringNonce));
			}
			String created = WsseUtil.currentTimestamp();
			_dst.append(WsseUtil.fillTemplate("<{0}:Created>{1}</{0}:Created>", wsuPrefix, created));

			try{
				TextBuffer digestedPassword = new TextBuffer();
				WsseComponent.computePasswordDigest(nonce, created, clearPassword, digestedPassword);
				pwd = digestedPassword.getText();
			}
			catch(CryptoException ce){
				failWithException(1237, ce);
			}
		}
		_dst.append(WsseUtil.fillTemplate("<{0}:Password Type=\"{1}\">{2}</{0}:Password>", wssePrefix, passType, pwd));
		_dst.append(WsseUtil.fillTemplate("</{0}:UsernameToken>", wssePrefix));
	}

	/**
	 * Runs in two passes. A call with no body id writes the bare envelope, builds the Security
	 * header, signature and encryption from it, then calls itself with the same ids. That second
	 * call rewrites the envelope with the header and fills in the signature value.
	 */
	private void writeSoapEnvelope(
			String _headerXml, String _encryptedHeaderXml,
			String _encryptedBodyXml,
			String _headerId, String _bodyId) throws java.io.IOException {
		// The local writer collects the output; the soapWriter field is pointed at it, so
		// this.soapWriter and soapWriter are different objects here.
		SoapMessageWriter soapWriter = new SoapMessageWriter(transferEncoding.getText(), "");
		this.soapWriter.setOutputStream(soapWriter.getOutput());
		this.soapWriter.writeXmlDeclaration("1.0", true, false);
		if(StringUtil.isNullOrEmpty(soapPrefix)){
			setSoapPrefix("soapenv");
		}
		// SOAP 1.1 uses "1" for mustUnderstand; any other version uses "true".
		String mustUnderstand = "true";
		if(this.soapVersion == 1){
			mustUnderstand = "1";
		}

		// The actor or role attribute goes only on the Security block that carries the
		// UsernameToken. The main block built from startEltXml never has one.
		String securityStartTag = StringUtil.isNullOrEmpty(securityActor)?
			WsseUtil.fillTemplate("<{3}:Security xmlns:{3}=\"{0}\" xmlns:{4}=\"{1}\" {2}:mustUnderstand=\"{5}\" >",
				"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd",
				"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd",
				soapPrefix,
				wssePrefix,
				wsuPrefix,
				mustUnderstand):
            WsseUtil.fillTemplate("<{3}:Security xmlns:{3}=\"{0}\" xmlns:{4}=\"{1}\" {2}:mustUnderstand=\"{5}\" {2}:" + (this.soapVersion == 1 ? "actor" : "role") + "=\"" +
				securityActor + "\">",
				"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd",
				"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd",
				soapPrefix,
				wssePrefix,
				wsuPrefix,
				mustUnderstand);

        String startEltXml = WsseUtil.fillTemplate("<{3}:Security xmlns:{3}=\"{0}\" xmlns:{4}=\"{1}\" {2}:mustUnderstand=\"{5}\">",
				"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd",
				"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd",
				soapPrefix,
				wssePrefix,
				wsuPrefix,
				mustUnderstand);

		String endEltXml = "</" + wssePrefix + ":Security>";

		String soapNs = this.soapVersion==2 ? "http://www.w3.org/2003/05/soap-envelope" : "http://schemas.xmlsoap.org/soap/envelope/";

		this.soapWriter.startElement(
			soapPrefix + ":Envelope",
			soapNs);
		// The xsd and xsi prefixes declared here are those listed as inclusive prefixes when the
		// canonical forms below are digested and signed.
		this.soapWriter.writeAttribute("xmlns:xsd", "", "http://www.w3.org/1999/XMLSchema");
		this.soapWriter.writeAttribute("xmlns:xsi", "", "http://www.w3.org/1999/XMLSchema-instance");
		this.soapWriter.writeAttribute("xmlns:ds", "", "http://www.w3.org/2000/09/xmldsig#");
		this.soapWriter.writeAttribute("xmlns:xenc", "", "http://www.w3.org/2001/04/xmlenc#");
		this.soapWriter.startElement(soapPrefix + ":Header", soapNs);

		// The header id generated in the first pass is passed into the second pass, so the ids
		// that were digested match the final output.
		if (StringUtil.isNullOrEmpty(_headerId)) {
			_headerId = WsseUtil.generateId();
		}
		this.soapWriter.writeAttribute(wsuPrefix + ":Id", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd", _headerId);
		// The security XML built in the first pass comes first. Encrypted header data then
		// replaces the plain header content when it exists.
		if(!StringUtil.isNullOrEmpty(_headerXml)){
			this.soapWriter.writeEntityReference(_headerXml);
		}
		if (StringUtil.isNullOrEmpty(_encryptedHeaderXml) == false) {
			this.soapWriter.writeEntityReference(_encryptedHeaderXml);
		} else{
			if(this.signedHeaderContent.length() > 0){
				this.soapWriter.writeEntityReference(WsseUtil.selectXmlText(this.signedHeaderContent.toString(), "/", false));
			}

		}

		this.soapWriter.endElement();
		this.soapWriter.startElement(soapPrefix + ":Body", soapNs);

		// a generated body id marks the first pass, which builds the security header
		boolean generateBodyId = false;
		if (StringUtil.isNullOrEmpty(_bodyId)) {
			_bodyId = WsseUtil.generateId();
			generateBodyId = true;
		}

		// add body id
		PublicKeyHolder certSign = this.resolveSigningCertificate();
		boolean requiredIdSpecifed = !StringUtil.isNullOrEmpty(this.signingSoapBodyChildId);

		boolean addId = true;
		// The Body keeps its wsu:Id unless excludeBodyId is set and either a child id is being
		// signed or there is no signing certificate.
		if(this.excludeBodyId && (requiredIdSpecifed || certSign == null)){
			addId = false;
		}

		if(addId){
			this.soapWriter.writeAttribute(wsuPrefix + ":Id", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd", _bodyId);
		}

		if(!StringUtil.isNullOrEmpty(_encryptedBodyXml)){
			this.soapWriter.writeEntityReference(_encryptedBodyXml);
		} else{
			if(this.signedBodyContent.length() > 0){
				this.soapWriter.writeEntityReference(WsseUtil.selectXmlText(this.signedBodyContent.toString(), "/", false));
			}
		}

		this.soapWriter.endElement(); // body
		this.soapWriter.endElement(); // envelope

		this.soapWriter.endDocument();

		// soapBuffer now holds this pass's envelope, which the digests and the splice below read.
		this.soapBuffer.clear();
		this.soapBuffer.setEncoding(encoding);
		soapWriter.copyTo(this.soapBuffer);
		soapWriter.close();

		// Second pass: only the Signature under the first Security header is located. Its
		// SignedInfo is signed and the result replaces the text between the SignatureValue tags,
		// then the document is re-parsed.
		if (generateBodyId == false) {
			xmlDocument.reset();
			xmlDocument.setPreserveWhitespace(true);
			xmlDocument.parse(this.soapBuffer.toString());
			logDebug("WSSE Header:");
			logDebug(_headerXml);
			String securityPath = "/Envelope/Header/Security/Signature";
			if (xmlDocument.exists(securityPath)) {
				// With extraInclusivePrefixes "ns1" and prefix "soapenv" the list becomes "ns1
				// soapenv xsd xsi"; turning off inclusive namespaces clears it.
				String prefixes = StringUtil.isNullOrEmpty(extraInclusivePrefixes) ? "" : extraInclusivePrefixes + " ";
				prefixes = prefixes + this.soapPrefix + " xsd xsi";
				if ( !this.inclusiveNamespacesEnabled ) {
					prefixes = "";
				}
				String signatureValue = transformSignature("http://www.w3.org/2001/10/xml-exc-c14n#",
													   prefixes, securityPath, signatureMethod, certSign);

				XmlElement signatureNode = xmlDocument.selectElement(securityPath + "/SignatureValue");
				ByteBuffer buffer = new ByteBuffer();
				buffer.setEncoding(encoding);
				buffer.setText(xmlDocument.getSourceText(0, signatureNode.contentStart));
				buffer.append(signatureValue);
				buffer.append(xmlDocument.getSourceText(signatureNode.contentEnd, soapBuffer.toString().length()));
				soapBuffer = buffer;
				xmlDocument.reset();
				xmlDocument.setPreserveWhitespace(true);
				xmlDocument.parse(soapBuffer.toString());
			}
			logInfo("Root Soap:");
			logInfo(soapBuffer.toString());

			if(isDebugTarget("OutgoingMessage")) {
				logWriter.writeBytes(".oeb", soapBuffer.toByteArray());
			}

			return;
		}

		// First pass: the digests below are computed over the unsigned, unencrypted envelope just
		// written, so the signature covers plaintext.
		logDebug("Raw soap content:");
		logDebug(this.soapBuffer.toString());
		binaryTokenIds.clear();
		binaryTokenValueTypes.clear();
		binaryTokenEncodings.clear();

		String timeStampXml = "";
		String timestampId = "";
		if(this.timestampTtl > 0){
			timestampId = WsseUtil.generateId();
			timeStampXml = WsseUtil.buildTimestamp(this.timestampTtl, wsuPrefix, timestampId);
		}

		String signatureXml = null;
		Vector signedElements = new Vector();
		int tokenIdxToSign = -1;

		if (certSign != null) {
			String canonicalization = "http://www.w3.org/2001/10/xml-exc-c14n#";

			// The Timestamp is not yet in soapBuffer. Its digest is taken from a copy whose Header
			// holds only a Security element wrapping the Timestamp.
			if(!StringUtil.isNullOrEmpty(timeStampXml) && this.signTimestamp){
				String prefixes = "xsd xsi";
				if ( !this.inclusiveNamespacesEnabled) {
					prefixes = "";
				}

				String refId = timestampId;
				String fullDocument = startEltXml + timeStampXml + endEltXml;
				fullDocument =
					WsseUtil.replaceElementText(this.soapBuffer.toString(), "/Envelope/Header",
								fullDocument);
				String signedRef = computeRefDigest(fullDocument, refId,
					canonicalization, prefixes, referenceDigestAlgorithm, soapPrefix, soapNs);

				signedElements.add(
					WsseUtil.buildReference('#' + refId, canonicalization, prefixes, referenceDigestAlgorithm, signedRef));
			}

			// The header element is referenced by the Id found in setSignedHeaderContent.
			if(signHeaderPayload && signedHeaderContent.length() > 0){
				String prefixes = "xsd xsi";

				if ( !this.inclusiveNamespacesEnabled) {
					prefixes = "";
				}

				String refId = this.getSignedElementId();
				String signedRef = computeRefDigest(this.soapBuffer.toString(), refId,
					canonicalization, prefixes, referenceDigestAlgorithm, soapPrefix, soapNs);

				signedElements.add(WsseUtil.buildReference('#' + refId, canonicalization, prefixes,
					referenceDigestAlgorithm, signedRef));
			}

			String prefixes = StringUtil.isNullOrEmpty(extraInclusivePrefixes) ? "" : extraInclusivePrefixes + " ";
			prefixes = prefixes + "xsd xsi";
			if ( !this.inclusiveNamespacesEnabled ) {
				prefixes = "";

			}

			// The body reference targets the configured child id, or the Body's generated id when
			// none is set.
			String bodyToSign = this.signingSoapBodyChildId;
			if(!requiredIdSpecifed){
				bodyToSign = _bodyId;
			}
			String bodyNeedSign = computeRefDigest(this.soapBuffer.toString(), bodyToSign,
				canonicalization, prefixes, referenceDigestAlgorithm, soapPrefix, soapNs);
			signedElements.add(WsseUtil.buildReference('#' + bodyToSign, canonicalization, prefixes,
				referenceDigestAlgorithm, bodyNeedSign));

			// Add multipart to signing elements.
			for(int i=0; i<attachments.size(); i++){
				MimePart part = (MimePart)attachments.get(i);
				// Only parts flagged for signing get a "cid:" reference. The digest name is the
				// fragment of referenceDigestAlgorithm, and each such part is marked as signed.
				if(part.isSignRequired()){
					TextBuffer cid = new TextBuffer();
					part.getContentId(cid);
					String algorithm = referenceDigestAlgorithm;
					part.setDigestAlgorithm(algorithm.substring(algorithm.indexOf("#")+1));
					TextBuffer partContent = new TextBuffer();

					try{
						part.setTransferEncoding(transferEncoding.getText());
						part.computeDigest(partContent, true, null);
					}
					catch(IOException e){
						failWithException(1224, e);
					}
					signedElements.add(
						WsseUtil.buildReference("cid:" + cid.getText(), part.getTransform(), "", algorithm,
								   StringUtil.base64Encode(partContent.getBytes())));
					part.setSigned(true);
				}
			}

			for (int i = 0; i < extraSigningElements.size(); i++) {
				String nodeToSign = (String) extraSigningElements.get(i);
				if (StringUtil.isNullOrEmpty(nodeToSign) == false) {

					XmlDocument extra = new XmlDocument(null, context);

					extra.setPreserveWhitespace(true);
					extra.parse(nodeToSign);
					// An element without an Id gets a generated wsu:Id. The changed XML is stored
					// back, so the id that is digested here is also the one written into the
					// header later.
					String nodeId = WsseUtil.getAttributeValue(extra.selectElement("/"), "Id");
					if(StringUtil.isNullOrEmpty(nodeId)){
						nodeId = WsseUtil.generateId();
						nodeToSign = WsseUtil.insertAttribute(nodeToSign, "/", "Id",
							"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd", "wsu", nodeId);
						extraSigningElements.setElementAt(nodeToSign, i);
					}

					String extraPrefixes = "xsd xsi";
					if ( !this.inclusiveNamespacesEnabled ) {
						extraPrefixes = "";

					}

					String refId = nodeId;
					String extraSignedRef = computeRefDigest(nodeToSign, refId, canonicalization,
						extraPrefixes, referenceDigestAlgorithm, soapPrefix, soapNs);

					signedElements.add(WsseUtil.buildReference('#' + refId, canonicalization, extraPrefixes,
						referenceDigestAlgorithm, extraSignedRef));
				}
			}
		}
		else{
			// Without a signing certificate, every attachment is marked unsigned.
			for(int i=0; i<attachments.size(); i++){
				MimePart part = (MimePart)attachments.get(i);
				part.setSigned(false);
			}
		}

		if(signedElements.size() > 0){
			// Format 1 or 3 adds a BinarySecurityToken and records its index, so the token is
			// written just before the Signature. A fresh id then replaces the one passed to
			// buildKeyInfo before buildSignature runs.
			String signedInfoId = WsseUtil.generateId();
			String keyInfoId = "STR-" + WsseUtil.generateId();
			String keyInfoSecurityTokenId = "";
			// keyInfoSecurityTokenId
			if(this.getSigningTokenFormat() == 1){
				keyInfoSecurityTokenId = WsseUtil.generateId();
				addBinaryToken(keyInfoSecurityTokenId, "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509v3", certSign);
				tokenIdxToSign = binaryTokenIds.size() - 1;
			}else if(this.getSigningTokenFormat() == 3){
				keyInfoSecurityTokenId = WsseUtil.generateId();
				addBinaryToken(keyInfoSecurityTokenId, "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509PKIPathv1", certSign);
				tokenIdxToSign = binaryTokenIds.size() - 1;
			}

			String keyInfoXml = WsseUtil.buildKeyInfo(this.getSigningTokenFormat(), signedInfoId, keyInfoId,
							  wssePrefix, wsuPrefix, certSign, "#" + keyInfoSecurityTokenId, useKeyIdentifier);

			signedInfoId = WsseUtil.generateId();
			String prefixes = StringUtil.isNullOrEmpty(extraInclusivePrefixes) ? "" : extraInclusivePrefixes + " ";
			prefixes = prefixes + soapPrefix + " xsd xsi";
			if ( !this.inclusiveNamespacesEnabled ) {
				prefixes = "";

			}
			signatureXml = WsseUtil.buildSignature(signedInfoId, "http://www.w3.org/2001/10/xml-exc-c14n#", prefixes,
									  signatureMethod, signedElements, "",
									  keyInfoXml);

		}

		Vector encryptedParts = new Vector();
		Vector encryptedKeys = new Vector();
		Vector encryptedKeyNodeIndexes = new Vector();

		String encryptedHeader = null;
		String encryptedBody = null;

		// One symmetric key is generated per message, and only the first recipient certificate
		// wraps it. The header is encrypted only when encryptHeaderPayload is set, the body when
		// encryptBodyPayload is set (true by default).
		if (recipientCertificates != null && recipientCertificates.size() > 0) {
			boolean generatedKey = false;
			SymmetricKey secretKey = new SymmetricKey();
			try {
				WsseUtil.generateKey(encryptionAlgorithm, secretKey);
				if(this.logLevel >= 2){
					logDebug("Generated symmetric key:" + StringUtil.toHex(secretKey.getKeyBytes()));
				}
			}
			catch (Exception e) {
				failWithException(1235, e);
			}

			if (isEncryptHeaderPayload() && signedHeaderContent.length() > 0) {
				encryptedHeader = StringUtil.base64Encode(WsseUtil.encryptBytes(WsseUtil.selectXmlText(this.signedHeaderContent.toString(), "/", false), encryptionAlgorithm, secretKey));
				generatedKey = true;
			}
			if (isEncryptBodyPayload() && signedBodyContent.length() > 0) {
				encryptedBody = StringUtil.base64Encode(WsseUtil.encryptBytes(WsseUtil.selectXmlText(this.signedBodyContent.toString(), "/", false), encryptionAlgorithm, secretKey));
				generatedKey = true;
			}

			for (int i = 0; i < attachments.size(); i++) {
				MimePart part = (MimePart) attachments.get(i);
				if (part.isEncryptRequired()) {
					try {
						part.encrypt(secretKey, encryptionAlgorithm);
					}
					catch (IOException e) {
						failWithException(1224, e);
					}
					generatedKey = true;
				}
			}

			// An EncryptedKey is built only when something was actually encrypted. Each
			// EncryptedData id is added to its reference list.
			if(generatedKey){
				String encryptedKeyId = WsseUtil.generateId();
				Vector refs = new Vector();
				if(!StringUtil.isNullOrEmpty(encryptedHeader)){
					String id = WsseUtil.generateId();
					encryptedHeader = WsseUtil.buildEncryptedData(id, encryptionAlgorithm, "#" + encryptedKeyId,
						encryptedHeader, wssePrefix);
					refs.add("#" + id);
				}

				if(!StringUtil.isNullOrEmpty(encryptedBody)){
					String id = WsseUtil.generateId();
					encryptedBody = WsseUtil.buildEncryptedData(id, encryptionAlgorithm, "#" + encryptedKeyId,
						encryptedBody, wssePrefix);
					refs.add("#" + id);
				}

				for (int j = 0; j < attachments.size(); j++) {
					MimePart part = (MimePart) attachments.get(j);
					if ( part.isEncryptRequired() ) {
						TextBuffer contentId = new TextBuffer();
						part.getContentId(contentId);
						String cid = WsseUtil.generateId();
						TextBuffer contentType = new TextBuffer();
						part.getContentType(contentType);

						// Each encrypted attachment keeps its original content type in the
						// EncryptedData and refers to the part by Content-ID, while the part
						// itself becomes application/octet-stream.
						String encAttachment = WsseUtil.buildEncryptedAttachmentData(cid, encryptionAlgorithm, "#" + encryptedKeyId,
							contentType.getText(), "cid:" + contentId.getText(),
														  "http://docs.oasis-open.org/wss/oasis-wss-SwAProfile-1.1#Attachment-Ciphertext-Transform", wssePrefix);
						part.setContentType("application/octet-stream");
						encryptedParts.add(encAttachment);
						refs.add("#" + cid);
					}
				}

				PublicKeyHolder cert = (PublicKeyHolder)this.recipientCertificates.get(0);
				TextBuffer dgstMethod = new TextBuffer();
				// The OAEP digest URI comes from digestAlgorithm; the SHA1 URI is used when the
				// resolver returns nothing.
				new DigestAlgorithmResolver(null, new Object()).resolveDigestUri(this.digestAlgorithm, dgstMethod);

				if(dgstMethod.length() == 0){
					dgstMethod.setText("http://www.w3.org/2000/09/xmldsig#sha1");
				}

				String encryptedKey = WsseUtil.signKeyBytes(secretKey, keyEncryptionAlgorithm,
					dgstMethod.getText(), oaepDigestAlgorithm, cert, inclusiveNamespacePrefixes);

				String refId = "STR-" + WsseUtil.generateId();
				// Formats 1 and 3 add a token for the recipient certificate and record its index,
				// which the output loop below uses to place it before the EncryptedKey.
				String tokenId = "";
				// tokenId
				if(this.getEncryptionTokenFormat() == 1){
					tokenId = WsseUtil.generateId();
					addBinaryToken(tokenId, "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509v3", cert);
					encryptedKeyNodeIndexes.add(Integer.valueOf(binaryTokenIds.size() - 1));
				}else if(this.getEncryptionTokenFormat() == 3){
					tokenId = WsseUtil.generateId();
					addBinaryToken(tokenId, "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509PKIPathv1", cert);
					encryptedKeyNodeIndexes.add(Integer.valueOf(binaryTokenIds.size() - 1));
				}
				String keyInfoId = WsseUtil.generateId();
				String keyInfo = WsseUtil.buildKeyInfo(this.getEncryptionTokenFormat(), keyInfoId, refId,
								  wssePrefix, wsuPrefix, cert, "#" + tokenId, useKeyIdentifier);

				encryptedKeys.add(WsseUtil.buildEncryptedKey(encryptedKeyId, keyEncryptionAlgorithm,
					dgstMethod.getText(), oaepDigestAlgorithm,
					encryptedKey, refs, inclusiveNamespacePrefixes, keyInfo));
			}
		}

		TextBuffer securityXml = new TextBuffer();

		// Either usePassword or a non-empty username produces a UsernameToken, and an empty
		// password then fails with 1241. The token sits in its own Security block.
		if(this.isUsePassword() || !StringUtil.isNullOrEmpty(this.getUsername())){
			if(StringUtil.isNullOrEmpty(this.getPassword())){
				failWithMessage(1241, "Password is empty.");
			}
			TextBuffer tokenXml = new TextBuffer();
			writeUsernameToken(tokenXml);
			if(tokenXml.length() > 0){
				securityXml.append(securityStartTag);
				securityXml.append(tokenXml.getText());
				securityXml.append(endEltXml);
			}
		}

		// Main block order: Timestamp, extra elements, each token plus EncryptedKey,
		// encrypted-attachment data, then the signing token and Signature.
		TextBuffer outputTB = new TextBuffer();
		boolean securityNotEmpty = false;
		outputTB.append(startEltXml);
		if(!StringUtil.isNullOrEmpty(timeStampXml)){
			outputTB.append(timeStampXml);
		}
		for(int i=0; i<extraSigningElements.size(); i++){
			String nodeXml = (String)extraSigningElements.get(i);
			if(!StringUtil.isNullOrEmpty(nodeXml)){
				outputTB.append(nodeXml);
			}
		}

		if (encryptedKeys.size() > 0) {
			for (int j = 0; j < encryptedKeys.size(); j++) {
				// A key without its own recorded index reuses index 0, and an index outside the
				// token list writes no token.
				if(encryptedKeyNodeIndexes.size()>0){
					int ii = 0;
					if(j < encryptedKeyNodeIndexes.size()){
						ii = ((Integer)encryptedKeyNodeIndexes.get(j)).intValue();
					}
					if(ii >= 0 && ii < binaryTokenIds.size()){
						outputTB.append(
							WsseUtil.buildBinarySecurityToken((String)binaryTokenIds.get(ii), wssePrefix,
							wsuPrefix, "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary",
							(String)binaryTokenValueTypes.get(ii),
							(String)binaryTokenEncodings.get(ii)));
					}
				}
				outputTB.append(encryptedKeys.get(j).toString());
				securityNotEmpty = true;
			}
		}

		if (encryptedParts.size() > 0) {
			for (int j = 0; j < encryptedParts.size(); j++) {
				outputTB.append(encryptedParts.get(j).toString());
				securityNotEmpty = true;
			}
		}

		if (!StringUtil.isNullOrEmpty(signatureXml)) {
			if(tokenIdxToSign >= 0 && tokenIdxToSign < binaryTokenIds.size()){
				outputTB.append(
					WsseUtil.buildBinarySecurityToken((String)binaryTokenIds.get(tokenIdxToSign), wssePrefix,
					wsuPrefix, "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary",
					(String)binaryTokenValueTypes.get(tokenIdxToSign),
					(String)binaryTokenEncodings.get(tokenIdxToSign)));
			}
			outputTB.append(signatureXml);
			securityNotEmpty = true;
		}
		outputTB.append(endEltXml);
		// securityNotEmpty is set only by keys, encrypted parts or a signature, so a block holding
		// just a Timestamp or extra elements is dropped.
		if (securityNotEmpty == false) {
			outputTB.clear();
		}

		// The UsernameToken Security block always follows the main block.
		outputTB.append(securityXml.getText());

		// Passing the ids from this pass makes the recursive call take the second-pass branch.
		writeSoapEnvelope(outputTB.getText(), encryptedHeader, encryptedBody, _headerId, _bodyId);
	}

	/**
	 * Adds an entry to the three parallel token lists. The value is the certificate's public key
	 * blob, or its PKIPath encoding for the PKIPathv1 type, as base64 text.
	 */
	private void addBinaryToken(String securityTokenId, String securityTokenValueType, PublicKeyHolder certSign)
	{
		binaryTokenIds.add(securityTokenId);
		binaryTokenValueTypes.add(securityTokenValueType);
		byte[] bytes = certSign.getPublicKeyBlob();
		if(securityTokenValueType.equals("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509PKIPathv1")){
			bytes = CertificateUtil.toPkiPath(certSign);
		}
		binaryTokenEncodings.add(StringUtil.normalizeBase64(StringUtil.toBase64(bytes, false)));
	}

	public void writeContentType(TextBuffer _dst) {
		// Each multipart call generates a new start Content-ID, but the boundary is generated only
		// while empty. An example result is: Content-Type: multipart/related;
		// boundary="NSMIMEBoundary_X"; type="application/soap+xml"; start="<Y>".
		if (isMultipart()) {
			startCid.setText(WsseUtil.generateId());

			if (boundary.length() == 0) {
				boundary.setText("NSMIMEBoundary_" + WsseUtil.generateId());
			}

			_dst.append("Content-Type: multipart/related; boundary=\"");
			_dst.append(boundary.getText());
			_dst.append("\"; type=\"application/soap+xml\"; start=\"<");
			_dst.append(startCid.getText());
			_dst.append(">\"");

			// The header text is also appended to startHeader, which labels the debug stream
			// output.
			startHeader.appendBuffer(_dst);
		} else {
			// In the single-part case the destination is overwritten instead of appended to.
			_dst.setText("Content-Type: application/soap+xml; charset=UTF-8");
		}

	}

	private boolean isMultipart() {
		// With the default enableSendingSoap of false, output is always multipart; even with it
		// true, any attachment forces multipart.
		return attachments.size() > 0 || !this.enableSendingSoap;
	}

	public void writeMultipartBody() throws java.io.IOException {
		// A new body part with the start Content-ID is built for each write. Its content can only
		// be set after writeSoapEnvelope has filled soapBuffer.
		bodyPart = new MimePart();
		bodyPart.setTransferEncoding(transferEncoding.getText());

		bodyPart.setContentId("<" + startCid.getText() + ">");
		bodyPart.setContentType("application/soap+xml; charset=UTF-8");
		bodyPart.setBufferSize(this.getBufferSize());
		writeSoapEnvelope((String)null, (String)null, (String)null, (String)null, (String)null);
		// Need to call this after write envelope.
		bodyPart.setContent(soapBuffer.toByteArray());
		String sep = "--" + boundary.getText();

		OutputStream fos = outputStream;
		if(isDebugTarget("Outgoing")) {
			fos = new DebugOutputStream(outputStream, logWriter, ".out", startHeader.getText());
		}

		// Single-part output is the envelope bytes alone, with no boundaries or part headers.
		if(!isMultipart()){
			fos.write(soapBuffer.toByteArray());
			return;
		}
		else{
			// For boundary "B" the layout is "--B", CRLF, the body part, CRLF, the same for each
			// attachment, then "--B--" and CRLF.
			fos.write(StringUtil.toBytes(sep));
			fos.write(CRLF);

			bodyPart.setTransferEncoding(transferEncoding.getText());
			bodyPart.writeTo(fos);
			fos.write(CRLF);

			for (int i = 0; i < attachments.size(); i++) {
				MimePart part = (MimePart) attachments.get(i);
				fos.write(StringUtil.toBytes(sep));
				fos.write(CRLF);

				part.setTransferEncoding(transferEncoding.getText());
				part.writeTo(fos);
				fos.write(CRLF);
			}

			fos.write(StringUtil.toBytes(sep));
			fos.write(StringUtil.toBytes("--"));
			fos.write(CRLF);

		}
	}

	/**
	 * Builds the body part the same way as writeMultipartBody, but returns a stream over this
	 * component instead of writing to outputStream.
	 */
	public InputStream openSoapStream() throws java.io.IOException {
		bodyPart = new MimePart();
		bodyPart.setTransferEncoding(transferEncoding.getText());

		bodyPart.setContentId("<" + startCid.getText() + ">");
		bodyPart.setContentType("application/soap+xml; charset=UTF-8");
		bodyPart.setBufferSize(this.getBufferSize());
		writeSoapEnvelope((String) null, (String) null, (String) null, (String) null, (String) null);
		// Need to call this after write envelope.
		bodyPart.setContent(soapBuffer.toByteArray());

		if(isDebugTarget("Outgoing")) {
				return new DebugInputStream(new SoapStreamSource(this), logWriter, ".out", startHeader.getText());
		}
		return new SoapStreamSource(this);
	}

	public boolean isDebugTarget(String _item){
		// Debug output needs a log writer. The filter matches if it contains "all" or the item
		// name, ignoring case. A filter of "IncomingMessage" therefore matches both "Incoming" and
		// "IncomingMessage", while "Incoming" alone does not match "IncomingMessage".
		if(logWriter == null){
			return false;
		}
		return debugFilter.toLowerCase().indexOf("all".toLowerCase())!= -1 ||
			    debugFilter.toLowerCase().indexOf(_item.toLowerCase()) != -1;
	}

	public void setExtraInclusivePrefixes(String _extraInclusivePrefixes) {
		this.extraInclusivePrefixes = _extraInclusivePrefixes;
	}

	public void setLogLevel(int _logLevel) {
		this.logLevel = _logLevel;
	}

	public boolean isSigned() {
		return signed;
	}

	public boolean isDecrypted() {
		return decrypted;
	}

	public MimePart getEncryptedPart() {
		return bodyPart;
	}

	public String getUsername() {
		return this.username;
	}

	public void setUsername(String _username) {
		username = _username;
	}

	public String getPassword() {
		return this.password;
	}

	public void setPassword(String _password) {
		password = _password;
	}

	public void setSecurityActor(String _role){
		securityActor = _role;
	}

	public boolean isUsePassword() {
		return usePassword;
	}

	public void setUsePassword(boolean _usePassword) {
		this.usePassword = _usePassword;
	}

	public int getPasswordType() {
		return passwordType;
	}

	public void setPasswordType(int _passwordType) {
		this.passwordType = _passwordType;
	}

	public boolean isUseNonce() {
		return useNonce;
	}

	public void setUseNonce(boolean _alwaysUseNonce) {
		this.useNonce = _alwaysUseNonce;
	}

	// levels passed to the listener: "INFO", "DEBUG", "ERROR"
	private void logDebug(String _message){
		// Debug, info and error lines go to the ".log" file when the filter selects "log", and to
		// the listener at every allowed level.
		if(this.logLevel < 2){
			return;
		}
		if(isDebugTarget("log")) {
			logWriter.writeText(".log", "[DEBUG]" + _message + "\r\n");
		}
		notifyListener("DEBUG", _message);
	}

	private void logInfo(String _message){
		if(this.logLevel < 1){
			return;
		}
		if(isDebugTarget("log")) {
			logWriter.writeText(".log", "[INFO]" + _message + "\r\n");
		}
		notifyListener("INFO", _message);
	}

	private void logError(String _message){
		if(this.logLevel < 0){
			return;
		}
		if(isDebugTarget("log")) {
			logWriter.writeText(".log", "[ERROR]" + _message + "\r\n");
		}
		notifyListener("ERROR", _message);
	}

	/**
	 * Reads in 3072-byte chunks, appending base64 text for each chunk while the stream reports
	 * more available bytes. The result goes to the log and to the listener as an ERROR entry.
	 */
	private void logStream(InputStream _input) throws IOException {
		if(this.logLevel < 0){
			return;
		}

		String buf = "";
		if(_input != null){
			int MAX_SIZE = 256*12;
			final byte[] buff = new byte[MAX_SIZE];
			while(true){
				int rd = _input.read(buff);
				if(rd > 0){
					buf += StringUtil.base64Encode(buff);
					if(_input.available() > 0)continue;
				}
				break;
			}
		}
		if(isDebugTarget("log")) {
			logWriter.writeText(".log", "[ERROR]\r\n" + buf + "\r\n");
		}
		notifyListener("ERROR", buf);
	}

	private void failWithMessage(int _errorCode, String _errorMessage){
		// Always throws after logging, so callers such as readPartById and decryptEncryptedData go
		// on using a value checked just before as if it were non-null.
		logError(_errorMessage);
		throw new ComponentException(_errorCode, _errorMessage);

	}

	private void failWithException(int _errorCode, Exception _e){

		// Only the exception's message is kept; the new ComponentException gets the given code.
		failWithMessage(_errorCode, _e.getMessage());

	}

	public void reportError(int _errorCode, String _errorMessage){
		// The error is logged at INFO level as "Error[code]: message", then passed to fireError.
		TextBuffer tb = new TextBuffer();
		tb.setText("Error[");
		tb.append(_errorCode);
		tb.append("]: ");
		tb.append(_errorMessage);

		logInfo(tb.getText());
		fireError(_errorCode, _errorMessage);
	}

	/**
	 * A KeyIdentifier is looked up in the 1.1 namespace, then 1.0. It must be Base64Binary or the
	 * call fails with 1244. The decoded bytes are re-encoded by KeyIdentifierEncoder, and a null
	 * KeyInfo or no identifier gives an empty string.
	 */
	private String getKeyIdentifier(XmlElement _keyInfo){
		String keyId = "";
		if(_keyInfo == null){
			return keyId;
		}

		XmlElement vNode = null;

		vNode = WsseUtil.findFirstElement(_keyInfo, "KeyIdentifier", "http://docs.oasis-open.org/wss/oasis-wss-wssecurity-secext-1.1.xsd");

		if(vNode == null){
			vNode = WsseUtil.findFirstElement(_keyInfo, "KeyIdentifier", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd");
		}

		if(vNode != null){
			String encodedKeyId = vNode.getText();
			String encodeType = WsseUtil.getAttributeValue(vNode, "EncodingType");
			if(!encodeType.equals("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary")){
				failWithMessage(1244, "KeyIdentifier encoding type not supported:" + encodeType);
			}
			TextBuffer tb = new TextBuffer();
			byte[] s = StringUtil.decodeBase64(encodedKeyId);
			KeyIdentifierEncoder.encode(s, s.length, tb);
			keyId = tb.getText();
		}
		return keyId;
	}

	private PublicKeyHolder getKeyReferenceCertificate(XmlElement _keyInfo){
		// Only a Reference in the WSS 1.0 namespace counts; without one the method returns null
		// and callers fall back to the issuer and serial text.
		XmlElement secTokenRef = WsseUtil.findFirstElement(_keyInfo, "Reference", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd");
		if(secTokenRef == null){
				return null;
		}

		String tokenRef = WsseUtil.getAttributeValue(secTokenRef, "URI");
		String tokenType = WsseUtil.getAttributeValue(secTokenRef, "ValueType");
		if(!tokenRef.startsWith("#")){
			failWithMessage(1238, "The key reference URI is not supported: " + tokenRef);
		}

		if(!StringUtil.isNullOrEmpty(tokenType)){
			if(!"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509v3".equals(tokenType) &&
				!"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509PKIPathv1".equals(tokenType)){
				failWithMessage(1238, "The key reference type is not supported: " +
										tokenType);
			}
		}

		String tokenValue = null;

		String tokenValueType = "";
		tokenRef = tokenRef.substring(1);
		// The "#id" target is looked up among the tokens that processSecurityHeaders collected, so
		// this must run after that collection.
		for(int i=0; i<this.binaryTokenIds.size(); i++){
			if(binaryTokenIds.get(i).equals(tokenRef)){
				tokenValue = (String)binaryTokenEncodings.get(i);
				tokenValueType = (String)binaryTokenValueTypes.get(i);
				break;
			}
		}

		if(StringUtil.isNullOrEmpty(tokenValue)){
			failWithMessage(1238, "Cannot find the binary token for id: " + tokenRef);
		}

		if(!StringUtil.isNullOrEmpty(tokenValueType)){
			if(!"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509v3".equals(tokenValueType) &&
				!"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509PKIPathv1".equals(tokenValueType)){
				failWithMessage(1238, "The key reference type is not supported: " +
										tokenValueType);
			}
		}

		// When both the reference and the token state a type, they must agree. Only the
		// reference's ValueType selects PKIPath decoding, so a token whose reference states no
		// type is read as a single certificate.
		if(!StringUtil.isNullOrEmpty(tokenType)){
			if(!tokenType.equals(tokenValueType)){
				failWithMessage(1238, "The binary token value type is not correct, expected:" +
										tokenType + ", but was: " + tokenValueType);
			}
		}

		if(StringUtil.isNullOrEmpty(tokenType) && StringUtil.isNullOrEmpty(tokenValueType)){
			failWithMessage(1238, "The key reference type is not specified.");
		}
		byte [] bytes = StringUtil.decodeBase64(tokenValue);

		if("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509PKIPathv1".equals(tokenType)){
			return new PublicKeyHolder(7, CertificateUtil.fromPkiPath(bytes), "", "*");
		}
		else{
			return new PublicKeyHolder(bytes);
		}
	}

	private void processRecipientKeyInfo(int _ndx, String _encrEnc){
		// Issuer and serial number from a referenced token replace the X509 text in KeyInfo. The
		// listener then also receives the key identifier and the data encryption method URI.
		XmlElement keyInfoNode = WsseUtil.findFirstElement(xmlDocument.selectElement(encryptedKeyPaths.get(_ndx).toString()),
			"KeyInfo", "http://www.w3.org/2000/09/xmldsig#");
		logDebug("Recipient Key info:");
		logDebug(xmlDocument.getSourceText(keyInfoNode.startOffset, keyInfoNode.endOffset));

		PublicKeyHolder cert = getKeyReferenceCertificate(keyInfoNode);
		if(securityListener != null){
			String issuerName = WsseUtil.findElementText(keyInfoNode, "X509IssuerName",
										   "http://www.w3.org/2000/09/xmldsig#");
			String serialNumber = WsseUtil.findElementText(keyInfoNode, "X509SerialNumber",
												 "http://www.w3.org/2000/09/xmldsig#");

			if(cert != null){
				issuerName = cert.getIssuer();
				serialNumber = cert.getSerialNumber();
			}
			securityListener.onRecipientKeyInfo(issuerName, serialNumber
				, getKeyIdentifier(keyInfoNode), _encrEnc);
		}
	}

	private void processSignerKeyInfo(XmlElement _keyInfo){
		logDebug("Signer Key info:");
		logDebug(xmlDocument.getSourceText(_keyInfo.startOffset, _keyInfo.endOffset));

		// Without a listener, no callback is made and the certificate found in the message is not
		// kept.
		PublicKeyHolder cert = getKeyReferenceCertificate(_keyInfo);
		if(securityListener != null){
			String issuerName = WsseUtil.findElementText(_keyInfo, "X509IssuerName",
										   "http://www.w3.org/2000/09/xmldsig#");
			String serialNumber = WsseUtil.findElementText(_keyInfo, "X509SerialNumber",
												 "http://www.w3.org/2000/09/xmldsig#");

			byte[] vCert = EMPTY_BYTES;
			if(cert != null){
				issuerName = cert.getIssuer();
				serialNumber = cert.getSerialNumber();
				vCert = cert.getPublicKeyBlob();
			}
			securityListener.onSignerKeyInfo(issuerName, serialNumber
				, getKeyIdentifier(_keyInfo), vCert);

			// A message certificate becomes the verification certificate only when none was
			// configured, which in turn triggers the chain check in verifySignature.
			if(getVerificationCertificate() == null){
				setVerificationCertificate(cert);
			}
		}
	}

	private void validateUsernameToken(String _user, String[] _password, String _passwordType, boolean[] _result)
	{
		// The listener may change _password[0] and _result[0]; without a listener both keep their
		// input values.
		if(securityListener != null){
			securityListener.onUsernameToken(_user, _password, _passwordType, _result);
		}
	}

	private void notifyListener(String _logLevel, String _message){
		// Every log line at an allowed level reaches the listener, whatever the debug filter says.
		if(securityListener != null){
			securityListener.onLog(_logLevel, _message);
		}
	}

}
