/*
 * Decrypts XML that holds encrypted elements, forwarding its events to the owner when the owner
 * implements ComponentEvents. decrypt loads the input and finds the EncryptedData and EncryptedKey
 * nodes. It loads each node into an EncryptedElement, then hands both lists, the symmetric key
 * details and the decryption key to an EncryptedDataDecryptor. reset restores every buffer, list
 * and algorithm default, so settings made through setters or handleConfig must come after a reset.
 */
package CyvoVel;

import java.util.Vector;

public class XmlDecryptor
  extends XmlSecurityComponent
  implements ComponentEvents
{
  /**
   * Filled by the node finder in parseEncryptedElements and cleared on reset.
   */
  private XmlNodeList encryptedDataNodes = new XmlNodeList();
  private XmlNodeList encryptedKeyNodes = new XmlNodeList();
  private SymmetricKey keyInfo = new SymmetricKey();
  private TextBuffer keyName = new TextBuffer();
  /**
   * Optional XPath passed to the node finder, set through the EncryptedKeyXPath config property.
   */
  private TextBuffer encryptedKeyXPath = new TextBuffer();
  private XmlNodeList cachedDataNodes = new XmlNodeList();
  private XmlNodeList cachedKeyNodes = new XmlNodeList();
  private TextBuffer keyBuffer = new TextBuffer();
  /**
   * Key algorithm handed to the data decryptor; reset sets it to "3DES".
   */
  private TextBuffer keyAlgorithm = new TextBuffer();
  /**
   * The RSA and MGF1 hash names default to "SHA1" after reset, and oaepParams defaults to empty.
   */
  private TextBuffer rsaHashAlgorithm = new TextBuffer();
  private TextBuffer mgf1HashAlgorithm = new TextBuffer();
  private TextBuffer oaepParams = new TextBuffer();
  private boolean decrypting;
  private boolean skipChecks;
  private PublicKeyHolder decryptionKey;
  private Vector rawDataList = new Vector();
  private Vector rawKeyList = new Vector();
  /**
   * Hold one EncryptedElement per found data node and per found key node, in node order, rebuilt
   * on each parse.
   */
  private Vector encryptedDataList = new Vector();
  private Vector encryptedKeyList = new Vector();
  /**
   * Receives every event when the owner implements ComponentEvents; otherwise the event methods
   * drop them.
   */
  private ComponentEvents delegate = null;
  
  public XmlDecryptor(Object owner, Object context)
  {
    super(owner, context);
    if ((owner instanceof ComponentEvents)) {
      delegate = ((ComponentEvents)owner);
    }
    // A ComponentException from the first reset is swallowed so that construction never fails.
    try
    {
      skipChecks = false;
      reset();
    }
    catch (ComponentException ignored) {}
  }
  
  @Override
  public void onError(int code, String message)
  {
    if (delegate != null) {
      delegate.onError(code, message);
    }
  }
  
  @Override
  public void onLog(String message, int level, String detail)
  {
    if (delegate != null) {
      delegate.onLog(message, level, detail);
    }
  }
  
  @Override
  public void onMessage(String message)
  {
    if (delegate != null) {
      delegate.onMessage(message);
    }
  }
  
  @Override
  public void onProgress(long bytesProcessed, int percent, int state, boolean[] cancel)
  {
    if (delegate != null) {
      delegate.onProgress(bytesProcessed, percent, state, cancel);
    }
  }
  
  public void setDecryptionKey(PublicKeyHolder holder)
  {
    decryptionKey = holder;
  }
  
  @Override
  public void setKeyAlgorithm(String algorithm)
  {
    keyAlgorithm.setText(algorithm);
  }
  
  @Override
  public void setKeyName(String name)
  {
    keyName.setText(name);
  }
  
  @Override
  public String getKeyName()
  {
    return keyName.getText();
  }
  
  public void setRsaHashAlgorithm(String algorithm)
  {
    rsaHashAlgorithm.setText(algorithm);
  }
  
  public String getRsaHashAlgorithm()
  {
    return rsaHashAlgorithm.getText();
  }
  
  public String getMgf1HashAlgorithm()
  {
    return mgf1HashAlgorithm.getText();
  }
  
  public void setMgf1HashAlgorithm(String algorithm)
  {
    mgf1HashAlgorithm.setText(algorithm);
  }
  
  public String getOaepParams()
  {
    return oaepParams.getText();
  }
  
  public void setOaepParams(String params)
  {
    oaepParams.setText(params);
  }
  
  public void decrypt()
    throws ComponentException
  {
    logInfo("Starting to decrypt XML.");
    
    prepare();
    try
    {
      // Input from a stream or file replaces the input XML before parsing; otherwise the XML
      // already set is used.
      if ((inputStream != null) || (useInputFile))
      {
        TextBuffer input = new TextBuffer();
        
        readInput(input);
        
        setInputXml(input.getText());
      }
      reportProgress(0, 100, 0, 0);
      
      parseEncryptedElements();
      
      decryptKeys();
      
      reportProgress(0, 100, 100, 0);
    }
    finally
    {
      // The finally block fires the output and clears the input XML even when a step throws, so
      // the output event is raised on failure as well.
      logInfo("Finished decrypting XML.");
      fireOutput(getOutput());
      setInputXml("");
    }
  }
  
  @Override
  public void reset()
    throws ComponentException
  {
    // The null checks recreate any missing field so the defaults below can always be applied. This
    // also runs once from the constructor.
    super.reset();
    if (encryptedKeyNodes == null) {
      encryptedKeyNodes = new XmlNodeList();
    }
    if (encryptedDataNodes == null) {
      encryptedDataNodes = new XmlNodeList();
    }
    if (rawDataList == null) {
      rawDataList = new Vector();
    }
    if (rawKeyList == null) {
      rawKeyList = new Vector();
    }
    if (encryptedDataList == null) {
      encryptedDataList = new Vector();
    }
    if (encryptedKeyList == null) {
      encryptedKeyList = new Vector();
    }
    if (keyInfo == null) {
      keyInfo = new SymmetricKey();
    }
    if (keyName == null) {
      keyName = new TextBuffer();
    }
    if (cachedDataNodes == null) {
      cachedDataNodes = new XmlNodeList();
    }
    if (cachedKeyNodes == null) {
      cachedKeyNodes = new XmlNodeList();
    }
    if (encryptedKeyXPath == null) {
      encryptedKeyXPath = new TextBuffer();
    }
    if (keyBuffer == null) {
      keyBuffer = new TextBuffer();
    }
    if (keyAlgorithm == null) {
      keyAlgorithm = new TextBuffer();
    }
    if (rsaHashAlgorithm == null) {
      rsaHashAlgorithm = new TextBuffer();
    }
    if (mgf1HashAlgorithm == null) {
      mgf1HashAlgorithm = new TextBuffer();
    }
    if (oaepParams == null) {
      oaepParams = new TextBuffer();
    }
    // The decryption key is dropped on every reset, so it has to be set again after calling reset.
    decryptionKey = null;
    decrypting = false;
    
    keyAlgorithm.setText("3DES");
    encryptedKeyNodes.clear();
    encryptedDataNodes.clear();
    cachedDataNodes.clear();
    cachedKeyNodes.clear();
    rsaHashAlgorithm.setText("SHA1");
    mgf1HashAlgorithm.setText("SHA1");
    oaepParams.clear();
    rawDataList.clear();
    rawKeyList.clear();
    encryptedDataList.clear();
    encryptedKeyList.clear();
    
    keyInfo.clear();
    keyName.clear();
    encryptedKeyXPath.clear();
    keyBuffer.clear();
    
    ((XmlComponentBase)this).setState(2);
  }
  
  private void parseEncryptedElements()
  {
    EncryptedElementFinder finder = new EncryptedElementFinder();
    
    // Each phase sets its own progress range: node search 5 to 20, data loading 25 to 40, key
    // loading 45 to 55, and decryption 60 to 95.
    setProgressMin(5);
    setProgressMax(20);
    
    finder.setContext(getContext());
    finder.setProgressSource((ProgressSource)this);
    finder.setEncryptedKeyXPath(encryptedKeyXPath.getText());
    finder.findNodes(encryptedDataNodes, encryptedKeyNodes);
    // With no EncryptedData node the call fails with error 609 before anything is loaded, while
    // key nodes may be absent.
    if (encryptedDataNodes.getCount() == 0) {
      throw new ComponentException(609, "Required element \"<EncryptedData>\" is missing.");
    }
    encryptedDataList.clear();
    encryptedKeyList.clear();
    setProgressMin(25);
    setProgressMax(40);
    for (int i = 0; i < encryptedDataNodes.getCount(); i++)
    {
      encryptedDataList.add(new EncryptedElement());
      EncryptedElement element = (EncryptedElement)encryptedDataList.get(encryptedDataList.size() - 1);
      // The steps passed to updateProgress spread 15 units over the data nodes; with three nodes
      // they run 0, 5, 10 and 15.
      int startProgress = 15 * i / encryptedDataNodes.getCount();
      int endProgress = 15 * (i + 1) / encryptedDataNodes.getCount();
      updateProgress(startProgress, 0);
      // Data nodes load with false and key nodes with true.
      element.load(encryptedDataNodes.getItem(i), false);
      updateProgress(endProgress, 0);
    }
    setProgressMin(45);
    setProgressMax(55);
    for (int i = 0; i < encryptedKeyNodes.getCount(); i++)
    {
      encryptedKeyList.add(new EncryptedElement());
      EncryptedElement element = (EncryptedElement)encryptedKeyList.get(encryptedKeyList.size() - 1);
      // Key nodes share 10 units, so two nodes give steps 0, 5 and 10.
      int startProgress = 10 * i / encryptedKeyNodes.getCount();
      int endProgress = 10 * (i + 1) / encryptedKeyNodes.getCount();
      updateProgress(startProgress, 0);
      element.load(encryptedKeyNodes.getItem(i), true);
      updateProgress(endProgress, 0);
    }
  }
  
  private void decryptKeys()
  {
    EncryptedDataDecryptor decryptor = new EncryptedDataDecryptor();
    
    setProgressMin(60);
    setProgressMax(95);
    setProcessing(true);
    
    decryptor.setContext(getContext());
    decryptor.setProgressSource((ProgressSource)this);
    decryptor.setKeyAlgorithm(keyAlgorithm.getText());
    // Passes this component with both lists, keyInfo and decryptionKey, which is null unless
    // setDecryptionKey ran after the last reset.
    decryptor.decrypt(this, encryptedDataList, encryptedKeyList, keyInfo, decryptionKey);
  }
  
  @Override
  protected String handleConfig(ConfigProperty property)
    throws ComponentException
  {
    // Each recognised name works both ways: a get returns the current value, and a set stores it
    // and yields "".
    if (property.hasName("KeyName"))
    {
      if (property.isGet()) {
        return getKeyName();
      }
      setKeyName(property.getValue());
    }
    else if (property.hasName("EncryptedKeyXPath"))
    {
      if (property.isGet()) {
        return encryptedKeyXPath.getText();
      }
      encryptedKeyXPath.setText(property.getValue());
    }
    else if ((property.hasName("RSAHashAlgorithm")) || (property.hasName("OAEPRSAHashAlgorithm")))
    {
      if (property.isGet()) {
        return "" + getRsaHashAlgorithm();
      }
      setRsaHashAlgorithm(property.getValue());
    }
    else
    {
      // MGF1HashAlgorithm and OAEPMGF1HashAlgorithm name one setting, just as RSAHashAlgorithm and
      // OAEPRSAHashAlgorithm do above.
      if ((property.hasName("MGF1HashAlgorithm")) || (property.hasName("OAEPMGF1HashAlgorithm")))
      {
        if (property.isGet()) {
          return "" + getMgf1HashAlgorithm();
        }
        setMgf1HashAlgorithm(property.getValue());
        return "";
      }
      if (!property.hasName("OAEPParams"))
      {
        // Names this class does not know go to the base class handler.
        return super.handleConfig(property);
      }
      if (property.isGet()) {
        return "" + getOaepParams();
      }
      setOaepParams(property.getValue());
    }
    return "";
  }
}
