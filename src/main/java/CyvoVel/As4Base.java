package CyvoVel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * The class is abstract, so a concrete component decides when to call readMessage, parseMessage,
 * buildMessage, createReceipt and raiseErrors. This class keeps the state those calls share and
 * answers named configuration settings in handleConfig, which passes unknown names to the parent.
 */
abstract class As4Base extends StatefulComponent implements EdiConfigurable, ComponentEventListener {

  /************************************************************************************
   * Variables
   ***********************************************************************************/

  protected int mode;
  /**
   * Profile number, checked by setProfile to be 0, 1 or 2. Profile 1 leaves out RefToMessageId and
   * writes an empty ConversationId in writeUserMessage.
   */
  protected int profile;

  /**
   * Sender party. writeUserMessage reads it; parseUserMessage fills it. The first id also expands
   * the %As4From% macro in appendTo.
   */
  protected PartyInfo fromParty;
  /**
   * Receiver party, written after the sender inside PartyInfo. Like fromParty, it is cleared
   * before each parsed UserMessage.
   */
  protected PartyInfo toParty;

  /**
   * UserMessage id. It comes from setMessageId, from the parsed MessageInfo, or is generated by
   * writeUserMessage or appendTo when empty. It also names duplicate-marker files and can expand
   * the %messageid% log macro.
   */
  protected String messageId;
  protected String lastMessageId;
  protected String timestamp;
  protected String refToMessageId;
  /**
   * True only after setMessageId. writeUserMessage keeps the id only when this is true, and
   * assignMessageId skips moving log files when the id was set explicitly.
   */
  protected boolean messageIdSet;

  /**
   * Pull signal fields. For outgoing messages the setters supply the optional PullRequest
   * children; for incoming ones parsePullRequest and parseSignalMessage overwrite them.
   */
  protected String pullMessageId;
  protected String pullTimestamp;
  protected String pullRefToMessageId;

  protected String pullConversationId;

  protected String pullAgreementRef;
  protected String pullService;
  protected String pullServiceType;
  protected String pullAction;

  /**
   * Ids and timestamps of the receipt and error signals. buildMessage generates new ones for
   * outgoing signals; parseSignalMessage copies them from an incoming signal's MessageInfo.
   */
  protected String receiptMessageId;
  protected String receiptTimestamp;
  protected String errorMessageId;
  protected String errorTimestamp;

  /**
   * Full SOAP text of a sent message that a later receipt is checked against. validateReceipt
   * loads it from asyncReceiptInfoDir when it and originalMessageId are not both set.
   */
  protected String originalMessage;
  protected String originalMessageId;
  protected String agreementRef;
  protected String agreementRefType;
  protected String agreementRefPMode;

  protected String service;
  protected String serviceType;
  protected String action;
  protected String conversationId;
  protected String mpc;

  /**
   * Holds MessageProperty objects written to, or parsed from, the UserMessage MessageProperties
   * element.
   */
  protected Vector messageProperties;
  /**
   * Holds PayloadPart objects. Parts marked outgoing are sent; parts parsed from a message are
   * marked not outgoing and get their content from resolvePayloads.
   */
  protected Vector payloadParts;
  /**
   * Holds ErrorSignal entries, both those raised locally by addError and those parsed from
   * incoming Error signals. Entries still pending are sent by the next buildMessage.
   */
  protected Vector errors;

  /**
   * createdReceipt is the receipt this side builds for a received UserMessage; parsedReceipt is
   * the last Receipt read from an incoming signal.
   */
  protected MessageReceipt createdReceipt;
  protected MessageReceipt parsedReceipt;

  /**
   * When true, the input stream belongs to this object. The failure path of readMessage and the
   * finally block of parseMessage then close it, set inputStream to null and clear this flag.
   */
  protected boolean inputOwned;

  private PublicKeyHolder signingCertificate;
  private String signatureAlgorithm;
  private PublicKeyHolder decryptionCertificate;
  private PublicKeyHolder verificationCertificate;
  /**
   * Certificates passed to the outgoing builder when the list is not empty. A non-empty list also
   * makes each payload include certificates.
   */
  private Vector signerCaCerts;

  /**
   * Set by parseUserMessage and cleared by resetReceiptState. resolvePayloads copies payloads and
   * creates a receipt only while it is true.
   */
  private boolean userMessageFound;

  private String componentName;

  /**
   * Passed to each outgoing PayloadData as its close-stream setting. When true, writeUserMessage
   * also closes the source streams of the body part and of compressed parts once their content has
   * been read.
   */
  private boolean closeStreamAfterProcessing;
  private String logOptions;

  protected ConfigStore configStore;
  private int logLevel;

  /**
   * Source that readMessage hands to messageBuilder. setInputBytes wraps a byte array in it, and
   * it is null when there is nothing to read.
   */
  protected InputStream inputStream;
  private byte[] messageBytes;
  /**
   * List of pull ids, joined into and split from delimited text by ListUtil and passed to
   * messageBuilder before each read.
   */
  protected Vector pullList;
  /**
   * Folder for sent messages kept for asynchronous receipt checks. An empty value turns off
   * saving, loading and deleting these files.
   */
  private String asyncReceiptInfoDir;
  /**
   * Folder used by resolvePayloads to write an incoming payload to a file when the part has no
   * output stream of its own.
   */
  private String tempDirectory;

  /**
   * When true and compressionType is 1, XML payloads are gzip-compressed too; otherwise only
   * non-XML payloads are. It is exposed as the CompressXmlPayloads setting.
   */
  private boolean compressNonGzip;

  protected boolean bufferRequest;

  private String encryptionAlgorithm;
  private String keyEncryptionAlgorithm;
  private String digestAlgorithm;
  private String referenceHashAlgorithm;
  private String oaepDigestAlgorithm;
  private String oaepParams;
  private int compressionType;

  /**
   * detectDuplicates turns on id marker files in the log directory. duplicateDetected records
   * whether parseMessage found a marker already present for an id of the current message.
   */
  private boolean detectDuplicates;
  private boolean duplicateDetected;

  private boolean requireEncryption;
  private boolean requireSignature;
  private String password;
  private int passwordType;
  private String username;
  private boolean useNonce;

  /**
   * Name of the part property that carries a payload's file name. When empty, parsing does not
   * look for such a property and writing does not add one.
   */
  private String filenameProperty;

  /**
   * Text placed after "@" in generated message and payload ids.
   */
  private String idRight;
  private String soapPrefix;
  private String ebPrefix;
  /**
   * Bit mask of what the parsed message held: 0x1 PullRequest, 0x2 UserMessage, 0x4 Receipt and
   * 0x8 Error, as set by the parse methods.
   */
  private int messageType;

  /**
   * attachXmlFiles, or profile 1, keeps XML payloads as attachments. When neither holds, the first
   * outgoing XML part without a content id goes into the SOAP body.
   */
  private boolean attachXmlFiles;
  /**
   * When true, raiseErrors does not throw for errors whose severity is 0 (warning); it still fires
   * an event and logs them.
   */
  private boolean allowWarnings;

  //0 = nothing done, 1 = read, 2 = parsed, 3 = receipt created
  protected int receiptState;
  /**
   * Header error with code 1201 that readMessage saved instead of throwing. parseMessage runs
   * parseHeader again after the builder has parsed the whole message, and clears this field when
   * that succeeds.
   */
  protected As4Exception parseException;

  private int signingSecurityTokenFormat;
  private int encryptionSecurityTokenFormat;
  private boolean buildInclusiveNamespaces;
  private boolean transformReceipt;
  private boolean normalizeIssuerSubject;
  private boolean forceSigningCert;
  private int contentTransferEncoding;

  protected String tempPath;
  private boolean quoteFilename;

  /**
   * Header node values copied to each outgoing builder and copied back from messageBuilder after
   * parsing.
   */
  private Vector wsseHeaderPayloadNodes;

  /**
   * CA certificates given to messageBuilder for checking the signer chain. A SignerCACert value
   * starting with "+" appends; any other value replaces the list.
   */
  private Vector signerCaCertList;
  private boolean verifySignerCertChain;
  /**
   * Time-to-live value and whether to sign it, both passed straight to the outgoing builder.
   */
  private int ttl;
  private boolean signTtl;
  private boolean enableSendingSoap;

  /**
   * When true, onPacket sends packet text to onLog, and initLogging turns on logging even when a
   * configuration is loaded.
   */
  private boolean fireLogEvent;

  protected boolean useStatusCodeOnly;
  protected boolean warnOnReceiptFailure;

  protected MessageBuilder messageBuilder;

  /**
   * Entries of the form "DebugSymmetricKey=value" gathered from configuration. readMessage passes
   * each one to messageBuilder.addConfig.
   */
  private Vector debugSymmetricKeys;

  /************************************************************************************
   * Public Methods / Propeties
   ***********************************************************************************/

  /**
   * Constructor.
   *
   * @param name The component name.
   */
  public As4Base(String name, Object eventListener, Object customObject) {

    // The parent constructor runs first, so the listener and custom object are in place before any
    // field below is set.
    super(eventListener, customObject);

    componentName = name;
    mode = 0;
    profile = 0;
    messageId = "";
    lastMessageId = "";
    messageIdSet = false;
    refToMessageId = "";
    timestamp = "";
    pullMessageId = "";
    pullTimestamp = "";
    pullRefToMessageId = "";
    pullConversationId = "";
    pullAgreementRef = "";
    pullService = "";
    pullServiceType = "";
    pullAction = "";
    receiptMessageId = "";
    receiptTimestamp = "";
    errorMessageId = "";
    errorTimestamp = "";
    originalMessage = "";
    originalMessageId = "";
    fromParty = new PartyInfo(true);
    toParty = new PartyInfo(false);
    agreementRef = "";
    agreementRefType = "";
    agreementRefPMode = "";
    service = "";
    serviceType = "";
    action = "";
    conversationId = "";
    mpc = "";
    messageProperties = new Vector();
    payloadParts = new Vector();
    errors = new Vector();
    createdReceipt = new MessageReceipt();
    parsedReceipt = new MessageReceipt();
    inputOwned = false;
    signingCertificate = null;
    signatureAlgorithm = "SHA256";
    decryptionCertificate = null;
    verificationCertificate = null;
    signerCaCerts = new Vector();
    userMessageFound = false;
    closeStreamAfterProcessing = true;
    bufferRequest = true;
    useStatusCodeOnly = false;
    warnOnReceiptFailure = false;
    tempPath = "";
    receiptState = 0;
    parseException = null;

    // configStore is created before messageBuilder because the builder is handed this store right
    // away, and log() checks configStore before writing.
    configStore = new ConfigStore(this);

    // Shared builder used for reading and parsing incoming messages. buildMessage makes a separate
    // builder for each outgoing message.
    messageBuilder = new MessageBuilder(this, customObject);
    messageBuilder.setConfigStore(configStore);

    logOptions = "all";
    logLevel = 1;
    inputStream = null;
    messageBytes = EMPTY_BYTES;
    pullList = new Vector();
    asyncReceiptInfoDir = "";
    tempDirectory = "";
    compressNonGzip = true;

    encryptionAlgorithm = "AES128GCM";
    keyEncryptionAlgorithm = "http://www.w3.org/2009/xmlenc11#rsa-oaep";
    digestAlgorithm = "SHA256";
    referenceHashAlgorithm = "SHA256";
    oaepDigestAlgorithm = "SHA256";
    oaepParams = "";
    compressionType = 0;

    detectDuplicates = false;
    duplicateDetected = false;

    requireEncryption = false;
    requireSignature = false;
    password = "";
    passwordType = 0;
    username = "";
    useNonce = true;

    filenameProperty = "";

    idRight = "vendor";
    soapPrefix = "soapenv";
    ebPrefix = "eb3";
    messageType = 0;

    attachXmlFiles = true;
    allowWarnings = false;

    signingSecurityTokenFormat = 0;
    encryptionSecurityTokenFormat = 0;
    buildInclusiveNamespaces = true;
    transformReceipt = true;
    normalizeIssuerSubject = true;
    forceSigningCert = true;
    quoteFilename = true;

    wsseHeaderPayloadNodes = new Vector();

    contentTransferEncoding = 4;

    signerCaCertList = new Vector();
    verifySignerCertChain = false;
    ttl = 0;
    signTtl = false;

    enableSendingSoap = false;
    fireLogEvent = false;

    debugSymmetricKeys = new Vector();

    // Version and about text are handed to the parent component through its setters.
    setVersion("1.1");
    setAbout("IPWorks EDI " + componentName + " Component - www.vendor.example");

    profile = 0;
    ebPrefix = "eb3";
    soapPrefix = "soapenv";
    enableSendingSoap = false;
  }

  public int getContentTransferEncoding() {
    return contentTransferEncoding;
  }

  public void setContentTransferEncoding(int contentTransferEncoding) {
    this.contentTransferEncoding = contentTransferEncoding;
  }

  public String getPullRefToMessageId() {
    return pullRefToMessageId;
  }

  public void setPullRefToMessageId(String pullRefToMessageId) {
    this.pullRefToMessageId = pullRefToMessageId;
  }

  public String getPullConversationId() {
    return pullConversationId;
  }

  public void setPullConversationId(String pullConversationId) {
    this.pullConversationId = pullConversationId;
  }

  public String getPullAgreementRef() {
    return pullAgreementRef;
  }

  public void setPullAgreementRef(String pullAgreementRef) {
    this.pullAgreementRef = pullAgreementRef;
  }

  public String getPullService() {
    return pullService;
  }

  public void setPullService(String pullService) {
    this.pullService = pullService;
  }

  public String getPullServiceType() {
    return pullServiceType;
  }

  public void setPullServiceType(String pullServiceType) {
    this.pullServiceType = pullServiceType;
  }

  public String getPullAction() {
    return pullAction;
  }

  public void setPullAction(String pullAction) {
    this.pullAction = pullAction;
  }

  public int getWsseHeaderPayloadNodesCount() {
    return wsseHeaderPayloadNodes.size();
  }

  public void setWsseHeaderPayloadNodesCount(int count) {
    // Vector.setSize pads with null entries when growing and drops trailing entries when
    // shrinking. A slot added this way reads back as null until setWsseHeaderPayloadNode fills it.
    wsseHeaderPayloadNodes.setSize(count);
  }

  public String getWsseHeaderPayloadNode(int index) {
    // An index outside the list reads as an empty string rather than throwing, so count and index
    // settings can come in any order.
    if (index < 0 || index >= wsseHeaderPayloadNodes.size())
      return "";

    return (String) wsseHeaderPayloadNodes.get(index);
  }

  public void setWsseHeaderPayloadNode(int index, String value) {
    // Writes outside the current size are ignored. The count has to be set first, for example
    // count 2 and then indexes 0 and 1.
    if (index < 0 || index >= wsseHeaderPayloadNodes.size())
      return;

    wsseHeaderPayloadNodes.setElementAt(value, index);
  }

  public void setQuoteFilename(boolean quoteFilename) {
    this.quoteFilename = quoteFilename;
  }

  public boolean isQuoteFilename() {
    return quoteFilename;
  }

  public boolean isNormalizeIssuerSubject() {
    return normalizeIssuerSubject;
  }

  public void setNormalizeIssuerSubject(boolean normalizeIssuerSubject) {
    this.normalizeIssuerSubject = normalizeIssuerSubject;
  }

  public boolean isTransformReceipt() {
    return transformReceipt;
  }

  public void setTransformReceipt(boolean transformReceipt) {
    this.transformReceipt = transformReceipt;
  }

  public boolean isBuildInclusiveNamespaces() {
    return buildInclusiveNamespaces;
  }

  public void setBuildInclusiveNamespaces(boolean buildInclusiveNamespaces) {
    this.buildInclusiveNamespaces = buildInclusiveNamespaces;
  }

  public int getSigningSecurityTokenFormat() {
    return signingSecurityTokenFormat;
  }

  public void setSigningSecurityTokenFormat(int signingSecurityTokenFormat) {
    this.signingSecurityTokenFormat = signingSecurityTokenFormat;
  }

  public int getEncryptionSecurityTokenFormat() {
    return encryptionSecurityTokenFormat;
  }

  public void setEncryptionSecurityTokenFormat(int encryptionSecurityTokenFormat) {
    this.encryptionSecurityTokenFormat = encryptionSecurityTokenFormat;
  }

  public String getLogOptions() {
    return logOptions;
  }

  public void setLogOptions(String logOptions) {
    this.logOptions = logOptions;
    // The null check covers calls made while messageBuilder is not yet assigned. Otherwise the
    // option is forwarded so the builder logs the same way.
    if (messageBuilder != null)
      messageBuilder.setLogOptions(logOptions);
  }

  public String getConfigPath() {
    // Read from configStore; its lower-cased form is checked for the %messageid% and %as4from%
    // macros when log files are moved.
    return configStore.getConfigPath();
  }

  public void setAsyncReceiptInfoDir(String asyncReceiptInfoDir) {
    this.asyncReceiptInfoDir = asyncReceiptInfoDir;
  }

  public String getAsyncReceiptInfoDir() {
    return asyncReceiptInfoDir;
  }

  public void setMpc(String mpc) {
    this.mpc = mpc;
  }

  public String getMpc() {
    return mpc;
  }

  /**
   * Type of compression to use for outgoing payloads (1 = gzip).
   */
  public int getCompressionType() {
    // Only the value 1 has an effect in this class: writeUserMessage then gzip-compresses outgoing
    // parts, subject to compressNonGzip for XML parts.
    return compressionType;
  }

  public void setCompressionType(int compressionType) {
    this.compressionType = compressionType;
  }

  /**
   * The encryption algorithm.
   *
   * @default AES128GCM
   */
  public String getEncryptionAlgorithm() {
    return encryptionAlgorithm;
  }

  public void setEncryptionAlgorithm(String encryptionAlgorithm) {
    this.encryptionAlgorithm = encryptionAlgorithm;
  }

  /**
   * RSA hash algorithm.
   *
   * @default "SHA256"
   */
  public void setDigestAlgorithm(String digestAlgorithm) {
    this.digestAlgorithm = digestAlgorithm;
  }

  public String getDigestAlgorithm() {
    return digestAlgorithm;
  }

  /**
   * MGF1 hash algorithm used by the OAEP padding.
   *
   * @default "SHA256"
   */
  public String getOaepDigestAlgorithm() {
    return oaepDigestAlgorithm;
  }

  public void setOaepDigestAlgorithm(String oaepDigestAlgorithm) {
    this.oaepDigestAlgorithm = oaepDigestAlgorithm;
  }

  /**
   * The parameters to use for OAEP padding.
   */
  public void setOaepParams(String oaepParams) {
    this.oaepParams = oaepParams;
  }

  public String getOaepParams() {
    return oaepParams;
  }

  public Vector getSignerCaCerts() {
    return signerCaCerts;
  }

  /**
   * The certificate used to sign the message.
   */
  public PublicKeyHolder getSigningCertificate() {
    return signingCertificate;
  }

  public void setSigningCertificate(PublicKeyHolder signingCertificate) {
    this.signingCertificate = signingCertificate;
  }

  /************************************************************************************
   * Properties
   ***********************************************************************************/

  /**
   * The original SOAP message. Setting it also reads its MessageId into the original message id.
   *
   * @see #setAsyncReceiptInfoDir
   */
  public String getOriginalMessage() {
    return originalMessage;
  }

  /**
   * The text is stored before it is parsed, so it remains set even if parsing fails.
   */
  public void setOriginalMessage(String originalMessage) {
    this.originalMessage = originalMessage;

    // The message is parsed as soon as it is set so that originalMessageId matches it. When the
    // MessageId path is missing, originalMessageId keeps its previous value.
    XmlDocument document = new XmlDocument(null, getContext());
    document.setBuildDom(true);
    document.parse(this.originalMessage);

    String path = "/Envelope/Header/Messaging/UserMessage/MessageInfo/MessageId";
    if (document.exists(path)) {
      document.select(path);
      // The inner text of MessageId becomes the id that validateReceipt compares with the
      // receipt's RefToMessageId.
      setOriginalMessageId(document.getInnerText());
    }
  }

  /**
   * @see #getOriginalMessage
   */
  public String getOriginalMessageId() {
    return originalMessageId;
  }

  public void setOriginalMessageId(String originalMessageId) {
    this.originalMessageId = originalMessageId;
  }

  /**
   * @default 0
   */
  public int getMode() {
    return mode;
  }

  public void setMode(int mode) {
    this.mode = mode;
  }

  /**
   * The sender of the message (From element of PartyInfo).
   */
  public PartyInfo getFromParty() {
    return fromParty;
  }

  public void setFromParty(PartyInfo fromParty) {
    this.fromParty = fromParty;
  }

  /**
   * The receiver of the message (To element of PartyInfo).
   */
  public PartyInfo getToParty() {
    return toParty;
  }

  public void setToParty(PartyInfo toParty) {
    this.toParty = toParty;
  }

  public PublicKeyHolder getDecryptionCertificate() {
    return decryptionCertificate;
  }

  public void setDecryptionCertificate(PublicKeyHolder decryptionCertificate) {
    this.decryptionCertificate = decryptionCertificate;
  }

  /**
   * The conversation id of the UserMessage.
   */
  public String getConversationId() {
    return conversationId;
  }

  public void setConversationId(String conversationId) {
    this.conversationId = conversationId;
  }

  /**
   * Selects a profile (0, 1 or 2) and applies its defaults.
   *
   * @default 0
   */
  public void setProfile(int profile) {
    // Any other number throws code 1219 before anything changes, so a failed call leaves the
    // current profile and settings untouched.
    if (profile != 0 && profile != 1 && profile != 2)
      throw new As4Exception(1219, "Invalid profile value: " + profile);

    this.profile = profile;

    // Profile 1 assigns detectDuplicates directly, so parseMessage will then require a log
    // directory. Profile 0 changes no settings, and values set by an earlier profile stay until
    // resetState or the setters change them.
    if (profile == 1) {
      setCompressionType(1);
      setAttachXmlFiles(true);
      setEncryptionAlgorithm("AES128GCM");
      detectDuplicates = true;
      setSignatureAlgorithm("SHA256");
      setDigestAlgorithm("SHA256");
      setReferenceHashAlgorithm("SHA256");
      setOaepDigestAlgorithm("SHA256");
    }

    // Profile 2 also requires both signing and encryption on incoming UserMessages, and uses token
    // format 1 for both signing and encryption.
    if (profile == 2) {
      setCompressionType(1);
      setAttachXmlFiles(true);
      setEncryptionAlgorithm("AES128GCM");
      setRequireEncryption(true);
      setRequireSignature(true);
      setSignatureAlgorithm("SHA256");
      setDigestAlgorithm("SHA256");
      setReferenceHashAlgorithm("SHA256");
      setOaepDigestAlgorithm("SHA256");
      setEncryptionSecurityTokenFormat(1);
      setSigningSecurityTokenFormat(1);
    }
  }

  public int getProfile() {
    return profile;
  }

  /**
   * A collection of PayloadParts.
   *
   * @see PayloadPart
   */
  public Vector getPayloadParts() {
    return payloadParts;
  }

  /**
   * A collection of ErrorSignals.
   */
  public Vector getErrors() {
    return errors;
  }

  /**
   * The MessageId for the message.
   *
   * @see #generateMessageId
   */
  public String getMessageId() {
    return messageId;
  }

  public void setMessageId(String messageId) {
    this.messageId = messageId;
    // Marking the id as set stops writeUserMessage from replacing it with a generated id.
    this.messageIdSet = true;
  }

  /**
   * The RefToMessageId for the message.
   */
  public String getRefToMessageId() {
    return refToMessageId;
  }

  public void setRefToMessageId(String refToMessageId) {
    this.refToMessageId = refToMessageId;
  }

  /**
   * A vector of MessageProperty objects.
   *
   * @see MessageProperty
   */
  public Vector getMessageProperties() {
    return messageProperties;
  }

  public MessageReceipt getParsedReceipt() {
    return parsedReceipt;
  }

  public MessageReceipt getCreatedReceipt() {
    return createdReceipt;
  }

  public void setCreatedReceipt(MessageReceipt createdReceipt) {
    this.createdReceipt = createdReceipt;
  }

  /**
   * The specified service (for the message).
   */
  public String getService() {
    return service;
  }

  public void setService(String service) {
    this.service = service;
  }

  /**
   * The specified service type (for the message).
   */
  public String getServiceType() {
    return serviceType;
  }

  public void setServiceType(String serviceType) {
    this.serviceType = serviceType;
  }

  /**
   * The specified action (for the message).
   */
  public String getAction() {
    return action;
  }

  public void setAction(String action) {
    this.action = action;
  }

  /**
   * The agreement reference value (for the message).
   */
  public String getAgreementRef() {
    return agreementRef;
  }

  public void setAgreementRef(String agreementRef) {
    this.agreementRef = agreementRef;
  }

  /**
   * @see #getAgreementRef
   */
  public String getAgreementRefPMode() {
    return agreementRefPMode;
  }

  public void setAgreementRefPMode(String agreementRefPMode) {
    this.agreementRefPMode = agreementRefPMode;
  }

  /**
   * @see #getAgreementRef
   */
  public String getAgreementRefType() {
    return agreementRefType;
  }

  public void setAgreementRefType(String agreementRefType) {
    this.agreementRefType = agreementRefType;
  }

  /**
   * @see #setSignatureAlgorithm
   */
  public String getSignatureAlgorithm() {
    return signatureAlgorithm;
  }

  /**
   * Algorithm to use for message signatures.
   * Valid options are SHA1, MD5, SHA256, SHA384, SHA512 and SHA224.
   *
   * @default SHA256
   */
  public void setSignatureAlgorithm(String value) {
    // Null is treated as empty, and empty clears the algorithm without an error.
    if (value == null)
      value = "";

    // Matching ignores case, so "Sha-256" and "SHA256" both become "SHA256".
    String algorithm = value.toLowerCase();
    if (algorithm.equals("")) {
      signatureAlgorithm = "";
    } else if (algorithm.equals("sha1") || algorithm.equals("sha-1") || algorithm.equals("1.3.14.3.2.26")) {
      signatureAlgorithm = "SHA1";
    } else if (algorithm.equals("md5") || algorithm.equals("1.2.840.113549.2.5")) {
      signatureAlgorithm = "MD5";
    } else if (algorithm.equals("sha-256") || algorithm.equals("sha256") || algorithm.equals("1.3.14.3.2.26")) {
      signatureAlgorithm = "SHA256";
    } else if (algorithm.equals("sha-384") || algorithm.equals("sha384") || algorithm.equals("1.3.14.3.2.26")) {
      signatureAlgorithm = "SHA384";
    } else if (algorithm.equals("sha-512") || algorithm.equals("sha512") || algorithm.equals("1.3.14.3.2.26")) {
      signatureAlgorithm = "SHA512";
    } else if (algorithm.equals("sha-224") || algorithm.equals("sha224") || algorithm.equals("1.3.14.3.2.26")) {
      signatureAlgorithm = "SHA224";
    } else {
      // Any unmatched name throws code 601 and leaves the earlier value in place.
      throw new As4Exception(601, "Unsupported signature algorithm.");
    }
  }

  public void setVerificationCertificate(PublicKeyHolder verificationCertificate) {
    this.verificationCertificate = verificationCertificate;
  }

  public PublicKeyHolder getVerificationCertificate() {
    return verificationCertificate;
  }

  public byte[] getMessageBytes() {
    return messageBytes;
  }

  public void setInputBytes(byte[] inputMessage) {
    inputStream = null;
    // Null or empty input leaves inputStream null, so readMessage gets no stream. inputOwned is
    // not changed here.
    byte[] data = inputMessage != null ? inputMessage : EMPTY_BYTES;
    if (data.length > 0)
      inputStream = new ByteArrayInputStream(data);
  }

  public String getPullList() {
    // Joins the stored pull ids into one delimited string, the form passed to
    // messageBuilder.setPullList.
    return ListUtil.toDelimited(pullList);
  }

  public void addPullId(String value) {
    // Splits the value with ListUtil and adds the resulting ids to pullList.
    ListUtil.fromDelimited(pullList, value);
  }

  public int getMessageType() {
    return messageType;
  }

  public boolean isAttachXmlFiles() {
    return attachXmlFiles;
  }

  public void setAttachXmlFiles(boolean attachXmlFiles) {
    this.attachXmlFiles = attachXmlFiles;
  }

  public boolean isAllowWarnings() {
    return allowWarnings;
  }

  public void setAllowWarnings(boolean allowWarnings) {
    this.allowWarnings = allowWarnings;
  }

  public boolean isForceSigningCert() {
    return forceSigningCert;
  }

  public void setForceSigningCert(boolean forceSigningCert) {
    this.forceSigningCert = forceSigningCert;
  }

  public String getReferenceHashAlgorithm() {
    return referenceHashAlgorithm;
  }

  public void setReferenceHashAlgorithm(String referenceHashAlgorithm) {
    this.referenceHashAlgorithm = referenceHashAlgorithm;
  }

  public String getKeyEncryptionAlgorithm() {
    return keyEncryptionAlgorithm;
  }

  public void setKeyEncryptionAlgorithm(String value) {
    // Short names are matched without regard to case and mapped to their XML Encryption algorithm
    // identifiers. Any other value is stored unchanged, so a full identifier can be passed
    // directly.
    if (StringCompare.equalsIgnoreCase(value, "RSA-v1.5"))
      value = "http://www.w3.org/2001/04/xmlenc#rsa-1_5";
    else if (StringCompare.equalsIgnoreCase(value, "RSA-OAEP"))
      value = "http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p";
    else if (StringCompare.equalsIgnoreCase(value, "RSA-OAEP-XMLENC11"))
      value = "http://www.w3.org/2009/xmlenc11#rsa-oaep";

    keyEncryptionAlgorithm = value;
  }

  /**
   * Resets the component.
   */
  @Override
  public void reset() {
    // Delegates to resetState, which restores the defaults for message, signal and most processing
    // settings.
    resetState();
  }

  /**
   * Creates the receipt for a message, once.
   */
  public void createReceipt(String refToMessageId, String soapMessage, String securityPath) {
    // Once receiptState reaches 3 the receipt is kept. A second call only logs at debug level, so
    // resolvePayloads and a caller cannot both build one.
    if (receiptState >= 3) {
      log(2, "The receipt is already created and will not be re-created.");
      return;
    }

    log(1, "Creating receipt.");
    // buildReceipt replaces createdReceipt. The state moves to 3 only after it returns, so a
    // failed build can be tried again.
    buildReceipt(refToMessageId, soapMessage, securityPath);
    receiptState = 3;
    log(1, "Finished creating receipt.");
  }

  protected void validateReceipt(MessageReceipt receipt) {
    // A receipt with no content is accepted without checks; only receipts that carry XML are
    // compared with the original.
    if (StringUtil.isNullOrEmpty(receipt.getContent())) {
      return;
    }

    // Without RefToMessageId the receipt cannot be matched to a sent message. This throws 1214,
    // which addError records as InvalidReceipt.
    if (StringUtil.isNullOrEmpty(receipt.getRefToMessageId())) {
      addError(1214);
      throw new As4Exception(1214, "RefToMessageId of the receipt is empty.");
    }
    // When the original id or text is missing, the original is loaded from asyncReceiptInfoDir
    // under the name RefToMessageId plus ".msg", the same name saveAsyncReceipt used.
    if (StringUtil.isNullOrEmpty(originalMessageId) || StringUtil.isNullOrEmpty(originalMessage)) {
      //Check AsyncReceiptInfoDir
      if (!StringUtil.isNullOrEmpty(asyncReceiptInfoDir)) {
        String messageId = receipt.getRefToMessageId();
        if (!StringUtil.isNullOrEmpty(messageId)) {
          originalMessage = loadReceiptMessage(messageId);
          if (StringUtil.isNullOrEmpty(originalMessage)) {
            log(0, "Original message was not found in the AsyncReceiptInfoDir: " + getAsyncReceiptInfoDir());

            addError(1214);
            throw new As4Exception(1214, "Original message was not found in the AsyncReceiptInfoDir.");
          }

          XmlDocument document = new XmlDocument(null, new Object());
          document.setBuildDom(true);
          document.parse(originalMessage);

          String path = "/Envelope/Header/Messaging/UserMessage";
          if (document.exists(path)) {
            // MessageId is looked up in the ebMS 3 core namespace under the stored UserMessage.
            originalMessageId = WsseUtil.findElementText(document.selectElement(path), "MessageId",
                    "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/");
          }
        }
      }

      // If still missing after the folder lookup, or when no folder is configured, no original is
      // available to check against, so validation fails with 1214.
      if (StringUtil.isNullOrEmpty(originalMessageId) || StringUtil.isNullOrEmpty(originalMessage)) {
        addError(1214);
        throw new As4Exception(1214, "OriginalSOAPMessage is empty.");
      }
    }

    // The receipt must refer to exactly the original id; for example RefToMessageId "a@x" against
    // original "b@x" throws 1214.
    if (!originalMessageId.equals(receipt.getRefToMessageId())) {
      addError(1214);
      throw new As4Exception(1214, "The message Id in the receipt does not match the original message Id.");
    }

    XmlDocument document;
    XmlDocument originalDocument;
    // Both documents are built as DOM trees so the Receipt children and the original's Security
    // and Messaging elements can be selected by path.
    document = new XmlDocument(this, context);
    document.setBuildDom(true);
    document.parse(receipt.getContent());

    originalDocument = new XmlDocument(this, context);
    originalDocument.setBuildDom(true);
    originalDocument.parse(originalMessage);

    // A receipt with NonRepudiationInformation is checked against the original's signature. Every
    // Reference in the original's SignedInfo must have a MessagePartNRInformation with the same
    // URI and the same DigestValue.
    if (document.exists("/Receipt/NonRepudiationInformation")) {
      //Receipt is signed
      XmlElement nonRepudiation = document.selectElement("/Receipt/NonRepudiationInformation");

      //Check for existence of SignedInfo
      XmlElement signedInfo = originalDocument.selectElement("/Envelope/Header/Security/Signature/SignedInfo");
      if (signedInfo == null) {
        addError(1214);
        throw new As4Exception(1214, "The original message was not signed, but the receipt is signed.");
      }

      // Only Reference children of SignedInfo are checked; other children, such as the
      // canonicalization method, are skipped.
      for (int i = 0; i < signedInfo.getChildCount(); i++) {
        XmlElement reference = signedInfo.getChild(i);
        if (!reference.hasName("Reference"))
          continue;

        String uri = getAttributeValue(reference, "URI", true);

        boolean found = false;
        for (int j = 0; j < nonRepudiation.getChildCount(); j++) {
          XmlElement messagePart = nonRepudiation.getChild(j);
          if (!messagePart.hasName("MessagePartNRInformation"))
            continue;

          XmlElement messagePartReference = getChildElement(messagePart, "Reference", true);

          // A receipt part is matched to an original Reference by its URI attribute. The URI and
          // the Reference element are required, and a missing one throws 1201.
          if (!uri.equals(getAttributeValue(messagePartReference, "URI", true)))
            continue;

          found = true;

          String digest = getElementText(reference, "DigestValue", true);
          String messagePartDigest = getElementText(messagePartReference, "DigestValue", true);

          // Digests are compared as exact strings, so the same value written in a different text
          // form would not match.
          if (!digest.equals(messagePartDigest)) {
            addError(1214);
            throw new As4Exception(1214, "Receipt digest does not match (part " + uri + ").");
          }
        }

        // A signed Reference of the original with no matching receipt part fails the same way as a
        // differing digest.
        if (!found) {
          addError(1214);
          throw new As4Exception(1214, "Receipt digest does not match (part " + uri + ").");
        }
      }
    } else {
      //Receipt is not signed
      XmlElement messaging = getChildElement(originalDocument.selectElement("/Envelope/Header/Messaging"), "UserMessage", true);

      // The receipt's UserMessage is canonicalized with exclusive canonicalization and compared
      // with the original's raw source text, then with that text after CRLF becomes LF.
      String messageReceipt = WsseUtil.canonicalizeXmlDefault(receipt.getContent(), "/Receipt/UserMessage",
              "http://www.w3.org/2001/10/xml-exc-c14n#", "");

      String messageOriginal = originalDocument.getSourceText(messaging.startOffset, messaging.endOffset);

      if (!messageReceipt.equals(messageOriginal) &&
              !messageReceipt.equals(messageOriginal.replace("\r\n", "\n"))) {
        // If neither raw comparison matches, the original's UserMessage is canonicalized the same
        // way and compared again.
        messageOriginal = WsseUtil.canonicalizeXmlDefault(originalMessage, "/Envelope/Header/Messaging/UserMessage",
                "http://www.w3.org/2001/10/xml-exc-c14n#", "");

        if (!messageReceipt.equals(messageOriginal)) {
          // As a last step both sides are canonicalized by canonicalizeXml with its two flags
          // false and compared, and then compared again by structure. Only when all comparisons
          // fail does validation throw 1214.
          messageReceipt = WsseUtil.canonicalizeXml(receipt.getContent(), "/Receipt/UserMessage",
                  "http://www.w3.org/2001/10/xml-exc-c14n#", "",
                  false, false);

          messageOriginal = WsseUtil.canonicalizeXml(originalMessage, "/Envelope/Header/Messaging/UserMessage",
                  "http://www.w3.org/2001/10/xml-exc-c14n#", "",
                  false, false);

          if (!messageReceipt.equals(messageOriginal) && !WsseUtil.isSameXmlStructure(messageOriginal, messageReceipt)) {
            addError(1214);
            throw new As4Exception(1214, "The UserMessage in the receipt does not match the original message.");
          }
        }
      }
    }

    //Removing from storage if validated successfully
    deleteReceipt(originalMessageId);
  }

  /**
   * Reads or writes a named configuration setting.
   *
   * @throws As4Exception
   */
  @Override
  protected String handleConfig(ConfigProperty reader) throws As4Exception {
    // Every branch follows one pattern: a get returns the current value as text, and a set stores
    // the reader's value and falls through to return an empty string.
    if (reader.hasName("BufferRequest")) {
      if (reader.isGet())
        return "" + bufferRequest;
      bufferRequest = reader.getBoolean();
    } else if (reader.hasName("UseStatusCodeOnly")) {
      if (reader.isGet())
        return "" + useStatusCodeOnly;
      useStatusCodeOnly = reader.getBoolean();
    } else if (reader.hasName("WarnOnReceiptFailure")) {
      if (reader.isGet())
        return "" + warnOnReceiptFailure;
      warnOnReceiptFailure = reader.getBoolean();
    } else if (reader.hasName("TempPath")) {
      if (reader.isGet())
        return "" + tempPath;
      tempPath = reader.getValue();
    } else if (reader.hasName("LogOptions")) {
      if (reader.isGet())
        return getLogOptions();
      // Log options are stored in lower case, and setLogOptions passes them on to messageBuilder.
      setLogOptions(reader.getValue().toLowerCase());
    } else if (reader.hasName("PullMessageId")) {
      // PullMessageId can only be read; a set is accepted and ignored, because the id comes from
      // parsing or from buildMessage.
      if (reader.isGet())
        return getPullMessageId();
    } else if (reader.hasName("CompressXmlPayloads")) {
      if (reader.isGet())
        return "" + isCompressNonGzip();
      setCompressNonGzip(reader.getBoolean());
    } else if (reader.hasName("DetectDuplicates")) {
      if (reader.isGet())
        return "" + detectDuplicates;
      detectDuplicates = reader.getBoolean();
    } else if (reader.hasName("CloseStreamAfterProcessing")) {
      if (reader.isGet())
        return "" + closeStreamAfterProcessing;
      closeStreamAfterProcessing = reader.getBoolean();
    } else if (reader.hasName("IdRight")) {
      if (reader.isGet())
        return "" + idRight;
      idRight = reader.getValue();
    } else if (reader.hasName("LogLevel")) {
      if (reader.isGet())
        return "" + logLevel;
      // setLogLevel rejects values outside 0 to 2 with code 1223, so a bad LogLevel setting throws
      // here.
      setLogLevel(reader.getInt());
    } else if (reader.hasName("RequireEncryption")) {
      if (reader.isGet())
        return "" + requireEncryption;
      setRequireEncryption(reader.getBoolean());
    } else if (reader.hasName("RequireSignature")) {
      if (reader.isGet())
        return "" + requireSignature;
      setRequireSignature(reader.getBoolean());
    } else if (reader.hasName("UseNonce")) {
      if (reader.isGet())
        return "" + useNonce;
      setUseNonce(reader.getBoolean());
    } else if (reader.hasName("FilenameProperty")) {
      if (reader.isGet())
        return "" + filenameProperty;
      filenameProperty = reader.getValue();
    } else if (reader.hasName("MessageType")) {
      // MessageType is read-only; it reflects the bit mask built while parsing.
      if (reader.isGet())
        return "" + messageType;
    } else if (reader.hasName("AttachXMLFiles")) {
      if (reader.isGet())
        return "" + isAttachXmlFiles();
      setAttachXmlFiles(reader.getBoolean());
    } else if (reader.hasName("AllowWarnings")) {
      if (reader.isGet())
        return "" + isAllowWarnings();
      setAllowWarnings(reader.getBoolean());
    } else if (reader.hasName("FromIdCount")) {
      if (reader.isGet())
        return "" + getFromParty().getIdCount();
      // Setting FromIdCount resizes the sender's id list; FromId and FromIdType then address
      // entries by the reader's index.
      getFromParty().setIdCount(reader.getInt());
    } else if (reader.hasName("FromId")) {
      int index = reader.getIndex();
      if (reader.isGet())
        return "" + getFromParty().getId(index);
      getFromParty().setId(index, reader.getValue());
    } else if (reader.hasName("FromIdType")) {
      int index = reader.getIndex();
      if (reader.isGet())
        return "" + getFromParty().getIdType(index);
      getFromParty().setIdType(index, reader.getValue());
    } else if (reader.hasName("ToIdCount")) {
      if (reader.isGet())
        return "" + getToParty().getIdCount();
      getToParty().setIdCount(reader.getInt());
    } else if (reader.hasName("ToId")) {
      int index = reader.getIndex();
      if (reader.isGet())
        return "" + getToParty().getId(index);
      getToParty().setId(index, reader.getValue());
    } else if (reader.hasName("ToIdType")) {
      int index = reader.getIndex();
      if (reader.isGet())
        return "" + getToParty().getIdType(index);
      getToParty().setIdType(index, reader.getValue());
    } else if (reader.hasName("agreementRefPMode")) {
      if (reader.isGet())
        return "" + getAgreementRefPMode();
      setAgreementRefPMode(reader.getValue());
    } else if (reader.hasName("agreementRefType")) {
      if (reader.isGet())
        return "" + getAgreementRefType();
      setAgreementRefType(reader.getValue());
    } else if (reader.hasName("RSAHashAlgorithm") ||
            reader.hasName("OAEPRSAHashAlgorithm")) {
      if (reader.isGet())
        return "" + getDigestAlgorithm();
      setDigestAlgorithm(reader.getValue());
    } else if (reader.hasName("MGF1HashAlgorithm") ||
            reader.hasName("OAEPMGF1HashAlgorithm")) {
      if (reader.isGet())
        return "" + getOaepDigestAlgorithm();
      setOaepDigestAlgorithm(reader.getValue());
    } else if (reader.hasName("OAEPParams")) {
      if (reader.isGet())
        return "" + getOaepParams();
      setOaepParams(reader.getValue());
    } else if (reader.hasName("SigningSecurityTokenFormat")) {
      if (reader.isGet())
        return "" + getSigningSecurityTokenFormat();
      setSigningSecurityTokenFormat(reader.getInt());
    } else if (reader.hasName("EncryptionSecurityTokenFormat")) {
      if (reader.isGet())
        return "" + getEncryptionSecurityTokenFormat();
      setEncryptionSecurityTokenFormat(reader.getInt());
    } else if (reader.hasName("BuildInclusiveNamespaces")) {
      if (reader.isGet())
        return "" + isBuildInclusiveNamespaces();
      setBuildInclusiveNamespaces(reader.getBoolean());
    } else if (reader.hasName("TransformReceipt")) {
      if (reader.isGet())
        return "" + isTransformReceipt();
      setTransformReceipt(reader.getBoolean());
    } else if (reader.hasName("EBPrefix")) {
      if (reader.isGet())
        return "" + getEbPrefix();
      setEbPrefix(reader.getValue());
    } else if (reader.hasName("SOAPPrefix")) {
      if (reader.isGet())
        return "" + getSoapPrefix();
      setSoapPrefix(reader.getValue());
    } else if (reader.hasName("normalizeIssuerSubject")) {
      if (reader.isGet())
        return "" + isNormalizeIssuerSubject();
      setNormalizeIssuerSubject(reader.getBoolean());
    } else if (reader.hasName("EDIDataPartId")) {
      int index = reader.getIndex();
      // The index selects a parsed or added payload part, whose content id is read or replaced.
      PayloadPart payloadPart = (PayloadPart) payloadParts.get(index);
      if (payloadPart != null) {
        if (reader.isGet())
          return payloadPart.getContentId();

        payloadPart.setContentId(reader.getValue());
      }
    } else if (reader.hasName("ForceSigningCert")) {
      if (reader.isGet())
        return "" + isForceSigningCert();
      setForceSigningCert(reader.getBoolean());
    } else if (reader.hasName("ReferenceHashAlgorithm")) {
      if (reader.isGet())
        return "" + getReferenceHashAlgorithm();
      setReferenceHashAlgorithm(reader.getValue());
    } else if (reader.hasName("KeyEncryptionAlgorithm")) {
      if (reader.isGet())
        return "" + getKeyEncryptionAlgorithm();
      setKeyEncryptionAlgorithm(reader.getValue());
    } else if (reader.hasName("QuoteFilename")) {
      if (reader.isGet())
        return "" + isQuoteFilename();
      setQuoteFilename(reader.getBoolean());
    } else if (reader.hasName("WsseHeaderPayloadNodesCount")) {
      if (reader.isGet())
        return "" + getWsseHeaderPayloadNodesCount();

      // Sets the size first; WsseHeaderPayloadNode entries can then be filled by index.
      setWsseHeaderPayloadNodesCount(reader.getInt());
    } else if (reader.hasName("WsseHeaderPayloadNode")) {
      int index = reader.getIndex();

      if (reader.isGet())
        return "" + getWsseHeaderPayloadNode(index);

      setWsseHeaderPayloadNode(index, reader.getValue());
    } else if (reader.hasName("PullRefToMessageId")) {
      if (reader.isGet())
        return "" + getPullRefToMessageId();
      setPullRefToMessageId(reader.getValue());
    } else if (reader.hasName("PullConversationId")) {
      if (reader.isGet())
        return "" + getPullConversationId();
      setPullConversationId(reader.getValue());
    } else if (reader.hasName("PullAgreementRef")) {
      if (reader.isGet())
        return "" + getPullAgreementRef();
      setPullAgreementRef(reader.getValue());
    } else if (reader.hasName("PullService")) {
      if (reader.isGet())
        return "" + getPullService();
      setPullService(reader.getValue());
    } else if (reader.hasName("PullServiceType")) {
      if (reader.isGet())
        return "" + getPullServiceType();
      setPullServiceType(reader.getValue());
    } else if (reader.hasName("PullAction")) {
      if (reader.isGet())
        return "" + getPullAction();
      setPullAction(reader.getValue());
    } else if (reader.hasName("ContentTransferEncoding")) {
      if (reader.isGet())
        return "" + getContentTransferEncoding();
      setContentTransferEncoding(reader.getInt());
    } else if (reader.hasName("SignerCACert")) {
      if (reader.isGet())
        return "";

      String val = reader.getValue();
      // For example "+certB" after "certA" gives the list [certA, certB], while a plain "certC"
      // replaces the list with [certC].
      if (val.startsWith("+"))
        signerCaCertList.add(val.substring(1));
      else {
        signerCaCertList.clear();
        signerCaCertList.add(val);
      }
    } else if (reader.hasName("VerifySignerCertChain")) {
      if (reader.isGet())
        return verifySignerCertChain + "";
      verifySignerCertChain = reader.getBoolean();
    } else if (reader.hasName("TTL")) {
      if (reader.isGet())
        return ttl + "";
      ttl = reader.getInt();
    } else if (reader.hasName("signTTL")) {
      if (reader.isGet())
        return signTtl + "";
      signTtl = reader.getBoolean();
    } else if (reader.hasName("DebugSymmetricKey")) {
      // Each value is stored with the prefix "DebugSymmetricKey=" and passed to
      // messageBuilder.addConfig on every readMessage. A get on this name returns an empty string.
      debugSymmetricKeys.add("DebugSymmetricKey=" + reader.getValue());
    } else if (reader.hasName("EnableSendingSoap")) {
      if (reader.isGet())
        return "" + enableSendingSoap;
      enableSendingSoap = reader.getBoolean();
    } else if (reader.hasName("FireEDILogInEvent") ||
            reader.hasName("WriteLogFilesToEvent")) {
      if (reader.isGet())
        return "" + fireLogEvent;
      fireLogEvent = reader.getBoolean();
    } else {
      // Names not handled here go to the parent class, which also produces the result for them.
      return super.handleConfig(reader);
    }

    return "";
  }

  /**
   * Logs and throws code 1220, which addError maps to the ebMS DecompressionFailure error when
   * parseMessage records it.
   */
  private void throwBadGzip() {
    String e = "Bad GZIP format.";
    log(0, e);
    throw new As4Exception(1220, e);
  }

  /**
   * For each parsed payload part this picks a destination (the part's own output stream, a file
   * under tempDirectory, or a memory buffer) and copies in either the referenced MIME part or the
   * SOAP body bytes. It then records duplicate-marker files, creates the receipt when it applies,
   * and logs every collected error.
   */
  protected void resolvePayloads() {
    //No need to parse payloads w/o user message
    for (int i = 0; userMessageFound && i < payloadParts.size(); i++) {
      // ownstream marks streams opened here. Only those are closed in the finally block; a
      // caller's stream is left open.
      boolean ownstream = false;
      OutputStream os = null;
      PayloadPart part = (PayloadPart) payloadParts.get(i);
      // The outgoing flag is saved before the data is filled in so it can be put back afterwards.
      boolean outgoing = part.isOutgoing();

      try {
        os = part.getOutputStream();

        //If we are parsing data and the part does not have an OutputStream assigned we will use the TempDirectory
        if (os == null && !StringUtil.isNullOrEmpty(getTempDirectory())) {
          File folder = new File(tempDirectory);
          folder.mkdirs();
          // The part's file name is joined to tempDirectory, with "edi.data" as the default name
          // when the part has none.
          String tempFile = FileNameUtil.buildPath(tempDirectory, part.getFileName(), "edi.data");
          // Canonical paths are compared, so a file name such as "../x" that resolves outside
          // tempDirectory is rejected with code 1204, recorded as ExternalPayloadError.
          if (!isWithinDirectory(folder, new File(tempFile)))
            throw new As4Exception(1204, "Invalid payload file name: " + part.getFileName());
          part.setFilePath(tempFile);
          os = new FileOutputStream(tempFile);
          ownstream = true;
        }

        boolean fromMessage = false;
        // Without a stream or temp folder the content goes to memory and later becomes the part's
        // data.
        if (os == null) {
          fromMessage = true;
          os = new ByteArrayOutputStream();
          ownstream = true;
        }

        String s = part.getContentId();
        // An href that is empty or starts with "#" refers to the SOAP body. Any other href must
        // start with "cid:", or the part is rejected with code 1204.
        if (!StringUtil.isNullOrEmpty(s) && !s.startsWith("#")) {
          if (s.startsWith("cid:")) {
            // The first four characters "cid:" are removed to get the MIME Content-ID used to look
            // up the part in messageBuilder.
            CompressedStream compressedData = messageBuilder.getPart(s.substring(4)).getCompressedStream();
            // The compressed stream is rewound so reading starts at its first byte.
            compressedData.rewind();
            InputStream is = compressedData.getInputStream();

            if (!StringUtil.isNullOrEmpty(part.getCompressionType())) {
              // Only "application/gzip" is accepted, matched without regard to case. Any other
              // compression type throws 1220.
              if (!StringCompare.equalsIgnoreCase(part.getCompressionType(), "application/gzip"))
                throw new As4Exception(1220, "Unsupported compression type: " + part.getCompressionType());
              // A compressed part must also declare its MimeType property; without it, code 1245
              // is thrown before decompression starts.
              if (StringUtil.isNullOrEmpty(part.getPayloadMimeType())) {
                throw new As4Exception(1245, "MIME type of the payload is required.");
              } else {
                try {
                  GzipInputStream cis = new GzipInputStream(is);
                  cis.setFileName("");
                  is = cis;
                } catch (Exception e) {
                  throwBadGzip();
                }
              }

            }
            // Copies in 4 KB blocks until read returns zero or less. The output is decompressed
            // when the gzip wrapper was installed above.
            byte[] buf = new byte[4096];
            int read;
            while (true) {
              try {
                if ((read = is.read(buf)) <= 0) break;
                os.write(buf, 0, read);
              } catch (As4Exception e) {
                // Two error codes raised while reading are turned into the bad-GZIP error (1220);
                // any other As4Exception is rethrown unchanged.
                if (e.getCode() == 102 ||
                        e.getCode() == 101) {
                  throwBadGzip();
                }
                throw e;
              }
            }
          } else
            throw new As4Exception(1204, "Invalid part href: " + s);
        } else {
          // A body-referenced part gets the full decoded SOAP body bytes held by messageBuilder.
          os.write(messageBuilder.getBodyBytes());
        }

        if (fromMessage)
          //Assuming we are grabbing the data from the message
          part.setData(((ByteArrayOutputStream) os).toByteArray());

        //Restore the flag read before the data was filled in
        part.setOutgoing(outgoing);
      } catch (IOException e) {
        log(0, "Error writing to stream: " + As4Exception.describe(e));
        // Write failures become code 774 with the underlying cause in the message.
        throw new As4Exception(774, "Error writing to stream: " + As4Exception.describe(e));
      } finally {
        if (ownstream && os != null) {
          try {
            os.close();
          } catch (IOException e) {
            log(0, "Error closing stream: " + As4Exception.describe(e));
          }
        }
      }
    }

    //Record the ids for duplicate detection
    if (detectDuplicates) {
      // With duplicate detection on, a marker file is created for each non-empty id, holding the
      // SOAP text. Any non-zero result, including 1 for a marker that already exists, is logged.
      if (!StringUtil.isNullOrEmpty(messageId) && checkFile(true, "messageId", messageBuilder.getSoapMessage()) != 0)
        log(0, "Creation of message id file failed for: " + messageId);

      if (!StringUtil.isNullOrEmpty(pullMessageId) && checkFile(true, "pullMessageId", messageBuilder.getSoapMessage()) != 0)
        log(0, "Creation of message id file failed for: " + pullMessageId);

      if (!StringUtil.isNullOrEmpty(receiptMessageId) && checkFile(true, "receiptMessageId", messageBuilder.getSoapMessage()) != 0)
        log(0, "Creation of message id file failed for: " + receiptMessageId);
    }

    // A receipt is made only for a UserMessage, outside mode 2, and when none is held yet. It
    // refers to the parsed messageId and is built from the builder's SOAP text.
    if (userMessageFound && mode != 2 && (createdReceipt == null || createdReceipt.isEmpty())) {
      String soapMessage = messageBuilder.getSoapMessage();

      ByteBuffer decodedMessage = new ByteBuffer();
      messageBuilder.getDecodedMessage(decodedMessage);

      createReceipt(messageId, soapMessage, decodedMessage.toString());
    }

    // Each collected error is written to the log at error level, whether it was raised locally or
    // parsed from the message.
    for (int i = 0; i < errors.size(); i++) {
      log(0, errors.get(i).toString());
    }
  }

  /**
   * Clears signal ids, errors, both receipts and the UserMessage flag before a new header is
   * parsed. The message fields themselves are cleared later, by resetMessageFields.
   */
  protected void resetReceiptState() {
    receiptMessageId = "";
    receiptTimestamp = "";
    errorMessageId = "";
    errorTimestamp = "";
    errors.clear();
    createdReceipt.clear();
    parsedReceipt.clear();
    userMessageFound = false;
  }

  /**
   * Every error fires event 1213 and is logged. Only some of them go into the thrown message, and
   * nothing is thrown when none qualifies.
   */
  protected void raiseErrors(String receiptMessageId) {
    //We should throw an error if at least one is not handled
    if (errors != null && errors.size() > 0) {
      String msg = "";
      for (int i = 0; i < errors.size(); i++) {
        ErrorSignal error = (ErrorSignal) errors.get(i);
        String eMsg = error.toString();

        fireError(1213, eMsg);
        log(0, "Receive error: " + eMsg);

        // An error counts when receiptMessageId is empty, when the error refers to it, or when it
        // is the only error, and it is not a tolerated warning. For example, with allowWarnings on
        // and a single warning, an event fires but nothing is thrown.
        if ((StringUtil.isNullOrEmpty(receiptMessageId) || receiptMessageId.equals(error.getRefToMessageInError()) ||
                errors.size() == 1) && (!allowWarnings || error.getSeverity() != 0)) {
          if (!StringUtil.isNullOrEmpty(msg))
            msg += "\r\n";
          msg += eMsg;
        }
      }
      if (!StringUtil.isNullOrEmpty(msg))
        throw new As4Exception(1213, msg);
    }
  }

  /************************************************************************************
   * Protected Methods
   ***********************************************************************************/

  /**
   * Reset the component
   */
  @Override
  protected void resetState() {
    // The parent state is reset first, then the message, signal and most processing settings
    // return to their defaults. The certificates, signature algorithm, idRight, ttl,
    // quoteFilename, content transfer encoding and both CA certificate lists are not reset.
    super.resetState();
    receiptState = 0;
    inputStream = null;
    messageBytes = EMPTY_BYTES;
    messageId = "";
    lastMessageId = "";
    messageIdSet = false;
    timestamp = "";
    refToMessageId = "";
    fromParty.clear();
    toParty.clear();
    agreementRef = "";
    agreementRefType = "";
    agreementRefPMode = "";
    service = "";
    serviceType = "";
    action = "";
    conversationId = "";

    messageProperties.clear();

    payloadParts.clear();

    pullMessageId = "";
    pullTimestamp = "";
    pullRefToMessageId = "";
    pullConversationId = "";
    pullAgreementRef = "";
    pullService = "";
    pullServiceType = "";
    pullAction = "";
    receiptMessageId = "";
    receiptTimestamp = "";
    errorMessageId = "";
    errorTimestamp = "";
    tempPath = "";
    // The profile goes back to 0, and the settings an earlier profile applied are restored one by
    // one below.
    profile = 0;

    errors.clear();

    createdReceipt.clear();
    parsedReceipt.clear();

    // The shared builder is reset too, so no parsed parts or header text carry over to the next
    // message.
    messageBuilder.reset();

    mode = 0;
    compressionType = 0;
    encryptionAlgorithm = "AES128GCM";
    keyEncryptionAlgorithm = "http://www.w3.org/2009/xmlenc11#rsa-oaep";
    digestAlgorithm = "SHA256";
    referenceHashAlgorithm = "SHA256";
    oaepDigestAlgorithm = "SHA256";

    originalMessage = "";
    originalMessageId = "";
    mpc = "";

    asyncReceiptInfoDir = "";
    tempDirectory = "";
    compressNonGzip = true;
    detectDuplicates = false;
    duplicateDetected = false;

    closeStreamAfterProcessing = true;
    logLevel = 1;
    requireEncryption = false;
    requireSignature = false;
    password = "";
    passwordType = 0;
    username = "";
    useNonce = true;
    filenameProperty = "";
    messageType = 0;
    attachXmlFiles = true;
    allowWarnings = false;
    ebPrefix = "eb3";
    soapPrefix = "soapenv";
    signingSecurityTokenFormat = 0;
    encryptionSecurityTokenFormat = 0;
    buildInclusiveNamespaces = true;
    transformReceipt = true;
    normalizeIssuerSubject = true;
    forceSigningCert = true;

    debugSymmetricKeys.clear();
  }

  protected MessageBuilder buildMessage(String userRefToMessageId, String signalRefToMessageId,
                                        String receiptXml, boolean hasPull, boolean hasUserMessage) {

    // Empty indent and newline make the header a single line with no whitespace between elements.
    XmlWriter writer = new XmlWriter(this, context);
    writer.setIndent("");
    writer.setNewLine("");
    writer.startElement(ebPrefix + ":Messaging", "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/");

    //wsu:Id of the Messaging element
    String securityId = WsseUtil.generateId();
    writer.writeAttribute("wsu:Id", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd", securityId);

    // An empty prefix would produce an unusable mustUnderstand attribute name, so it falls back to
    // "soapenv" and that value is kept.
    if (StringUtil.isNullOrEmpty(soapPrefix)) {
      setSoapPrefix("soapenv");
    }

    //write mustUnderstand
    int soapVersion = 2;

    writer.writeAttribute(soapPrefix + ":mustUnderstand", "http://www.w3.org/2003/05/soap-envelope", "true");

    // Each call builds a new builder carrying the current security, encoding and logging settings;
    // messageBuilder, used for reading, is left alone.
    MessageBuilder builder = new MessageBuilder(this, context);
    builder.setEbPrefix(ebPrefix);
    builder.setMessagingType("ebms");
    builder.setConfigStore(configStore);
    builder.setLogOptions(getLogOptions());
    builder.setLogLevel(getLogLevel());
    builder.setTempPath(tempPath);
    builder.setSoapPrefix(soapPrefix);
    builder.setSoapVersion(soapVersion);
    builder.setSigningCertificate(getSigningCertificate());
    builder.setSignatureAlgorithm(getSignatureAlgorithm());
    builder.setDecryptionCertificate(getDecryptionCertificate());
    builder.setVerificationCertificate(getVerificationCertificate());
    builder.setEncryptionAlgorithm(this.getEncryptionAlgorithm());
    builder.setKeyEncryptionAlgorithm(getKeyEncryptionAlgorithm());
    builder.setDigestAlgorithm(getDigestAlgorithm());
    builder.setReferenceHashAlgorithm(getReferenceHashAlgorithm());
    builder.setOaepDigestAlgorithm(getOaepDigestAlgorithm());
    builder.setOaepParams(getOaepParams());

    builder.setEncryptionSecurityTokenFormat(getEncryptionSecurityTokenFormat());

    builder.setSigningSecurityTokenFormat(getSigningSecurityTokenFormat());
    builder.setBuildInclusiveNamespaces(isBuildInclusiveNamespaces());
    builder.setNormalizeIssuerSubject(isNormalizeIssuerSubject());

    builder.setForceSigningCert(isForceSigningCert());

    // The CA list is passed only when it has entries, so the builder keeps its own default
    // otherwise.
    if (signerCaCerts != null && signerCaCerts.size() > 0)
      builder.setCertificates(signerCaCerts);

    // A username token is used only when a username is set; the password, its type and the nonce
    // flag are passed in either case.
    builder.setUseUsernameToken(!StringUtil.isNullOrEmpty(getUsername()));

    builder.setUsername(getUsername());
    builder.setPassword(getPassword());
    builder.setPasswordType(getPasswordType());
    builder.setUseNonce(isUseNonce());

    // The size is set before the copy, so every index written below is within range on the builder
    // side.
    builder.setWsseHeaderPayloadNodesCount(getWsseHeaderPayloadNodesCount());
    for (int i = 0; i < getWsseHeaderPayloadNodesCount(); i++) {
      builder.setWsseHeaderPayloadNode(i, getWsseHeaderPayloadNode(i));
    }

    builder.setContentTransferEncoding(getContentTransferEncoding());
    builder.setTtl(ttl);
    builder.setSignTtl(signTtl);

    builder.setEnableSendingSoap(enableSendingSoap);

    //Populating our message content
    if (hasUserMessage) {
      try {
        // Any failure while writing the UserMessage, including the missing-field checks, is logged
        // and rethrown as code 1206 with the cause's description.
        writeUserMessage(writer, builder, userRefToMessageId);
      } catch (Exception ex) {
        String exMsg = "Could not build user message: " + As4Exception.describe(ex);
        log(0, exMsg);
        throw new As4Exception(1206, exMsg);
      }
    }

    // Each receipt signal gets a new message id and timestamp. Its RefToMessageId is the
    // signalRefToMessageId argument.
    if (!StringUtil.isNullOrEmpty(receiptXml)) {
      receiptMessageId = generateMessageId();
      receiptTimestamp = generateTimestamp();
      writeSignalMessage(writer, receiptXml, receiptMessageId, receiptTimestamp, signalRefToMessageId, false);
    }

    if (hasPull) {
      // The PullRequest is written by its own writer into a byte buffer, and the UTF-8 text is
      // then added to the signal as raw XML.
      XmlWriter pullWriter = new XmlWriter(null, new Object());
      pullWriter.setNewLine("");
      pullWriter.setIndent("");
      ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
      pullWriter.setOutputStream(outputStream);
      pullWriter.startElement(ebPrefix + ":PullRequest", "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/");

      // mpc is written only when set; without it the element carries no mpc attribute.
      if (!StringUtil.isNullOrEmpty(mpc)) {
        pullWriter.writeAttribute("mpc", "", mpc);
      }

      //Optional
      if (!StringUtil.isNullOrEmpty(pullRefToMessageId)) {
        pullWriter.startElement(ebPrefix + ":RefToMessageId", "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/");
        pullWriter.writeText(pullRefToMessageId);
        pullWriter.endElement();
      }

      if (!StringUtil.isNullOrEmpty(pullConversationId)) {
        pullWriter.startElement(ebPrefix + ":ConversationId", "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/");
        pullWriter.writeText(pullConversationId);
        pullWriter.endElement();
      }

      if (!StringUtil.isNullOrEmpty(pullAgreementRef)) {
        pullWriter.startElement(ebPrefix + ":AgreementRef", "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/");
        pullWriter.writeText(pullAgreementRef);
        pullWriter.endElement();
      }

      if (!StringUtil.isNullOrEmpty(pullService)) {
        pullWriter.startElement(ebPrefix + ":Service", "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/");
        if (!StringUtil.isNullOrEmpty(pullServiceType))
          pullWriter.writeAttribute("type", "", pullServiceType);
        pullWriter.writeText(pullService);
        pullWriter.endElement();
      }

      if (!StringUtil.isNullOrEmpty(pullAction)) {
        pullWriter.startElement(ebPrefix + ":Action", "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/");
        pullWriter.writeText(pullAction);
        pullWriter.endElement();
      }

      pullWriter.endElement();
      pullWriter.flushOutput();
      pullWriter.endDocument();

      // A new pull id and timestamp are made for every call that includes a pull. The pull signal
      // carries no RefToMessageId.
      pullMessageId = generateMessageId();
      pullTimestamp = generateTimestamp();
      writeSignalMessage(writer, StringUtil.utf8(outputStream.toByteArray()), pullMessageId, pullTimestamp, "", false);
    }

    // Errors that are no longer pending, because they were already written or were parsed from an
    // incoming message, are dropped so only new errors are sent.
    removeHandledErrors();

    if (errors.size() > 0) {
      errorMessageId = generateMessageId();
      errorTimestamp = generateTimestamp();
      //Errors only reference a message when all of them reference the same one
      String commonRefToMessageId = ((ErrorSignal) errors.get(0)).getRefToMessageInError();
      for (int i = 1; i < errors.size(); i++) {
        String messageId = ((ErrorSignal) errors.get(i)).getRefToMessageInError();
        if (!StringUtil.isNullOrEmpty(messageId) && messageId.equals(commonRefToMessageId))
          continue;

        commonRefToMessageId = "";
        break;
      }

      // Passing true makes writeSignalMessage write every error in the list inside one
      // SignalMessage.
      writeSignalMessage(writer, "", errorMessageId, errorTimestamp, commonRefToMessageId, true);
    }

    //Finish XmlWriter
    writer.endDocument();

    // The finished Messaging XML is handed to the builder as UTF-8 text, ready to be placed in the
    // SOAP header.
    builder.setMessagingHeader(StringUtil.utf8(writer.getResult()));
    builder.setSecurityId(securityId);

    return builder;
  }

  protected void readMessage() {
    // The shared builder is reset before each read so nothing from the previous message remains in
    // it.
    messageBuilder.reset();

    messageBuilder.setTempPath(tempPath);
    messageBuilder.setMessagingType("ebms");
    messageBuilder.setLogOptions(getLogOptions());
    messageBuilder.setLogLevel(getLogLevel());
    // Debug keys are added to the builder as configuration before it reads, so they are available
    // during the read.
    if (debugSymmetricKeys.size() > 0) {
      for (int i = 0; i < debugSymmetricKeys.size(); i++) {
        String key = debugSymmetricKeys.elementAt(i).toString();
        messageBuilder.addConfig(key);
      }
    }
    messageBuilder.setPullList(getPullList());
    // A null stream is passed as is; how the builder handles it decides whether the read fails.
    messageBuilder.setInputStream(inputStream);

    log(2, "Csoapsa: Starting to read message.");

    try {
      messageBuilder.readMessage();
    } catch (Exception readEx) {
      // On a failed read an owned input stream is closed and released at once, since parseMessage
      // will not run for it.
      if (inputOwned && inputStream != null) {
        try {
          inputStream.close();
        } catch (Exception ex) {
          //No-Op
        }
        inputStream = null;
        inputOwned = false;
      }

      // Whether the failure is an error depends on mode, as described at the mode field. A
      // tolerated failure still goes on to parse whatever header was read.
      boolean isError = true;
      if (mode == 2)
        isError = false;
      else if (mode == 1)
        isError = messageBuilder.getSoapMessage().length() > 0 && !StringCompare.equalsIgnoreCase(messageBuilder.getSoapMessage(), "200 OK");

      if (isError) {
        log(0, "Invalid eb message (Unexpected data). " + As4Exception.describe(readEx));
        // The error is recorded with code 1201, which addError maps to EBMS:0009 InvalidHeader,
        // before the exception is thrown.
        addError(1201); //ErrorCode EBMS:0009 InvalidHeader
        throw new As4Exception(1201, "Invalid eb message (Unexpected data). " + As4Exception.describe(readEx));
      }
    }

    try {
      // receiptState becomes 1 only after the header is parsed, or after a 1201 header error has
      // been saved for later.
      parseHeader();

      receiptState = 1;
    } catch (As4Exception ex) {
      // A 1201 header error is saved instead of thrown, because the header may be readable once
      // parseMessage has processed the full message.
      if (ex.getCode() == 1201) {
        //Header is parsed again after the message is parsed
        receiptState = 1;
        parseException = ex;
      } else if (ex.getCode() == 1246 || ex.getCode() == 1247) {
        //Report As an Invalid header
        throw new As4Exception(1201, ex.getMessage());
      } else {
        throw ex;
      }
    }
  }

  private void parseHeader() {
    // The SOAP prefix found in the incoming message replaces the configured one, so replies use
    // the same prefix.
    setSoapPrefix(messageBuilder.getSoapPrefix());

    ///Header is extracted during read message
    String header = messageBuilder.getHeaderXml();
    // With no header text nothing is parsed and the fields from before stay as they were.
    if (header.length() > 0) {
      resetReceiptState();

      XmlDocument doc = new XmlDocument(this, context);
      doc.setBuildDom(true);
      // The header fragment is wrapped in a Header element so its Messaging child can be found at
      // a fixed path.
      doc.parse("<Header>" + header + "</Header>");

      // If the fragment has no Messaging element, the full SOAP message is searched instead; a
      // message without Messaging throws 1201.
      if (!doc.exists("/Header/Messaging")) {
        doc.reset();
        doc.parse(messageBuilder.getSoapMessage());

        if (!doc.exists("/Envelope/Header/Messaging"))
          throw new As4Exception(1201, "There is no ebXML Messaging element.");
        else
          doc.select("/Envelope/Header/Messaging");
      } else {
        doc.select("/Header/Messaging");
      }

      // The prefix of the incoming Messaging element becomes ebPrefix, defaulting to "eb3" when it
      // has none, so replies use the same prefix.
      ebPrefix = doc.getPrefix();

      if (StringUtil.isNullOrEmpty(ebPrefix))
        ebPrefix = "eb3";

      Vector messagingElements = doc.getChildren();
      //Validate and dispatch each elements
      int receiptIndex = 0;
      for (int i = 0; i < messagingElements.size(); i++) {
        XmlElement messagingElement = (XmlElement) messagingElements.get(i);
        if (messagingElement.hasName("UserMessage")) {
          parseUserMessage(doc, messagingElement);
        } else if (messagingElement.hasName("SignalMessage")) {
          receiptIndex++;
          parseSignalMessage(doc, messagingElement, receiptIndex);
        }
      }
    }
  }

  protected void parseMessage() {
    //Parsing already done
    if (receiptState >= 2) {
      log(2, "The request is already parsed and will not be re-parsed.");
      return;
    }

    duplicateDetected = false;
    // Duplicate checks use the ids that readMessage parsed from the header, so readMessage must
    // run first. A duplicate is only flagged and logged, and processing continues.
    if (detectDuplicates) {
      // A missing log directory is an error here, because the markers are files in that folder.
      if (StringUtil.isNullOrEmpty(getLogDirectory())) {
        String msg = "LogDirectory must be set if DetectDuplicates is enabled.";
        log(0, msg);
        addError(1218);
        throw new As4Exception(1218, msg);
      }

      // Passing false only checks for the marker. A result of 1 means the id has been seen before.
      if (!StringUtil.isNullOrEmpty(messageId) && checkFile(false, "messageId", messageBuilder.getSoapMessage()) == 1) {
        duplicateDetected = true;
        log(0, "Duplicate message detected with Id: " + messageId);
      }

      if (!StringUtil.isNullOrEmpty(pullMessageId) && checkFile(false, "pullMessageId", messageBuilder.getSoapMessage()) == 1) {
        duplicateDetected = true;
        log(0, "Duplicate message detected with Id: " + pullMessageId);
      }

      if (!StringUtil.isNullOrEmpty(receiptMessageId) && checkFile(false, "receiptMessageId", messageBuilder.getSoapMessage()) == 1) {
        duplicateDetected = true;
        log(0, "Duplicate message detected with Id: " + receiptMessageId);
      }
    }

    log(1, "Parsing eb message.");

    // Decryption, verification and chain-check settings are given to the builder just before it
    // parses, so changes made after readMessage still take effect.
    messageBuilder.setTempPath(tempPath);
    messageBuilder.setDecryptionCertificate(getDecryptionCertificate());
    messageBuilder.setVerificationCertificate(getVerificationCertificate());
    messageBuilder.setCaCertificates(signerCaCertList);
    messageBuilder.setVerifySignerCertChain(verifySignerCertChain);
    messageBuilder.setMessagingPath("/Envelope/Header/Messaging");

    try {
      messageBuilder.parseMessage();

      // Header nodes found by the builder are copied back, replacing the count and values set
      // before.
      setWsseHeaderPayloadNodesCount(messageBuilder.getWsseHeaderPayloadNodesCount());
      for (int i = 0; i < getWsseHeaderPayloadNodesCount(); i++)
        setWsseHeaderPayloadNode(i, messageBuilder.getWsseHeaderPayloadNode(i));

      // A header that failed during readMessage is parsed again now. If it fails again the
      // exception goes to the catch block below and is recorded.
      if (parseException != null) {
        parseHeader();
        parseException = null;
      }
    } catch (As4Exception ex) {
      // Every parse failure is recorded as an ErrorSignal before being rethrown, so an error reply
      // can later refer to it.
      addError(ex.getCode());
      throw ex;
    } finally {
      // An owned input stream is closed whether parsing succeeds or fails.
      if (inputOwned && inputStream != null) {
        try {
          inputStream.close();
        } catch (Exception ex) {
          //No-Op
        }
        inputStream = null;
        inputOwned = false;
      }

      // With no verification certificate set, the signer's certificate from this message is kept.
      // It then remains set until it is changed or replaced.
      if (getVerificationCertificate() == null)
        setVerificationCertificate(messageBuilder.getSignerCertificate());
    }

    // Bit 0x2 is set only when parseUserMessage ran, so signals alone are not checked for signing
    // or encryption.
    if ((getMessageType() & 0x2) == 0x2) {
      //UserMessage requires extra validation
      if (requireSignature && !messageBuilder.isSigned()) {
        String e = "RequireSignature is set to 'True', but the message is not signed.";
        log(0, e);
        addError(1239);
        throw new As4Exception(1239, e);
      }

      if (requireEncryption && !messageBuilder.isEncrypted()) {
        String e = "RequireEncryption is set to 'True', but the message is not encrypted.";
        log(0, e);
        addError(1240);
        throw new As4Exception(1240, e);
      }
    }

    // The state is set to 2 before payloads are resolved, so a failure in resolvePayloads does not
    // allow the message to be parsed again.
    receiptState = 2;

    try {
      resolvePayloads();
    } catch (As4Exception ex) {
      addError(ex.getCode());
      throw ex;
    }

    log(1, "Finished parsing eb message.");
  }

  protected void initLogging() {
    // The store is refreshed before checking whether a configuration is loaded.
    configStore.refresh();

    // Without a loaded configuration the log is opened and logging turned on; with one, logging is
    // turned on only when fireLogEvent is set.
    if (!configStore.isConfigLoaded()) {
      configStore.openLog();
      configStore.setLoggingEnabled(true);
      messageBuilder.setLogOptions(getLogOptions());
      messageBuilder.setLogLevel(getLogLevel());
    } else {
      configStore.refresh();
      //FireEDILogInEvent controls whether the logs are written when using the ConfigStore
      if (fireLogEvent) {
        configStore.setLoggingEnabled(true);
        messageBuilder.setLogOptions(getLogOptions());
        messageBuilder.setLogLevel(getLogLevel());
      }
    }
  }

  /**
   * Parses ebXML UserMessage parts
   */
  private void parseUserMessage(XmlDocument doc, XmlElement ebMessage) {
    if (ebMessage == null)
      return;

    // Fields of any earlier UserMessage are cleared first, so a header with several UserMessage
    // elements keeps the values of the last one.
    resetMessageFields();
    userMessageFound = true;

    log(2, "Found UserMessage element.");
    messageType |= 0x2;

    String value = "";
    String msg = "";

    // When an mpc was set, a different mpc in the message is logged and then adopted, not
    // rejected.
    if (!StringUtil.isNullOrEmpty(mpc)) {
      String mpcResponse = getAttributeValue(ebMessage, "mpc", true);
      if (!StringCompare.equalsIgnoreCase(mpc, mpcResponse)) {
        msg = "The MPC in the response does not match the MPC in the request: "
                + "expected: " + mpc + ", but was: " + mpcResponse;
        log(0, msg);
        setMpc(mpcResponse);
      }
    }

    XmlElement partyInfo = null;
    XmlElement messageInfo = null;
    XmlElement collaborationInfo = null;

    for (int i = 0; i < ebMessage.getChildCount(); i++) {
      XmlElement userChildElem = ebMessage.getChild(i);
      if (userChildElem.hasName("MessageInfo")) {
        log(2, "Found MessageInfo element.");
        XmlElement messageInfoElem = userChildElem;

        // A second MessageInfo throws 1201. PartyInfo and CollaborationInfo are checked the same
        // way below.
        if (messageInfo != null) {
          msg = "Invalid eb message (MessageInfo element can only occur once).";
          log(0, msg);
          addError(1201); //ErrorCode EBMS:0009 InvalidHeader
          throw new As4Exception(1201, msg);
        }
        messageInfo = messageInfoElem;

        value = getElementText(messageInfoElem, "MessageId", true);
        // The flag is cleared so that assignMessageId can move log files when their path uses the
        // message id.
        messageIdSet = false;
        assignMessageId(value);
        lastMessageId = value;
        timestamp = getElementText(messageInfoElem, "Timestamp", true);
        // RefToMessageId is optional and becomes empty when absent; MessageId and Timestamp are
        // required and throw 1201 when missing.
        refToMessageId = getElementText(messageInfoElem, "RefToMessageId", false);
        log(2, "\tMessageId: " + messageId +
                ", Timestamp: " + timestamp);
        if (!StringUtil.isNullOrEmpty(refToMessageId))
          log(2, "\tRefToMessageId: " + refToMessageId);
      } else if (userChildElem.hasName("PartyInfo")) {
        log(2, "Found PartyInfo element.");
        XmlElement partyInfoElem = userChildElem;

        if (partyInfo != null) {
          msg = "Invalid eb message (PartyInfo element can only occur once).";
          log(0, msg);
          addError(1201); //ErrorCode EBMS:0009 InvalidHeader
          throw new As4Exception(1201, msg);
        }
        partyInfo = partyInfoElem;

        XmlElement fromElem = null;
        XmlElement toElem = null;
        for (int j = 0; j < partyInfoElem.getChildCount(); j++) {
          XmlElement partyInfoChildElem = partyInfoElem.getChild(j);
          if (partyInfoChildElem.hasName("From")) {
            if (fromElem != null) {
              msg = "Invalid eb message (From element can only occur once).";
              log(0, msg);
              addError(1201); //ErrorCode EBMS:0009 InvalidHeader
              // A second From throws code 1246 while the recorded error uses 1201; readMessage
              // reports 1246 as 1201.
              throw new As4Exception(1246, msg);
            }
            fromElem = partyInfoChildElem;

            log(2, "Found From element in PartyInfo.");
            // Role is required. PartyId values are added in document order with an optional type
            // attribute, which is empty when absent.
            fromParty.setRole(getElementText(fromElem, "Role", true));
            for (int k = 0; k < fromElem.getChildCount(); k++) {
              XmlElement partyId = fromElem.getChild(k);
              if (partyId.hasName("PartyId")) {
                fromParty.addId(partyId.getText(), getAttributeValue(partyId, "type", false));
              }
            }
            log(2, "\tPartyId: " + fromParty.getIds() +
                    ", Role: " + fromParty.getRole() +
                    ", @type: " + fromParty.getIdTypes());
          } else if (partyInfoChildElem.hasName("To")) {
            if (toElem != null) {
              msg = "Invalid eb message (To element can only occur once).";
              log(0, msg);
              addError(1201); //ErrorCode EBMS:0009 InvalidHeader
              throw new As4Exception(1247, msg);
            }
            toElem = partyInfoChildElem;

            log(2, "Found To element in PartyInfo.");
            toParty.setRole(getElementText(toElem, "Role", true));
            for (int k = 0; k < toElem.getChildCount(); k++) {
              XmlElement partyId = toElem.getChild(k);
              if (partyId.hasName("PartyId")) {
                toParty.addId(partyId.getText(), getAttributeValue(partyId, "type", false));
              }
            }
            log(2, "\tPartyId: " + toParty.getIds() +
                    ", Role: " + toParty.getRole() +
                    ", @type: " + toParty.getIdTypes());
          } else {
            msg = "Invalid eb message (unexpected element: " + partyInfoChildElem.getName() + ").";
            log(0, msg);
            addError(1201); //ErrorCode EBMS:0009 InvalidHeader
            throw new As4Exception(1201, msg);
          }
        }
        // Both From and To are required once PartyInfo is present.
        if (fromElem == null) {
          msg = "Invalid eb message (Cannot find From element).";
          log(0, msg);
          addError(1201); //ErrorCode EBMS:0009 InvalidHeader
          throw new As4Exception(1201, msg);
        }
        if (toElem == null) {
          msg = "Invalid eb message (Cannot find To element).";
          log(0, msg);
          addError(1201); //ErrorCode EBMS:0009 InvalidHeader
          throw new As4Exception(1201, msg);
        }

        //Move files in folders with %As4From% to new location
        relocateFilesForFrom();
      } else if (userChildElem.hasName("CollaborationInfo")) {
        log(2, "Found CollaborationInfo element.");
        XmlElement collaborationInfoElem = userChildElem;

        if (collaborationInfo != null) {
          msg = "Invalid eb message (CollaborationInfo element can only occur once).";
          log(0, msg);
          addError(1201); //ErrorCode EBMS:0009 InvalidHeader
          throw new As4Exception(1201, msg);
        }
        collaborationInfo = collaborationInfoElem;

        // AgreementRef is optional, and so are its type and pmode attributes. Service, Action and
        // ConversationId are required and throw 1201 when missing.
        XmlElement agreementRefElem = getChildElement(collaborationInfoElem, "AgreementRef", false);
        if (agreementRefElem != null) {
          log(2, "Found AgreementRef element.");
          agreementRef = agreementRefElem.getText();
          agreementRefType = getAttributeValue(agreementRefElem, "type", false);
          agreementRefPMode = getAttributeValue(agreementRefElem, "pmode", false);
          log(2, "\tAgreementRef: " + agreementRef +
                  ", @type: " + agreementRefType +
                  ", @pmode: " + agreementRefPMode);
        }

        XmlElement serviceElem = getChildElement(collaborationInfoElem, "Service", true);

        log(2, "Found Service element.");
        service = serviceElem.getText();
        serviceType = getAttributeValue(serviceElem, "type", false);
        log(2, "\tService: " + service + ", @type: " + serviceType);

        action = getElementText(collaborationInfoElem, "Action", true);
        log(2, "Found Action element.");
        log(2, "\tAction: " + action);

        conversationId = getElementText(collaborationInfoElem, "ConversationId", true);
        log(2, "Found ConversationId element.");
        log(2, "\tConversationId: " + conversationId);
      } else if (userChildElem.hasName("MessageProperties")) {//Optional
        log(2, "Found MessageProperties element.");
        XmlElement messagePropertiesElem = userChildElem;
        for (int j = 0; j < messagePropertiesElem.getChildCount(); j++) {
          XmlElement messagePropertyElem = messagePropertiesElem.getChild(j);
          if (messagePropertyElem.hasName("Property")) {
            log(2, "Found Property element.");
            // Every message property needs a name attribute; the type attribute is optional.
            String name = getAttributeValue(messagePropertyElem, "name", true);
            String content = messagePropertyElem.getText();
            String typeAttr = getAttributeValue(messagePropertyElem, "type", false);
            MessageProperty messagePropertyObj = new MessageProperty(name, content,
                    typeAttr);
            messageProperties.add(messagePropertyObj);
            log(2, "\tName: " + messagePropertyObj.getName() +
                    ", Value: " + messagePropertyObj.getValue() +
                    ", @type: " + messagePropertyObj.getType());
          }
        }
      } else if (userChildElem.hasName("PayloadInfo")) {
        log(2, "Found PayloadInfo element.");
        XmlElement payloadInfoElem = userChildElem;
        for (int j = 0; j < payloadInfoElem.getChildCount(); j++) {
          XmlElement partInfoElem = payloadInfoElem.getChild(j);
          if (partInfoElem.hasName("PartInfo")) {
            log(2, "Found PartInfo element.");
            PayloadPart payloadPart = new PayloadPart();

            // The href becomes the part's content id unchanged, so a cid reference keeps its
            // "cid:" prefix, which resolvePayloads removes.
            String href = getAttributeValue(partInfoElem, "href", false);
            payloadPart.setContentId(href);
            payloadParts.add(payloadPart);
            boolean hasMimeType = false;
            boolean hasFilename = false;
            XmlElement partPropertiesElem = getChildElement(partInfoElem, "PartProperties", false);
            if (partPropertiesElem != null) {
              log(2, "Found PartProperties element.");
              for (int k = 0; k < partPropertiesElem.getChildCount(); k++) {
                XmlElement partPropertyElem = partPropertiesElem.getChild(k);
                if (partPropertyElem.hasName("Property")) {
                  log(2, "Found Property element.");
                  String name = getAttributeValue(partPropertyElem, "name", true);
                  String content = partPropertyElem.getText();
                  log(2, "\tName: " + name +
                          ", Value: " + content);

                  // Names are matched without regard to case. MimeType, CompressionType and the
                  // configured file-name property set part fields; any other property is kept as a
                  // part property.
                  if (StringCompare.equalsIgnoreCase(name, "MimeType")) {
                    payloadPart.setMimeType(content);
                    payloadPart.setPayloadMimeType(content);
                    hasMimeType = true;
                  } else if (StringCompare.equalsIgnoreCase(name, "CompressionType")) {
                    payloadPart.setCompressionType(content);
                  } else if (StringCompare.equalsIgnoreCase(name, filenameProperty)) {
                    payloadPart.setFileNameProperty(content);
                    payloadPart.setOriginalFileName(content);
                    hasFilename = true;
                  } else {
                    payloadPart.addProperty(new MessageProperty(name, content));
                  }
                }
              }
            }

            PayloadData payloadData = null;
            // A "cid:" href points to a MIME part of the message; an empty or "#" href points to
            // the SOAP body. Any other href leaves payloadData null.
            if (!StringUtil.isNullOrEmpty(href) && !href.startsWith("#")) {
              if (payloadPart.getContentId().startsWith("cid:"))
                payloadData = messageBuilder.getPart(payloadPart.getContentId().substring(4));
            } else
              payloadData = messageBuilder.getBodyPart();

            if (payloadData != null) {
              // When no MimeType property was given, the content type of the MIME part or body is
              // used if it has one.
              if (!hasMimeType) {
                //Check for mime type from body
                ByteBuffer mimeType = new ByteBuffer();
                payloadData.getContentType(mimeType);
                if (mimeType.length() > 0) {
                  payloadPart.setMimeType(mimeType.toString());
                }
              }
              if (!hasFilename) {
                //Check for filename from the part headers
                ByteBuffer name = new ByteBuffer();
                payloadData.getName(name);
                ByteBuffer filename = new ByteBuffer();
                payloadData.getFileName(filename);
                // The part's name header is preferred, with the file name used when the name is
                // empty. Nothing is set when both are empty.
                if (name.length() <= 0) name = filename;
                if (name.length() > 0) {
                  payloadPart.setName(name.toString());
                  payloadPart.setOriginalFileName(filename.toString());
                  payloadPart.setFilePath(filename.toString());
                }
              }
            }

            // Parsed parts are marked not outgoing, so writeUserMessage skips them if the object
            // is later used to send.
            payloadPart.setOutgoing(false);
          }
        }
      } else {
        log(2, "Unknown element " + userChildElem.getName());
      }
    }
    // PartyInfo, MessageInfo and CollaborationInfo are each required once; any missing one throws
    // 1201 after all children are read.
    if (partyInfo == null) {
      msg = "Invalid eb message (Cannot find PartyInfo element).";
      log(0, msg);
      addError(1201); //ErrorCode EBMS:0009 InvalidHeader
      throw new As4Exception(1201, msg);
    }
    if (messageInfo == null) {
      msg = "Invalid eb message (Cannot find MessageInfo element).";
      log(0, msg);
      addError(1201); //ErrorCode EBMS:0009 InvalidHeader
      throw new As4Exception(1201, msg);
    }
    if (collaborationInfo == null) {
      msg = "Invalid eb message (Cannot find CollaborationInfo element).";
      log(0, msg);
      addError(1201); //ErrorCode EBMS:0009 InvalidHeader
      throw new As4Exception(1201, msg);
    }
  }

  /**
   * Parses ebXML PullRequest elements.
   */
  private void parsePullRequest(XmlDocument doc, XmlElement pullRequestElem) {
    // The mpc attribute replaces any configured mpc. Each known child overwrites its pull field,
    // and unknown children are ignored.
    mpc = WsseUtil.getAttributeValue(pullRequestElem, "mpc");

    //Optional elements
    for (int i = 0; i < pullRequestElem.getChildCount(); i++) {
      XmlElement userChildElem = pullRequestElem.getChild(i);
      if (userChildElem.hasName("RefToMessageId")) {
        pullRefToMessageId = userChildElem.getText();
      } else if (userChildElem.hasName("ConversationId")) {
        pullConversationId = userChildElem.getText();
      } else if (userChildElem.hasName("AgreementRef")) {
        pullAgreementRef = userChildElem.getText();
      } else if (userChildElem.hasName("Service")) {
        pullService = userChildElem.getText();
        pullServiceType = WsseUtil.getAttributeValue(userChildElem, "type");
      } else if (userChildElem.hasName("Action")) {
        pullAction = userChildElem.getText();
      }
    }
  }

  /**
   * Retrieves receipt data from SignalMessage
   */
  protected MessageReceipt parseReceipt(XmlDocument doc, XmlElement receiptElem,
                                        int signalIndex, int receiptIndex) {
    // Each receipt replaces parsedReceipt, so when several receipts are parsed only the last one
    // is kept.
    parsedReceipt = new MessageReceipt();

    // With transformReceipt on, the stored content is that Receipt canonicalized from the full
    // SOAP text, using the 1-based signal and receipt positions in the path.
    if (isTransformReceipt()) {
      parsedReceipt.setContent(WsseUtil.canonicalizeXmlDefault(messageBuilder.getSoapMessage(),
              "/Envelope/Header/Messaging/SignalMessage[" + signalIndex + "]/Receipt[" + receiptIndex + "]",
              "http://www.w3.org/2001/10/xml-exc-c14n#", ""));
    } else {
      parsedReceipt.setContent(doc.getSourceText(receiptElem.startOffset, receiptElem.endOffset));
    }

    return parsedReceipt;
  }

  /**
   * errorCode and severity are required attributes and throw 1201 when missing; the rest become
   * empty. For example severity "Failure" is stored as 1.
   */
  private ErrorSignal parseError(XmlElement errorElem) {
    ErrorSignal e = new ErrorSignal();

    e.setOrigin(getAttributeValue(errorElem, "origin", false));
    e.setCategory(getAttributeValue(errorElem, "category", false));
    e.setErrorCode(getAttributeValue(errorElem, "errorCode", true));
    e.setSeverity(parseSeverity(getAttributeValue(errorElem, "severity", true)));
    e.setRefToMessageInError(getAttributeValue(errorElem, "refToMessageInError", false));
    e.setDescription(getElementText(errorElem, "Description", false));
    e.setErrorDetail(getElementText(errorElem, "ErrorDetail", false));
    e.setShortDescription(getAttributeValue(errorElem, "shortDescription", false));

    return e;
  }

  /**
   * Maps an internal code to an ebMS error with severity 1 (failure). For example 1201 becomes
   * EBMS:0009 InvalidHeader, category Unpackaging, referring to the current messageId; 1242 refers
   * to the pull id instead. Unknown codes become EBMS:0004 Other.
   */
  private void addError(int code) {
    String origin = "";
    String description = "";
    String errorDetail = "";
    String detailText = "";
    String category = "Communication";
    int severity = 1;
    String errorCode;
    String shortDescription;
    String refToMessageInError;

    if (code == 1225 || code == 1201 || code == 1226 || code == 1231 || code == 1232) {
      errorCode = "EBMS:0009";
      shortDescription = "InvalidHeader";
      category = "Unpackaging";

      refToMessageInError = getMessageId();
    } else if (code == 1242) {
      errorCode = "EBMS:0101";
      shortDescription = "FailedAuthentication";
      category = "Processing";

      refToMessageInError = getPullMessageId();
    } else if (code == 1230 || code == 1227 || code == 1229) {
      errorCode = "EBMS:0101";
      shortDescription = "FailedAuthentication";
      category = "Processing";

      refToMessageInError = getMessageId();
    } else if (code == 1238 || code == 1236) {
      errorCode = "EBMS:0102";
      shortDescription = "FailedDecryption";
      category = "Processing";

      refToMessageInError = getMessageId();
    } else if (code == 1220) {
      errorCode = "EBMS:0303";
      shortDescription = "DecompressionFailure";
      category = "Communication";

      refToMessageInError = getMessageId();
    } else if (code == 1239 || code == 1240) {
      errorCode = "EBMS:0103";
      shortDescription = "PolicyNoncompliance";
      category = "Processing";

      refToMessageInError = getMessageId();
    } else if (code == 1214 || code == 1240) {
      errorCode = "EBMS:0302";
      shortDescription = "InvalidReceipt";
      category = "Communication";

      refToMessageInError = getMessageId();
    } else if (code == 1204) {
      errorCode = "EBMS:0011";
      shortDescription = "ExternalPayloadError";
      category = "Content";

      refToMessageInError = getMessageId();
    } else {
      errorCode = "EBMS:0004";
      shortDescription = "Other";
      category = "Content";

      refToMessageInError = getMessageId();
    }

    ErrorSignal error = new ErrorSignal(errorCode, severity, description, shortDescription);
    error.setRefToMessageInError(refToMessageInError);
    error.setCategory(category);
    errors.add(error);
  }

  /**
   * Writes errorCode and severity every time, and each other attribute or child only when it is
   * non-empty.
   */
  private void writeError(XmlWriter xmlWriter, ErrorSignal error) {
    xmlWriter.startElement(ebPrefix + ":Error",
            "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/");
    xmlWriter.writeAttribute("errorCode", "", error.getErrorCode());
    xmlWriter.writeAttribute("severity", "", severityName(error.getSeverity()));

    if (!StringUtil.isNullOrEmpty(error.getOrigin()))
      xmlWriter.writeAttribute("origin", "", error.getOrigin());
    if (!StringUtil.isNullOrEmpty(error.getCategory()))
      xmlWriter.writeAttribute("category", "", error.getCategory());
    if (!StringUtil.isNullOrEmpty(error.getRefToMessageInError()))
      xmlWriter.writeAttribute("refToMessageInError", "", error.getRefToMessageInError());
    if (!StringUtil.isNullOrEmpty(error.getShortDescription()))
      xmlWriter.writeAttribute("shortDescription", "", error.getShortDescription());
    if (!StringUtil.isNullOrEmpty(error.getDescription()))
      xmlWriter.writeElement(ebPrefix + ":Description",
              "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/",
              error.getDescription());
    if (!StringUtil.isNullOrEmpty(error.getErrorDetail()))
      xmlWriter.writeElement(ebPrefix + ":ErrorDetail",
              "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/",
              error.getErrorDetail());

    // Marking the error as no longer pending makes removeHandledErrors drop it before the next
    // build, so it is sent only once.
    error.setPending(false);

    xmlWriter.endElement();
  }

  private void writeSignalMessage(XmlWriter xmlWriter, String receipt,
                                  String messageId, String timestamp, String inReplyTo, boolean hasErrors) {
    // With no content and no errors nothing is written, so the call is safe to make even when
    // errors is empty.
    if (StringUtil.isNullOrEmpty(receipt) && errors.size() == 0)
      return;

    //Building the SignalMessage Element
    xmlWriter.startElement(ebPrefix + ":SignalMessage",
            "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/");

    //Building the MessageInfo element
    xmlWriter.startElement(ebPrefix + ":MessageInfo",
            "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/");
    xmlWriter.writeElement(ebPrefix + ":Timestamp",
            "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/", timestamp);
    xmlWriter.writeElement(ebPrefix + ":MessageId",
            "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/", messageId);
    // RefToMessageId is written only when there is a reference, following the optional position in
    // MessageInfo.
    if (!StringUtil.isNullOrEmpty(inReplyTo)) {
      xmlWriter.writeElement(ebPrefix + ":RefToMessageId",
              "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/", inReplyTo);
    }
    xmlWriter.endElement();

    // For an error signal the text argument is ignored and every error in the list is written.
    if (hasErrors) {
      for (int i = 0; i < errors.size(); i++) {
        writeError(xmlWriter, (ErrorSignal) errors.get(i));
      }
    } else {
      //The receipt is inserted as raw XML
      xmlWriter.writeEntityReference(receipt);
    }

    //End the SignalMessage Element
    xmlWriter.endElement();
  }

  private void writeUserMessage(XmlWriter xmlWriter, MessageBuilder builder, String inReplyTo)
          throws IOException {
    log(1, "Started building user message.");

    // Nothing is written unless there is at least one payload part, so a call without payloads
    // adds no UserMessage.
    if (payloadParts != null && payloadParts.size() > 0) {
      // Sender and receiver each need at least one id and a role, and Service and Action must be
      // set; otherwise code 1210 is thrown before any XML is written.
      if (fromParty == null || fromParty.getIdCount() == 0 || StringUtil.isNullOrEmpty(fromParty.getRole())) {
        throw new As4Exception(1210, "Id and Role of AS4From are required.");
      }

      if (toParty == null || toParty.getIdCount() == 0 || StringUtil.isNullOrEmpty(toParty.getRole())) {
        throw new As4Exception(1210, "Id and Role of AS4To are required.");
      }

      if (StringUtil.isNullOrEmpty(service)) {
        throw new As4Exception(1210, "Service is required.");
      }

      if (StringUtil.isNullOrEmpty(action)) {
        throw new As4Exception(1210, "ServiceAction is required.");
      }

      //Building the UserMessage root element
      xmlWriter.startElement(ebPrefix + ":UserMessage",
              "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/");

      if (!StringUtil.isNullOrEmpty(mpc))
        xmlWriter.writeAttribute("mpc", "", mpc);

      // An id that is empty or was not set explicitly is replaced by a generated one, so each
      // build gets a new id unless setMessageId was called.
      if (StringUtil.isNullOrEmpty(messageId) || !messageIdSet) {
        //Generating a new messageId
        assignMessageId(generateMessageId());
      }

      log(2, "Building UserMessage at id: " + messageId);

      log(2, "Building MessageInfo element.");
      xmlWriter.startElement(ebPrefix + ":MessageInfo",
              "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/");
      // The timestamp is made new for each build and is not stored in the timestamp field.
      xmlWriter.writeElement(ebPrefix + ":Timestamp",
              "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/", generateTimestamp());
      xmlWriter.writeElement(ebPrefix + ":MessageId",
              "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/", messageId);
      //RefToMessageId is not written for profile 1
      if (profile != 1 && !StringUtil.isNullOrEmpty(inReplyTo)) {
        xmlWriter.writeElement(ebPrefix + ":RefToMessageId",
                "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/", inReplyTo);
      }
      log(2, "Building UserMessage with RefToMessageId: " + inReplyTo);

      xmlWriter.endElement();

      //Building the PartyInfo element
      log(2, "Building PartyInfo element.");
      xmlWriter.startElement(ebPrefix + ":PartyInfo",
              "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/");

      //Building the From element
      xmlWriter.startElement(ebPrefix + ":From",
              "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/");
      for (int i = 0; i < fromParty.getIdCount(); i++) {
        xmlWriter.startElement(ebPrefix + ":PartyId",
                "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/");
        if (!StringUtil.isNullOrEmpty(fromParty.getIdType(i)))
          xmlWriter.writeAttribute("type", "", fromParty.getIdType(i));
        xmlWriter.writeText(fromParty.getId(i));
        xmlWriter.endElement();
      }
      xmlWriter.writeElement(ebPrefix + ":Role",
              "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/",
              fromParty.getRole());
      xmlWriter.endElement();

      //Building the To element
      xmlWriter.startElement(ebPrefix + ":To",
              "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/");
      for (int i = 0; i < toParty.getIdCount(); i++) {
        xmlWriter.startElement(ebPrefix + ":PartyId",
                "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/");
        if (!StringUtil.isNullOrEmpty(toParty.getIdType(i)))
          xmlWriter.writeAttribute("type", "", toParty.getIdType(i));
        xmlWriter.writeText(toParty.getId(i));
        xmlWriter.endElement();
      }
      xmlWriter.writeElement(ebPrefix + ":Role",
              "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/",
              toParty.getRole());
      xmlWriter.endElement();

      //End the PartyInfo element
      xmlWriter.endElement();

      //Move files in folders with %As4From% to new location
      relocateFilesForFrom();

      //Building the CollaborationInfo element
      log(2, "Building CollaborationInfo element.");
      xmlWriter.startElement(ebPrefix + ":CollaborationInfo",
              "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/");

      if (!StringUtil.isNullOrEmpty(agreementRef)) {
        //Building the AgreementRef element
        xmlWriter.startElement(ebPrefix + ":AgreementRef",
                "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/");
        if (!StringUtil.isNullOrEmpty(agreementRefType))
          xmlWriter.writeAttribute("type", "", agreementRefType);
        if (!StringUtil.isNullOrEmpty(agreementRefPMode))
          xmlWriter.writeAttribute("pmode", "", agreementRefPMode);
        xmlWriter.writeText(agreementRef);
        xmlWriter.endElement();
      }

      //Building the Service element
      xmlWriter.startElement(ebPrefix + ":Service",
              "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/");
      if (!StringUtil.isNullOrEmpty(serviceType))
        xmlWriter.writeAttribute("type", "", serviceType);
      xmlWriter.writeText(service);
      xmlWriter.endElement();

      //Building the Action element
      xmlWriter.writeElement(ebPrefix + ":Action",
              "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/", action);

      if (profile == 1) // ConversationId is written empty for profile 1
      {
        xmlWriter.writeElement(ebPrefix + ":ConversationId",
                "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/",
                "");
      } else {
        // Without a conversation id the message id is used, so a new conversation starts with the
        // message's own id.
        xmlWriter.writeElement(ebPrefix + ":ConversationId",
                "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/",
                StringUtil.isNullOrEmpty(conversationId) ? messageId : conversationId);
      }

      xmlWriter.endElement();

      //Building the MessageProperties Element
      if (messageProperties != null && messageProperties.size() > 0) {
        log(2, "Building MessageProperties element.");
        xmlWriter.startElement(ebPrefix + ":MessageProperties",
                "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/");
        for (int i = 0; i < messageProperties.size(); i++) {
          MessageProperty messageProperty = (MessageProperty) messageProperties.get(i);
          xmlWriter.startElement(ebPrefix + ":Property",
                  "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/");
          xmlWriter.writeAttribute("name", "", messageProperty.getName());
          if (!StringUtil.isNullOrEmpty(messageProperty.getType()))
            xmlWriter.writeAttribute("type", "", messageProperty.getType());
          xmlWriter.writeText(messageProperty.getValue());
          xmlWriter.endElement();
        }

        xmlWriter.endElement();
      }

      log(2, "Building PayloadInfo element.");
      //Building the PayloadInfo Element
      xmlWriter.startElement(ebPrefix + ":PayloadInfo",
              "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/");
      PayloadPart headerPart = null;

      //Without a body id the first XML part without content id goes into the SOAP body
      boolean useBodyId = attachXmlFiles || profile == 1;
      for (int i = 0; i < payloadParts.size(); i++) {
        PayloadPart payloadPart = (PayloadPart) payloadParts.get(i);
        // Parts read from an incoming message are not outgoing and are skipped.
        if (!payloadPart.isOutgoing())
          continue;

        if (StringUtil.isNullOrEmpty(payloadPart.getContentId())) {
          if (!useBodyId && headerPart == null &&
                  PayloadData.isXml(payloadPart.getMimeType())) {
            payloadPart.setContentId("");
            headerPart = payloadPart;
          } else {
            payloadPart.setContentId(generatePayloadId());
          }
        }

        xmlWriter.startElement(ebPrefix + ":PartInfo",
                "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/");

        // The body part has an empty id and so gets no href; every attachment is referenced as
        // "cid:" plus its id.
        if (!StringUtil.isNullOrEmpty(payloadPart.getContentId())) {
          //cid must be prefixed to href
          xmlWriter.writeAttribute("href", "", "cid:" + payloadPart.getContentId());
        }

        //Building the Properties element
        xmlWriter.startElement(ebPrefix + ":PartProperties",
                "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/");

        Vector props = new Vector();
        // With gzip selected, non-XML parts are always compressed, and XML parts only when
        // compressNonGzip is on. The part is marked so the second loop compresses it.
        if (getCompressionType() == 1 && (!PayloadData.isXml(payloadPart.getMimeType()) || compressNonGzip)) {
          props.add(new MessageProperty("CompressionType", "application/gzip"));
          payloadPart.setCompressed(true);
          payloadPart.setCompressionType("application/gzip");
        }
        if (!StringUtil.isNullOrEmpty(payloadPart.getMimeType()))
          props.add(new MessageProperty("MimeType", payloadPart.getMimeType()));
        if (payloadPart.getPropertyCount() > 0)
          props.addAll(payloadPart.getProperties());
        for (int j = 0; j < props.size(); j++) {
          MessageProperty property = (MessageProperty) props.get(j);
          xmlWriter.startElement(ebPrefix + ":Property",
                  "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/");
          xmlWriter.writeAttribute("name", "", property.getName());
          xmlWriter.writeText(property.getValue());
          xmlWriter.endElement();
        }

        // The file-name property is written after the other properties, holding the part's file
        // name.
        if (!StringUtil.isNullOrEmpty(filenameProperty)) {
          xmlWriter.startElement(ebPrefix + ":Property",
                  "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/");
          xmlWriter.writeAttribute("name", "", filenameProperty);
          xmlWriter.writeText(payloadPart.getFileName());
          xmlWriter.endElement();
        }

        //End the PartProperties element
        xmlWriter.endElement();

        //End the PartInfo element
        xmlWriter.endElement();
      }

      //End the PayloadInfo element
      xmlWriter.endElement();

      //End the UserMessage element
      xmlWriter.endElement();

      log(2, "UserMessage XML is ready. Starting to build SOAP message");

      // The second pass turns each outgoing part into a PayloadData in the same order as its
      // PartInfo entry.
      for (int i = 0; i < payloadParts.size(); i++) {
        PayloadPart payloadPart = (PayloadPart) payloadParts.get(i);
        if (!payloadPart.isOutgoing())
          continue;

        InputStream stream = null;
        PayloadData payloadData;
        boolean closeStream = false;

        if (!StringUtil.isNullOrEmpty(payloadPart.getFilePath())) {
          // An uncompressed file is read by path inside PayloadData; a file to be compressed is
          // opened here and closed after compression.
          if (!payloadPart.isCompressed()) {
            payloadData = new PayloadData(payloadPart.getFilePath());
            payloadData.setTempPath(tempPath);
            payloadData.setContentTransferEncoding(getContentTransferEncoding());
            String href = payloadPart.getContentId();
            if (StringUtil.isNullOrEmpty(href))
              href = WsseUtil.generateId();
            payloadData.setContentId(href);
          } else {
            payloadData = new PayloadData();
            payloadData.setTempPath(tempPath);
            payloadData.setContentTransferEncoding(getContentTransferEncoding());
            closeStream = true;

            //Open the file and close after use.
            try {
              stream = new FileInputStream(payloadPart.getFilePath());
            } catch (FileNotFoundException ex) {
              log(0, "Error opening file to compress.");
              // A missing input file throws 1221 with the file path in the message.
              throw new As4Exception(1221, "Input file not found: " + payloadPart.getFilePath());
            }
          }
        } else {
          payloadData = new PayloadData();
          payloadData.setTempPath(tempPath);
          payloadData.setContentTransferEncoding(getContentTransferEncoding());

          //Use the stream if there is one, otherwise the data
          stream = payloadPart.getInputStream();

          if (stream != null)
            payloadData.setInputStream(stream);
          else {
            try {
              payloadData.setData(payloadPart.getData());
            } catch (As4Exception ex) {
              throw new As4Exception(1224, "Error setting content for data at index " + i + " .");
            }
          }
        }

        //Manually close stream passed in as data if configured
        payloadData.setCloseStream(closeStreamAfterProcessing);

        payloadData.setContentId(payloadPart.getContentId());
        payloadData.setContentType(payloadPart.getMimeType());
        // Certificates are included when signer CA certificates were supplied.
        payloadData.setIncludeCertificates(signerCaCerts.size() > 0);

        //Header content
        if (payloadPart == headerPart) {
          // The body part is written out in full here and placed in the SOAP body, not added to
          // the builder's MIME parts.
          PartInfoHolder partInfo = new PartInfoHolder();
          payloadData.writeTo(partInfo);
          builder.setBodyContent(partInfo.getContent());

          //Content is read in, so we should close the stream here
          if ((closeStream || closeStreamAfterProcessing) && stream != null) {
            try {
              stream.close();
            } catch (IOException e) {
              log(0, "Error closing file stream.");
            }
          }
        } else {
          payloadData.setQuoteFilename(isQuoteFilename());
          payloadData.setFileName(payloadPart.getFileName());
          payloadData.setName(payloadPart.getFileName());

          //Compress the data here if property is set
          if (payloadPart.isCompressed()) {
            // The compressed copy is written through a CompressedStream created with tempPath.
            CompressedStream compressedStream = new CompressedStream(tempPath, "");
            // When no stream was opened, the part's byte data is compressed instead.
            if (stream == null)
              stream = new ByteArrayInputStream(payloadPart.getData());
            GzipOutputStream gos = new GzipOutputStream(compressedStream.getOutputStream());

            try {
              byte[] buffer = new byte[4096];
              int read;
              // Copies in 4 KB blocks until read returns zero or less; a read or write failure
              // becomes code 1222.
              while ((read = stream.read(buffer)) > 0) {
                gos.write(buffer, 0, read);
              }

              gos.close();
            } catch (IOException ex) {
              log(0, "Error compressing file.");
              throw new As4Exception(1222, "Error compressing file.");
            } finally {
              if (closeStream && stream != null) {
                try {
                  stream.close();
                } catch (IOException e) {
                  log(0, "Error closing file stream.");
                }
              }
            }

            //Rewind the compressed stream
            compressedStream.rewind();

            //The compressed stream replaces the original input stream
            if (closeStreamAfterProcessing)
              payloadData.closeInputStream();
            else
              payloadData.setInputStream((InputStream) null);
            // The compressed stream replaces the original input, and the content type becomes the
            // compression type, while the real type stays in the MimeType property.
            payloadData.setCompressedStream(compressedStream);
            payloadData.setContentType(payloadPart.getCompressionType());
          }

          //Add payload data to the message parts
          builder.getParts().add(payloadData);
        }
      }

      log(1, "Finished building user message.");
    }
  }

  /**
   * Builds createdReceipt for the given message id. A signed message gets one
   * NonRepudiationInformation entry per signed Reference; an unsigned one gets a copy of its
   * UserMessage.
   */
  private void buildReceipt(String receiptId, String soapMessage, String wsseHeader) {
    createdReceipt = new MessageReceipt();
    createdReceipt.setRefToMessageId(receiptId);

    XmlWriter writer = new XmlWriter(this, context);
    writer.setIndent("");
    writer.setNewLine("");
    writer.startElement(ebPrefix + ":Receipt",
            "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/");

    XmlDocument domDocument = new XmlDocument(this, context);
    domDocument.setBuildDom(true);
    domDocument.parse(soapMessage);

    // Without a given path, the standard Security header location is used when the message has
    // one.
    if (StringUtil.isNullOrEmpty(wsseHeader)) {
      if (domDocument.exists("/Envelope/Header/Security")) {
        wsseHeader = "/Envelope/Header/Security";
      }
    }

    String messagePartSelector = wsseHeader + "/Signature/SignedInfo/Reference";
    // A message counts as signed only when a Reference exists under the Security signature's
    // SignedInfo.
    if (!StringUtil.isNullOrEmpty(wsseHeader) && domDocument.exists(messagePartSelector)) {
      //Signed messages get non-repudiation information
      XmlElement referenceNodeList = domDocument.selectElement(messagePartSelector);

      writer.startElement("ebbp:NonRepudiationInformation",
              "http://docs.oasis-open.org/ebxml-bp/ebbp-signals-2.0");

      // The loop walks all children of SignedInfo and keeps only Reference elements, so the
      // 1-based count matches the Reference positions used in the path.
      XmlElement refParent = referenceNodeList.getParent();
      int referenceNodeIndex = 0;
      for (int i = 0; i < refParent.getChildCount(); i++) {
        XmlElement refElem = refParent.getChild(i);
        if (!refElem.hasName("Reference"))
          continue;
        referenceNodeIndex++;

        writer.startElement("ebbp:MessagePartNRInformation",
                "http://docs.oasis-open.org/ebxml-bp/ebbp-signals-2.0");

        // With transformReceipt on, each Reference is canonicalized out of the SOAP text;
        // otherwise its raw source text is copied.
        if (isTransformReceipt()) {
          writer.writeEntityReference(WsseUtil.canonicalizeXml(soapMessage,
                  messagePartSelector + "[" + (referenceNodeIndex) + "]",
                  "http://www.w3.org/2001/10/xml-exc-c14n#", "", true, false));
        } else {
          writer.writeEntityReference(domDocument.getSourceText(refElem.startOffset, refElem.endOffset));
        }

        writer.endElement();
      }
      writer.endElement();
    } else {
      //Unsigned messages get the original UserMessage
      XmlElement originalMessaging = domDocument.selectElement("/Envelope/Header/Messaging/UserMessage");
      // An unsigned message without a UserMessage cannot be receipted and throws code 1205.
      if (originalMessaging == null) {
        log(0, "Unknown orginal message.");
        throw new As4Exception(1205, "Unknown original message.");
      }

      if (isTransformReceipt()) {
        writer.writeEntityReference(WsseUtil.canonicalizeXmlDefault(soapMessage,
                originalMessaging.getPath(),
                "http://www.w3.org/2001/10/xml-exc-c14n#", ""));
      } else {
        writer.writeEntityReference(domDocument.getSourceText(originalMessaging.startOffset,
                originalMessaging.endOffset));
      }
    }

    writer.endDocument();
    // The finished Receipt XML is stored as UTF-8 text; its RefToMessageId was set at the start.
    createdReceipt.setContent(StringUtil.utf8(writer.getResult()));
  }

  /**
   * Checks for the id file in the log directory and creates it when requested.
   *
   * @return 0 when the file was created, 1 when it already exists, 2 on error
   */
  private int checkFile(boolean createIfMissing, String prefix, String content) {
    // The marker path is the log directory plus the expanded id; for example, prefix "messageId"
    // with id "<a@b>" gives the file "{a%40b}" in that directory.
    try {
      String logDir = getLogDirectory().trim();
      // One trailing slash or backslash is removed so the separator added below is not doubled.
      if (logDir.endsWith("\\") || logDir.endsWith("/")) {
        logDir = logDir.substring(0, logDir.length() - 1);
      }

      StringBuffer sb = new StringBuffer();
      sb.append(logDir + File.separator);
      // An unknown prefix, or an id that expands to nothing, returns 2 without touching the disk.
      if (!appendTo(sb, prefix)) {
        return 2;//Error
      }

      File file = new File(sb.toString());

      //Checking if the file is found
      if (file.exists()) {
        return 1;//File existed
      }

      // When only checking, a missing marker returns 2, so callers compare the result with 1.
      if (!createIfMissing)
        return 2;//Error

      //Creating a new file
      boolean created = false;
      // createNewFile returns false when the file appeared in the meantime, which is reported as
      // 2.
      boolean success = file.createNewFile();
      if (success) {
        created = true;
      }

      if (!created) {
        return 2;//Error
      }

      OutputStream os = null;
      try {
        // Empty content leaves an empty marker file. A write failure closes the stream, deletes
        // the new file and returns 2.
        if (content != null && content.length() > 0) {
          os = new FileOutputStream(file);
          os.write(StringUtil.toBytes(content));
          os.flush();
          os.close();
          os = null;
        }
      } catch (Exception ex) {
        if (os != null) {
          os.close();
        }
        //Delete the created file since it was unable to write to it
        file.delete();
        return 2;//Error
      }
      return 0;//File is created
    } catch (Exception ex) {
      // Any other failure is logged at debug level and reported as 2.
      log(2, As4Exception.describe(ex));
      return 2;//Error
    }
  }

  /**
   * @return Returns a new PayloadId
   */
  private String generatePayloadId() {
    // Gives "<generated id>@<idRight>", the same form as message ids.
    return WsseUtil.generateId() + "@" + getIdRight();
  }

  /**
   * @return Returns a new messageId
   */
  private String generateMessageId() {
    // Message, receipt, pull and error signal ids are all made here, each ending with "@" and
    // idRight.
    return WsseUtil.generateId() + "@" + getIdRight();
  }

  /**
   * @return Returns a new timestamp
   */
  private String generateTimestamp() {
    return WsseUtil.currentTimestamp();
  }

  /**
   * Assigns the message id and relocates the log files when their path depends on it.
   */
  private void assignMessageId(String value) {
    //Action should occur when not the same as pre-existing messageId
    if (value.equals(messageId) || configStore == null)
      return;

    // The new id is stored before the checks below, so it is kept even when no log files are
    // moved.
    messageId = value;

    // Log files are moved only when the log file template or config path contains %messageid%,
    // matched without regard to case.
    String configFile = configStore.getLogFileTemplate().toLowerCase();
    String path = getConfigPath().toLowerCase();

    //Multiple log files must be written to separate locations based upon messageId
    if (!configFile.contains("%messageid%") && !path.contains("%messageid%"))
      return;

    // An explicitly set id leaves the log files where they are.
    if (messageIdSet)
      return;

    relocateFiles();
  }

  private void relocateFiles() {
    // The old directory and file name are read before the log is reopened, because reopening may
    // expand macros into a new path.
    String oldDirectory = getLogDirectory();
    String oldFileName = getLogFileName();

    //Write to new location where filename has changed
    configStore.refresh();
    configStore.openLog();

    // When the expanded name did not change there is nothing to move.
    if (oldFileName.equals(getLogFileName()))
      return;

    String logFileName = new File(getLogFileName()).getName();
    File oldLogDir = new File(oldDirectory);
    File[] fileList = oldLogDir.listFiles();
    if (fileList != null) {
      for (int i = 0; i < fileList.length; i++) {
        String partLogFileName = fileList[i].getName();
        // Each file with a '.' keeps everything from its first '.' as the extension; for example
        // "{a}.log" becomes "{b}.log" when the new base name is "{b}".
        int periodIndex = partLogFileName.indexOf('.');
        if (periodIndex < 0)
          continue;
        String ext = partLogFileName.substring(periodIndex);
        File newPartFile = new File(getLogDirectory(), logFileName + ext);

        if (newPartFile.getName().equals(partLogFileName))
          continue;

        // An existing file with the target name is deleted first so the rename can take its place.
        if (newPartFile.exists())
          newPartFile.delete();
        fileList[i].renameTo(newPartFile);
      }
    }
    // When the directory changed, the old one is deleted; File.delete removes a directory only
    // when it is empty.
    if (!getLogDirectory().equals(oldDirectory))
      oldLogDir.delete();
  }

  private void relocateFilesForFrom() {
    //This method should only run if the %As4From% macro is set
    String configFile = configStore.getLogFileTemplate().toLowerCase();
    String path = getConfigPath().toLowerCase();
    // Files are moved only when the log template or config path contains %as4from%, matched
    // without regard to case.
    if (!configFile.contains("%as4from%") && !path.contains("%as4from%"))
      return;

    relocateFiles();
  }

  private void parseSignalMessage(XmlDocument doc, XmlElement signalMessageElem,
                                  int signalMessageIndex) {
    if (signalMessageElem == null)
      return;
    log(2, "Found SignalMessage element.");

    String value;
    int receiptIndex = 0;
    String localMessageId = "";
    String timestamp = "";
    String inReplyTo = "";
    // These flags decide below which signal fields receive this signal's id and timestamp.
    boolean isError = false;
    boolean isPullRequest = false;

    MessageReceipt localReceipt = null;
    for (int i = 0; i < signalMessageElem.getChildCount(); i++) {
      XmlElement signalChild = signalMessageElem.getChild(i);
      if (signalChild.hasName("MessageInfo")) {
        log(2, "Found MessageInfo element.");
        XmlElement messageInfoElem = signalChild;

        localMessageId = getElementText(messageInfoElem, "MessageId", true);
        timestamp = getElementText(messageInfoElem, "Timestamp", true);
        inReplyTo = getElementText(messageInfoElem, "RefToMessageId", false);

        log(2, "\tMessageId: " + localMessageId +
                ", Timestamp: " + timestamp);
        if (!StringUtil.isNullOrEmpty(inReplyTo))
          log(2, "\tRefToMessageId: " + inReplyTo);
      } else if (signalChild.hasName("Error")) {
        messageType |= 0x8;
        isError = true;

        XmlElement errorElem = signalChild;

        log(2, "Found Error element.");

        ErrorSignal errorEntry = parseError(errorElem);
        // The error first refers to the MessageInfo RefToMessageId, which is set only if
        // MessageInfo comes before the Error; a refToMessageInError attribute overrides it.
        errorEntry.setRefToMessageInError(inReplyTo);

        value = getAttributeValue(errorElem, "refToMessageInError", false);
        if (!StringUtil.isNullOrEmpty(value))
          errorEntry.setRefToMessageInError(value);
        errors.add(errorEntry);

        // Parsed errors are marked not pending, so removeHandledErrors drops them instead of
        // sending them back.
        errorEntry.setPending(false);

        log(2, "\t@errorCode: " + errorEntry.getErrorCode() +
                ", @severity: " + severityName(errorEntry.getSeverity()) +
                ", Description: " + errorEntry.getDescription());
      } else if (signalChild.hasName("PullRequest")) {
        messageType |= 0x1;
        isPullRequest = true;
        parsePullRequest(doc, signalChild);
      } else if (signalChild.hasName("Receipt")) {
        receiptIndex++;

        messageType |= 0x4;
        localReceipt = parseReceipt(doc, signalChild, signalMessageIndex, receiptIndex);
      } else {
        log(2, "Unknown element " + signalChild.getName());
      }
    }

    // An error signal takes precedence over a pull, and any other signal is treated as a receipt
    // whose RefToMessageId is the MessageInfo reference.
    if (isError) {
      errorMessageId = localMessageId;
      errorTimestamp = timestamp;
    } else if (isPullRequest) {
      pullMessageId = localMessageId;
      pullTimestamp = timestamp;
    } else {
      receiptMessageId = localMessageId;
      receiptTimestamp = timestamp;
      localReceipt.setRefToMessageId(inReplyTo);
    }
  }

  private void resetMessageFields() {
    // Clears the fields of the previous UserMessage, including parts, properties and pull ids,
    // before a new one is read.
    messageId = "";
    lastMessageId = "";
    timestamp = "";
    refToMessageId = "";

    fromParty.clear();
    toParty.clear();

    agreementRef = "";
    agreementRefType = "";
    agreementRefPMode = "";
    service = "";
    serviceType = "";
    action = "";
    conversationId = "";
    messageProperties.clear();
    payloadParts.clear();

    pullList.clear();
  }

  private void saveReceipt(String fileName, String message) {
    // Without a folder nothing is saved. The folder is created when missing, and an existing file
    // of the same name is overwritten.
    if (StringUtil.isNullOrEmpty(asyncReceiptInfoDir))
      return;

    File receiptDir = new File(asyncReceiptInfoDir);
    if (!receiptDir.isDirectory()) {
      receiptDir.mkdirs();
    }

    File receiptFile = new File(receiptDir, fileName);
    // A file name that resolves outside the folder throws code 1215 before any file is opened.
    if (!isWithinDirectory(receiptDir, receiptFile)) {
      log(0, "Error saving data to AsyncReceiptInfoDir (Invalid file name).");
      throw new As4Exception(1215, "Error saving data to AsyncReceiptInfoDir (Invalid file name: " + fileName + ").");
    }
    FileOutputStream fos = null;
    try {
      fos = new FileOutputStream(receiptFile, false /* overwrite */);
      fos.write(StringUtil.toBytes(message));
      fos.flush();
      fos.close();
    } catch (FileNotFoundException ex) {
      log(0, "Error saving data to AsyncReceiptInfoDir (File not found).");
      throw new As4Exception(1215, "Error saving data to AsyncReceiptInfoDir (File not found).");
    } catch (IOException ex) {
      log(0, "Error saving data to AsyncReceiptInfoDir.");
      throw new As4Exception(1215, "Error saving data to AsyncReceiptInfoDir.");
    } finally {
      if (fos != null) {
        try {
          fos.close();
        } catch (IOException ex) {
          //No-Op
        }
      }
    }
  }

  /**
   * A missing folder, a missing file or a name outside the folder returns an empty string instead
   * of throwing.
   */
  private String loadReceipt(String fileName) {
    if (StringUtil.isNullOrEmpty(asyncReceiptInfoDir))
      return "";

    File receiptDir = new File(asyncReceiptInfoDir);
    if (!receiptDir.isDirectory()) {
      return "";
    }

    File receiptFile = new File(receiptDir, fileName);
    if (!isWithinDirectory(receiptDir, receiptFile) || !receiptFile.isFile())
      return "";

    FileInputStream fis = null;
    try {
      fis = new FileInputStream(receiptFile);
      byte[] buffer = new byte[4096];
      int read;
      ByteBuffer buf = new ByteBuffer();
      while (fis.available() > 0) {
        read = fis.read(buffer);
        if (read > 0)
          buf.append(buffer, 0, read);
        else
          break;
      }

      // The collected bytes are turned into text by ByteBuffer.toString.
      return buf.toString();
    } catch (FileNotFoundException ex) {
      log(0, "Error reading data from AsyncReceiptInfoDir (File not found).");
      throw new As4Exception(1216, "Error reading data from AsyncReceiptInfoDir (File not found).");
    } catch (IOException ex) {
      log(0, "Error reading data from AsyncReceiptInfoDir.");
      throw new As4Exception(1216, "Error reading data from AsyncReceiptInfoDir.");
    } finally {
      if (fis != null) {
        try {
          fis.close();
        } catch (IOException ex) {
          //No-Op
        }
      }
    }
  }

  /**
   * Files are named by message id plus ".msg", the same name that saveAsyncReceipt and
   * deleteReceipt use.
   */
  private String loadReceiptMessage(String messageId) {
    return loadReceipt(messageId + ".msg");
  }


  /**
   * Deleting does nothing when the folder or file is missing, and it does not report whether the
   * delete succeeded.
   */
  private void deleteReceipt(String messageId) {
    String fileName = messageId + ".msg";

    if (StringUtil.isNullOrEmpty(asyncReceiptInfoDir))
      return;

    File receiptDir = new File(asyncReceiptInfoDir);
    if (!receiptDir.isDirectory())
      return;

    File receiptFile = new File(receiptDir, fileName);
    if (!isWithinDirectory(receiptDir, receiptFile) || !receiptFile.isFile())
      return;

    receiptFile.delete();
  }

  private static boolean isWithinDirectory(File directory, File file) {
    try {
      // Canonical paths resolve ".." parts and links before comparing.
      String base = directory.getCanonicalPath();
      String target = file.getCanonicalPath();
      // The trailing separator stops a sibling such as "/data/rec2" from counting as inside
      // "/data/rec".
      if (!base.endsWith(File.separator))
        base += File.separator;
      return target.startsWith(base);
    } catch (IOException e) {
      // A path that cannot be resolved counts as outside.
      return false;
    }
  }

  protected void removeHandledErrors() {
    // Walking backwards keeps the indexes of entries not yet checked the same when one is removed.
    for (int i = errors.size() - 1; i >= 0; i--) {
      if (!((ErrorSignal) errors.get(i)).isPending())
        errors.remove(i);
    }
  }

  /**
   * Stores a sent message under its UserMessage MessageId so validateReceipt can load it when the
   * receipt comes back later.
   */
  protected void saveAsyncReceipt(String soapMessage) {
    if (!StringUtil.isNullOrEmpty(getAsyncReceiptInfoDir())) {
      //Saving the original message under its MessageId
      XmlDocument document = new XmlDocument(null, new Object());
      document.setBuildDom(true);
      document.parse(soapMessage);

      String path = "/Envelope/Header/Messaging/UserMessage";
      // Messages without a UserMessage are not saved.
      if (document.exists(path)) {
        String originalMessageId = WsseUtil.findElementText(
                document.selectElement(path),
                "MessageId",
                "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/");
        saveReceipt(originalMessageId + ".msg", soapMessage);
      }
    }
  }

  protected void log(int level, String message) {
    // A message is kept when its level is at or below logLevel; with level 1, errors (0) and info
    // (1) pass and debug (2) is dropped.
    if (level <= getLogLevel()) {
      // The ".log" file is written only when the builder has the "log" option. onLog is called for
      // every kept message, prefixed with the component name.
      if (configStore != null &&
              messageBuilder.hasLogOption("log")) {
        configStore.appendLog(".log", new StringBuffer().append("[").append(levelName(level)).append("]").append(message).append("\r\n").toString());
      }
      onLog(levelName(level), new StringBuffer().append("[").append(componentName).append("]").append(message).toString());
    }
  }


  protected String getElementText(XmlElement xe, String name, boolean required) {
    // A missing required child throws 1201 in getChildElement; a missing optional one gives an
    // empty string.
    XmlElement child = getChildElement(xe, name, required);
    if (child != null)
      return child.getText();
    return "";
  }

  protected XmlElement getChildElement(XmlElement xe, String name, boolean required) {
    // Only the first child with a matching name is returned.
    XmlElement e = xe.findChild(name);
    if (e == null && required)
      throw new As4Exception(1201, "The " + name + " element is REQUIRED."); //ErrorCode EBMS:0009 InvalidHeader
    return e;
  }

  protected String getAttributeValue(XmlElement xe, String name, boolean required) {
    XmlAttribute xa = null;
    // The first attribute with a matching name is used. A missing optional one gives an empty
    // string, and a missing required one throws 1201.
    for (int i = 0; i < xe.attributes.size(); i++) {
      if (xe.attributes.elementAt(i).hasName(name)) {
        xa = xe.attributes.elementAt(i);
        break;
      }
    }
    if (xa == null && required)
      throw new As4Exception(1201, "The " + name + " attribute is REQUIRED.");
    if (xa == null)
      return "";
    return xa.getValue();
  }

  public static String levelName(int level) {
    // Level numbers outside 0 to 2 give an empty name.
    switch (level) {
      case 0:
        return "ERROR";
      case 1:
        return "INFO";
      case 2:
        return "DEBUG";
      default:
        return "";
    }
  }

  public static int parseSeverity(String severity) {
    // Matching ignores case. Any value other than "failure", including an empty one, counts as a
    // warning (0).
    if (StringCompare.equalsIgnoreCase(severity, "warning"))
      return 0;
    else if (StringCompare.equalsIgnoreCase(severity, "failure"))
      return 1;
    else
      return 0;
  }

  public static String severityName(int severity) {
    // Severities other than 0 and 1 give an empty name, so writeError would write an empty
    // severity attribute.
    switch (severity) {
      case 0:
        return "WARNING";
      case 1:
        return "FAILURE";
      default:
        return "";
    }
  }

  protected static String readLine(InputStream i) throws IOException {
    // Reads one byte at a time until LF, CR or end of stream. After a CR one more byte is read and
    // discarded, so CRLF is consumed as one line end.
    StringBuilder b = new StringBuilder();
    int c;
    for (c = i.read(); c >= 0; c = i.read()) {
      if (c == 13) {
        i.read();
        break;
      } else if (c == 10) {
        break;
      } else {
        // Each byte becomes one char, so bytes above 127 map to the matching Latin-1 characters.
        b.append((char) c);
      }
    }
    return b.toString();
  }

  /************************************************************************************
   * Events
   ***********************************************************************************/

  @Override
  public void onLog(String level, String message) {

  }

  /**
   * Packet text is sent to onLog, with the direction as the level, only when fireLogEvent is set.
   */
  @Override
  public void onPacket(String direction, byte[] message) {
    if (fireLogEvent)
      onLog(direction, StringUtil.utf8(message));
  }

  /**
   * Copies whichever decryption certificate is set at that moment to the shared builder, so a
   * certificate assigned while handling the event is used.
   */
  @Override
  public void onDecryptionCertificate(String code, String description, String id, String role) {
    messageBuilder.setDecryptionCertificate(getDecryptionCertificate());
  }

  /**
   * Does the same for the verification certificate when the builder asks for it.
   */
  @Override
  public void onVerificationCertificate(String messageId, String refToMessageId, String soapMessage, byte[] sbdhMessage) {
    messageBuilder.setVerificationCertificate(getVerificationCertificate());
  }

  @Override
  public void onReceiptErrors(String messageId, String[] errors, String receiptId, boolean[] warnings) {

  }

  /**
   * The prefix to use for Oasis EbMs3 elements.
   *
   * @default eb3
   */
  public void setEbPrefix(String ebPrefix) {
    // The prefix is used for every eb element written; parseHeader overwrites it with the incoming
    // message's prefix.
    this.ebPrefix = ebPrefix;
  }

  public String getEbPrefix() {
    return this.ebPrefix;
  }

  /**
   * The prefix to use for SOAP elements of outgoing messages.
   *
   * @default soapenv
   */
  public void setSoapPrefix(String soapPrefix) {
    // parseHeader overwrites this with the incoming message's prefix, and buildMessage falls back
    // to "soapenv" when it is empty.
    this.soapPrefix = soapPrefix;
  }

  public String getSoapPrefix() {
    return this.soapPrefix;
  }

  public void setLogFilePath(String logFilePath) {
    // The log path is kept in configStore, which the log directory and file name below are read
    // from.
    configStore.setLogFilePath(logFilePath);
  }

  public String getLogDirectory() {
    return configStore.getLogDirectory();
  }

  public String getLogFileName() {
    return configStore.getLogFileName();
  }

  @Override
  public boolean appendTo(StringBuffer buf, String prop) {
    // %As4From% expands to the first sender id with ':' replaced by '_', so "urn:x:1" becomes
    // "urn_x_1". With no sender id a random id is used.
    if (prop.equalsIgnoreCase("AS4From")) {
      if (this.fromParty.getIdCount() > 0) {
        buf.append(this.fromParty.getId(0).replace(":", "_"));
      } else {
        buf.append(WsseUtil.generateId());
      }
      return true;
    }

    String propVal = null;
    if (prop.equalsIgnoreCase("MessageId")) {
      // Expanding MessageId generates and stores an id when none exists, without marking it as
      // set.
      if (StringUtil.isNullOrEmpty(messageId))
        messageId = generateMessageId();
      propVal = this.messageId;
    }

    if (prop.equalsIgnoreCase("receiptMessageId")) {
      propVal = this.receiptMessageId;
    }

    if (prop.equalsIgnoreCase("pullMessageId")) {
      propVal = this.pullMessageId;
    }

    // Angle brackets are stripped, the value is URL-encoded as UTF-8 and wrapped in braces; for
    // example "<a b@c>" becomes "{a+b%40c}". Unknown names or empty values return false.
    if (!StringUtil.isNullOrEmpty(propVal)) {
      int start = 0;
      if (propVal.length() > start && propVal.charAt(0) == '<') {
        start++;
      }
      int end = propVal.length();
      if (propVal.charAt(end - 1) == '>') {
        end--;
      }

      propVal = propVal.substring(start, end);
      buf.append("{" + java.net.URLEncoder.encode(propVal, java.nio.charset.StandardCharsets.UTF_8) + "}");
      return true;
    }

    return false;
  }

  /**
   * Used by resolvePayloads for parts without an output stream; an empty value keeps such content
   * in memory.
   */
  public String getTempDirectory() {
    return tempDirectory;
  }

  public void setTempDirectory(String tempDirectory) {
    this.tempDirectory = tempDirectory;
  }

  public String getPullMessageId() {
    return pullMessageId;
  }

  /**
   * Exposed as the CompressXmlPayloads setting and read in writeUserMessage when compressing.
   */
  public boolean isCompressNonGzip() {
    return compressNonGzip;
  }

  public void setCompressNonGzip(boolean compressNonGzip) {
    this.compressNonGzip = compressNonGzip;
  }

  /**
   * Appended after "@" in every generated id; it can be changed through the IdRight setting.
   */
  public String getIdRight() {
    return idRight;
  }

  @Override
  public int getLogLevel() {
    return logLevel;
  }

  @Override
  public void setLogLevel(int value) {
    // Only 0, 1 and 2 are accepted, and the level is passed to the shared builder; any other value
    // throws 1223 and keeps the old level.
    if (value >= 0 && value <= 2) {
      logLevel = value;
      if (messageBuilder != null)
        messageBuilder.setLogLevel(value);
    } else
      throw new As4Exception(1223, "Only 0, 1 or 2 is valid for log level.");
  }

  /**
   * Checked in parseMessage for incoming UserMessages; a missing encryption throws 1240.
   */
  public void setRequireEncryption(boolean requireEncryption) {
    this.requireEncryption = requireEncryption;
  }

  /**
   * Checked in parseMessage for incoming UserMessages; a missing signature throws 1239.
   */
  public void setRequireSignature(boolean requireSignature) {
    this.requireSignature = requireSignature;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public String getPassword() {
    return password;
  }

  public void setPasswordType(int passwordType) {
    this.passwordType = passwordType;
  }

  public int getPasswordType() {
    return passwordType;
  }

  /**
   * A non-empty username makes buildMessage add a username token together with the password, its
   * type and the nonce flag.
   */
  public void setUsername(String username) {
    this.username = username;
  }

  public String getUsername() {
    return username;
  }

  public boolean isUseNonce() {
    return useNonce;
  }

  public void setUseNonce(boolean useNonce) {
    this.useNonce = useNonce;
  }
}
