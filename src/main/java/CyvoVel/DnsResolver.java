package CyvoVel;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * DnsResolver sends DNS queries over UDP, TCP or DNS over HTTPS and handles the responses.
 * <P>
 * To look up an address, use the lookup() method. This requires the DNS server property
 * to point to the DNS nameserver for the query. The listener
 * class will then be notified of the result through DnsListener.result().
 * <P>
 *
 * <DL>
 *   <DT><B>Properties:</B>
 *   <DD><I>See also general ProtocolBase properties</I>.
 *   <DD><B>ConnectionMode</B>, Its default is 1 and can be set to (0) Auto, (1) UDP Only,
 *  or (2) Force TCP
 *   <DD><B>DNSProtocolLog</B>, holds a trace of the protocol that can be viewed for debugging
 *  purposes
 *   <DD><B>DoHMethod</B>, selects the method used for DNS over HTTPS queries
 *   <DD><B>ResponseTruncated</B>, is read-only and can be checked to learn the truncation status
 *  of the response
 * </DL>
 * <P>
 * <P><B>Events:</B> The listener must implement the following events:
 * <DL>
 *   <DT><B>result()</B>, to receive notifications of the result of a lookup
 *   <DD><B>id</B>, holds the ID of the query
 *   <DD><B>name</B>, holds the query name, that is usually an IP string or a domain name
 *   <DD><B>rcode</B>, provides the 4-bit response code field as defined in the DNS specifications
 *   <DD><B>message</B>, contains the status of the query as reported by the nameserver
 *   <DD><B>authenticated</B>, indicates if DNS authentication was performed on this response
 * </DL>
 */

public class DnsResolver extends ProtocolBase {
  private String queryName = "";
  private int queryType = 1;
  private boolean recursionDesired = true;
  private int queryState = 1;
  private int recordSource = 0;

  private int responseCode = 0;
  private String statusMessage = "";
  private boolean responseTruncated = false;

  private ByteBuffer responseBuffer = new ByteBuffer();
  private Vector[] recordLists = new Vector[3];

  private boolean answering = false;
  private boolean protocolLogging = false;
  private StringBuffer protocolLog = new StringBuffer();
  private DnsListener listener = null;
  private TcpConnection socket = null;
  private DnsTransport transport = null;
  private boolean useTcp = false;
  private int connectionMode = 1;
  private int transportMode = 0;
  private DohTransport dohTransport = null;
  private String dohUrl = "";
  private int dohMethod = 0;
  private boolean ready = false;
  private boolean reverseLookup = false;

  /**
* Constructor initializes object state
*
* @param listener The listener object handling DNS events
* @param reference optional reference for the listener object
*/
  public DnsResolver(Object listener, Object reference) {
    super(listener, reference);
    if (listener instanceof DnsListener) {
      this.listener = (DnsListener) listener;
    }
    reset();
  }
  /**
 * Initializes all internal state of the DnsResolver object
 */
  @Override
  public void init() {
    reset();
  }
  /**
 * Clears down all object state
 */

  private void reset() {
    queryName = "";
    queryType = 1;
    recursionDesired = true;
    queryState = 1;
    recordSource = 0;
    responseCode = 0;
    statusMessage = "";
    responseBuffer = new ByteBuffer();
    recordLists = new Vector[3];
    answering = false;
    protocolLogging = false;
    protocolLog = new StringBuffer();
    socket = null;
    transport = null;
    useTcp = false;
    connectionMode = 1;
    setTransportMode(0);
    dohUrl = "";
    dohMethod = 0;
    reverseLookup = false;
    socket = new TcpConnection(null, syncObject);
    transport = new DnsTransport(this, socket);
    socket.setHandler(transport);
    for (int i = 0; i < recordLists.length; i++) {
      recordLists[i] = new Vector();
    }
    setRecursionDesired(true);
    clearRecords();
    try {
      setEnabled(true);
    } catch (ComponentException e) {
    }
  }
  /**
 * Clears All Record and reply data
 */

  private void clearRecords() {
    responseCode = 0;
    statusMessage = "";
    queryState = 1;
    responseTruncated = false;
    for (int i = 0; i < recordLists.length; i++) recordLists[i].clear();
    if (protocolLogging) protocolLog.setLength(0);
  }
  /**
 * Set the DNS Server to connect to. This can be domain name, an IP address as string, or an URL starting with "https://", indicating a DoH server by URL
 */

  @Override
  public void setServer(String aServer) throws ComponentException {
    if (isConnected()) setConnected(false);
    if (StringUtil.isNullOrEmpty(aServer) || !aServer.toLowerCase().startsWith("https://")) super.setServer(aServer);
    else dohUrl = aServer;
  }
  /**
 * Returns a vector of DnsRecord objects
 */

  public java.util.Vector getRecords() {
    return (recordLists[recordSource]);
  }
  /**
 * Returns the value of a field within a DNS record. The index parameter is the zero-based index into the vector returned by getRecords().
 */

  public String getRecordValue(int index, String field) {
    Vector records = getRecords();
    if ((index >= 0) && (index < records.size())) {
      DnsRecord rec = ((DnsRecord) records.elementAt(index));
      return (StringUtil.asString(rec.getField(field)));
    } else throw new ComponentException(220, "Invalid record index (out of range).");
  }
  /**
 * Sets the query type as defined in the DNS specifications
 */

  public void setQueryType(int aType) {
    queryType = aType;
  }
  /**
 * Returns the query type as defined in the DNS specifications. Default is A (1), but can be set to
 * any query type supported by DNS servers
 */

  public int getQueryType() {
    return (queryType);
  }
  /**
 * Returns the name used in the last query
 */

  public String getQueryName() {
    return (queryName);
  }
  /**
 * Enables or disables recursive queries to (upstream) nameservers
 */

  public void setRecursionDesired(boolean value) {
    recursionDesired = value;
  }
  /**
 * Returns true if recursive queries are enabled, false otherwise
 */

  public boolean getRecursionDesired() {
    return (recursionDesired);
  }
  /**
 * Returns the response code of the last answer
 */

  @Override
  public int getResponseCode() {
    return (responseCode);
  }
  /**
 * Gets the current status message as returned by the nameserver
 */

  @Override
  public String getStatusMessage() {
    return (statusMessage);
  }
  /**
 * sets the transport mode; any mode other than 0 sends queries through the DoH transport
 */

  public void setTransportMode(int aMode) {
    transportMode = aMode;
    dohTransport = (transportMode == 0) ? null : new DohTransport(listener, syncObject, this);
  }
  /**
 * returns the transport mode
 */

  public int getTransportMode() {
    return (transportMode);
  }
  /**
 * returns the DNS over HTTPS nameserver's url
 */

  public String getDohUrl() {
    return (dohUrl);
  }
  /**
 * returns the DNS over HTTPS method to use
 */

  public int getDohMethod() {
    return (dohMethod);
  }
  /**
 * returns a value indicating the current DNS record source (Answers, additional records, etc.)
 */

  public int getRecordSource() {
    return (recordSource);
  }
  /**
 * sets a value indicating the current DNS record source (Answers, additional records, etc.)
 */

  public void setRecordSource(int aSource) throws ComponentException {
    if ((aSource < 0) || (aSource > 3)) throw new ComponentException(222, "Invalid record source.");
    recordSource = aSource;
  }
  /**
 * closes the connection, including a TCP connection if one is open
 */

  @Override
  public void close() throws ComponentException {
    disconnect();
    if (useTcp && socket.isConnected()) socket.close();
  }
  /**
 * sets the desired receive (Rx) buffer size to be used on the low socket level
 */

  @Override
  void setReceiveBufferSize(int aSize) throws ComponentException {
    super.setReceiveBufferSize(aSize);
    socket.setReceiveBufferSize(aSize);
  }
  /**
 * returns true if the protocol interface is connected
 */

  private boolean canSend() {
    return ((dohTransport == null) ? isConnected() : dohTransport.isConnected());
  }
  /**
 * opens or closes the connection
 */

  private void connect(boolean aConnect) {
    if (dohTransport != null) dohTransport.setConnected(aConnect);
    else setConnected(aConnect);
  }
  /**
 * transmits a buffer with data on the DNS connection
 */

  private void sendBytes(byte[] buffer) {
    if (dohTransport != null) dohTransport.send(buffer, buffer.length);
    else sendData(buffer);
  }
  /**
 * Waits for the interface to be free (receiving a response) before sending
 */

  private void waitWhileBusy() {
    if (dohTransport != null) dohTransport.waitForEvents();
    else waitForEvents();
  }
  /**
 * Clears pending input before a query is sent
 */

  private void finishSend() {
    if (dohTransport != null) dohTransport.clearInput();
    else clearInput();
  }
  /**
 * disconnects from the DNS
 */

  private void disconnect() {
    if (dohTransport != null) dohTransport.close();
    else closeConnection();
  }
  /**
 * Opens the TCP socket or the UDP/DoH connection if it is not open yet
 */

  private void prepareConnection() {
    socket.setError(null);
    if (useTcp) {
      if (!socket.isConnected()) {
        socket.setTimeout(getTimeout());
        socket.setRemoteHost(getRemoteHost());
        socket.setRemotePort(getRemotePort());
        socket.setConnected(true, true);
      }
    } else {
      if (!canSend()) connect(true);
    }
  }
  /**
 * Closes the connection and the TCP socket
 */

  private void abortConnection() {
    connect(false);
    socket.setConnected(false, true);
  }
  /**
 * Sends a query for the host name name. This method can accept the following forms of queries names:
 * an IPv4 address, an IPv6 address or a regular host name.
 */

  private void sendQuery(String name) {
    synchronized (syncObject) {
      while (answering) waitWhileBusy();
      clearRecords();
      ByteBuffer buffer = new ByteBuffer();
      queryName = StringUtil.normalize(name);
      if (queryName.length() == 0) {
        abortConnection();
        return;
      }
      if (getServer().length() == 0) throw new ComponentException(224, "Could not determine DNS Server address. Please supply in DNSServer property.");
      prepareConnection();
      int type = queryType;
      switch (type) {
        case 100:
          queryName = toReverseName(queryName);
          type = 12;
          break;
      }
      if (transportMode == 3) messageId = 0;
      buffer.appendByte((byte) ((messageId & 0xff00) >> 8));
      buffer.appendByte((byte) (messageId & 0xff));
      buffer.appendByte((byte) (recursionDesired ? 1 : 0));
      buffer.appendByte((byte) 0);
      buffer.appendByte((byte) 0);
      buffer.appendByte((byte) 1);
      buffer.appendByte((byte) 0);
      buffer.appendByte((byte) 0);
      buffer.appendByte((byte) 0);
      buffer.appendByte((byte) 0);
      buffer.appendByte((byte) 0);
      buffer.appendByte((byte) 0);
      byte[] buf = StringUtil.toBytes(queryName);
      if (reverseLookup && !StringUtil.isAscii(queryName)) buf = StringUtil.toBytes(StringUtil.toAscii(queryName));
      int i = 0;
      while (i < buf.length) {
        int start = i;
        while ((i < buf.length) && (buf[i] != 46)) i++;
        buffer.appendByte((byte) (i - start));
        buffer.append(buf, start, i);
        if (i < buf.length) i++;
      }
      buffer.appendByte((byte) 0);
      buffer.appendByte((byte) (type >> 8));
      buffer.appendByte((byte) type);
      buffer.appendByte((byte) 0);
      buffer.appendByte((byte) 1);
      messageId++;
      messageId &= 32767;
      finishSend();
      socket.clearInput();
      sendPacket(buffer.toByteArray());
      if (getTimeout() > 0) while ((statusMessage.length() == 0) || answering) waitWhileBusy();
    }
  }
  /**
 * Transmits a DNS query packet over UDP (or TCP if set)
 */

  private void sendPacket(byte[] packet) {
    if (useTcp) transport.send(packet);
    else sendBytes(packet);
  }

  /**
 * Starts a query for the given name on the DNS server. Query results are returned asynchronously
 * through the result() method of the listener.
 */

  public void lookup(String name) throws ComponentException {
    useTcp = false;
    if (connectionMode == 2) useTcp = true;
    sendQuery(name);
  }
  /**
 * Converts an address to a "reverse notation" string, such as a.b.c.d becomes d.c.b.a.in-addr.arpa,
 * to prepare the name for use in a DNS query
 */

  private String toReverseName(String name) throws ComponentException {
    StringTokenizer st = new StringTokenizer(name, ".");
    String result = "";
    int i;
    try {
      for (i = 0; i < 4; i++) {
        String s = st.nextToken();
        int val = StringUtil.parseInt(s);
        result = val + "." + result;
      }
      result += "in-addr.arpa";
    } catch (Exception e) {
      result = "";
    }
    if (result.length() == 0) {
      String[] comps = StringUtil.split(name, ":", true, true);
      try {
        int actual = 0;
        for (i = 0; i < comps.length; i++) {
          if (comps[i].length() > 0) actual++;
        }
        for (i = 0; i < comps.length; i++) {
          String comp = comps[i];
          if (comp.length() == 0) {
            if ((i == 0) || (i == (comps.length - 1))) continue;
            for (int j = 0; j < 8 - actual; j++) result = "0.0.0.0." + result;
            continue;
          }
          for (int j = 4 - comp.length(); j > 0; j--) result = "0." + result;
          for (int j = 0; j < comp.length(); j++) result = comp.charAt(j) + "." + result;
        }
        result += "ip6.arpa";
      } catch (Exception e) {
        result = "";
      }
    }
    if (result.length() == 0) throw new ComponentException(225, "Could not parse address <" + name + ">.");
    return (result);
  }
  /**
 * Resolves a Json boolean field
 */

  private boolean getJsonBool(JsonReader reader, String field) {
    if (reader.tryXPath(field)) return (reader.getValue().equals("true"));
    else return (false);
  }
  /**
 * Resolves a Json node
 */

  private JsonNode getJsonNode(JsonReader reader, String field) {
    if (reader.tryXPath(field)) return (reader.getNode());
    else return (new JsonNode());
  }
  /**
 * Parses a Json record structure into DnsRecord objects
 */

  private void addJsonRecords(JsonNode records, String name) {
    if (records.size() <= 0) return;
    log("\t" + name + ":").log("\r\n");
    for (int i = 0; i < records.size(); i++) {
      JsonNode record = records.get(i);
      int ttl = (int) StringUtil.parseLong(record.getChild("TTL").getValue());
      int type = (int) StringUtil.parseLong(record.getChild("type").getValue());
      DnsRecord r = new DnsRecord(StringUtil.trimChars(record.getChild("name").getValue(), new char[] {}), type, ttl, record.getChild("data").getValue());
      if (name.equals("ANSWERS")) recordLists[0].add(r);
      else if (name.equals("AUTHORITY RECORDS")) recordLists[1].add(r);
      else if (name.equals("ADDITIONAL RECORDS")) recordLists[2].add(r);
      if (protocolLogging) logRecord(r);
    }
  }
  /**
 * Parses and analyzes data received on the DNS interface
 */

  @Override
  public void dataReceived(byte[] data, String ipAddr, int port) {
    if ((transportMode == 3) && (dohMethod == 2)) {
      statusMessage = "";
      JsonReader reader = new JsonReader(this, syncObject);
      reader.setInput(StringUtil.asString(data));
      reader.setBuildDom(true);
      reader.setInputFormat(1);
      reader.parse();
      reader.setXPath("/json/Status");
      responseCode = Integer.parseInt(reader.getValue());
      log("Go answer:").log("\r\n");
      log("\tHEADER:").log("\r\n");
      log("rcode = ").log(rcodeName(responseCode)).log("\r\n");
      log("\t\theader flags: ").log("response");
      if (getJsonBool(reader, "/json/AD")) log(", answer was verified with DNSSEC");
      if (getJsonBool(reader, "/json/TC")) log(", response truncated");
      if (getJsonBool(reader, "/json/RD")) log(", recursion desired");
      if (getJsonBool(reader, "/json/RA")) log(", recursion available");
      log(".").log("\r\n");
      JsonNode questionRecords = getJsonNode(reader, "/json/Question");
      JsonNode answerRecords = getJsonNode(reader, "/json/Answer");
      JsonNode additionalRecords = getJsonNode(reader, "/json/Additional");
      JsonNode authorityRecords = getJsonNode(reader, "/json/Authority");
      log("\t\tquestions = ").log("" + questionRecords.size());
      log(", answers = ").log("" + answerRecords.size());
      log(", authority records = ").log("" + authorityRecords.size());
      log(", additional = ").log("" + additionalRecords.size());
      String name = "";
      for (int i = 0; i < questionRecords.size(); i++) {
        if (i == 0) log("\tQUESTIONS:").log("\r\n");
        JsonNode record = questionRecords.get(i);
        name = StringUtil.trimChars(record.getChild("name").getValue(), new char[] {});
        log("\t\t").log(name).log(", type = ").log(record.getChild("type").getValue()).log("\r\n");
      }
      statusMessage = rcodeName(responseCode);
      if ((responseCode == 0) && (answerRecords.size() + additionalRecords.size() == 0)) {
        responseCode = 100;
        statusMessage = "No records were found.";
      }
      addJsonRecords(answerRecords, "ANSWERS");
      addJsonRecords(authorityRecords, "AUTHORITY RECORDS");
      addJsonRecords(additionalRecords, "ADDITIONAL RECORDS");
      if (reader.tryXPath("/json/Comment")) log("\tComment: " + reader.getValue()).log("\r\n");
      answering = true;
      notifyResult(messageId, name, responseCode, statusMessage, getJsonBool(reader, "/json/AD"));
      answering = false;
    } else {
      int answerCount, authorityCount, additionalCount;
      try {
        statusMessage = "";
        ByteBuffer name = new ByteBuffer();
        int idx = 0;
        if (data.length < 12) return;
        log("Got answer:").log("\r\n");
        log("\tHEADER:").log("\r\n");
        int id = ((data[idx++]) & 0xff) * 256;
        id += (data[idx++]) & 0xff;
        int header = ((data[idx++]) & 0xff) * 256;
        header += (data[idx++]) & 0xff;
        int ad = (header & 32) >> 5;
        responseCode = (header & 15);
        responseTruncated = (header & 512) == 512;
        if (connectionMode == 0) {
          if ((header & 512) != 0) useTcp = true;
          else useTcp = false;
        }
        log("\t\topcode = ").log(opcodeName((header & 30720) >> 11));
        log("").log("" + id);
        log(", rcode = ").log(rcodeName(responseCode)).log("\r\n");
        log("\t\theader flags: ").log(headerFlagsText(header)).log("\r\n");
        int questionCount = ((data[idx++]) & 0xff) * 256;
        questionCount += (data[idx++]) & 0xff;
        answerCount = ((data[idx++]) & 0xff) * 256;
        answerCount += (data[idx++]) & 0xff;
        authorityCount = ((data[idx++]) & 0xff) * 256;
        authorityCount += (data[idx++]) & 0xff;
        additionalCount = ((data[idx++]) & 0xff) * 256;
        additionalCount += (data[idx++]) & 0xff;
        log("\t\tquestions = ").log("" + questionCount);
        log(", answers = ").log("" + answerCount);
        log(", authority records = ").log("" + authorityCount);
        log(", additional = ").log("" + additionalCount);
        log("\r\n").log("\r\n");
        responseBuffer.setData(data, data.length);
        for (int i = 0; i < questionCount; i++) {
          idx = readName(responseBuffer, idx, name);
          if (idx + 4 > data.length) break;
          int type = ((data[idx++]) & 0xff) * 256;
          type += (data[idx++]) & 0xff;
          int cls = ((data[idx++]) & 0xff) * 256;
          cls += (data[idx++]) & 0xff;
          if (i == 0) log("\tQUESTIONS:").log("\r\n");
          log("\t\t").log(name.toString()).log(", type = ").log(recordTypeName(type));
          log(", class = ").log(recordClassName(cls)).log("\r\n");
        }
        statusMessage = rcodeName(responseCode);
        if ((responseCode == 0) && ((answerCount + authorityCount) == 0)) {
          responseCode = 100;
          statusMessage = "No records were found.";
        }
        int rIndex = 0;
        for (int i = 0; (i < (answerCount + authorityCount + additionalCount)) && (i < 256); i++) {
          ByteBuffer rName = new ByteBuffer();
          idx = readName(responseBuffer, idx, rName);
          if (idx + 10 > data.length) break;
          int recType = ((data[idx++]) & 0xff) * 256;
          recType += (data[idx++]) & 0xff;
          long recClass = ((data[idx++]) & 0xff) * 256;
          recClass += (data[idx++]) & 0xff;
          int recTtl = ((data[idx++]) & 0xff) * 256 * 256 * 256;
          recTtl += ((data[idx++]) & 0xff) * 256 * 256;
          recTtl += ((data[idx++]) & 0xff) * 256;
          recTtl += (data[idx++]) & 0xff;
          int recSize = ((data[idx++]) & 0xff) * 256;
          recSize += (data[idx++]) & 0xff;
          if (idx + recSize > data.length) break;
          if (i < answerCount) rIndex = 0;
          else if (i < (answerCount + authorityCount)) rIndex = 1;
          else if (i < (answerCount + authorityCount + additionalCount)) rIndex = 2;
          recordLists[rIndex].add(new DnsRecord(data, idx, recSize, rName.toString(), recTtl, recType));
          idx += recSize;
        }
        for (int i = 0; (i < 3) && (protocolLogging); i++) {
          if (recordLists[i].size() > 0) {
            if (i == 0) log("\tANSWERS:").log("\r\n");
            else if (i == 1) log("\tAUTHORITY RECORDS:").log("\r\n");
            else if (i == 2) log("\tADDITIONAL RECORDS:").log("\r\n");
            for (int j = 0; j < recordLists[i].size(); j++) logRecord(((DnsRecord) recordLists[i].get(j)));
          }
        }
        answering = true;
        notifyResult(id, name.toString(), responseCode, statusMessage, ad != 0);
      } finally {
        if ((timeout > 0) && (statusMessage.length() > 0)) {
          try {
            abortConnection();
          } catch (ComponentException e) {
          }
        }
        answering = false;
        if ((connectionMode == 0) && useTcp) {
          try {
            sendQuery(queryName);
          } catch (ComponentException e) {
            setError(e);
          }
        }
        ThreadUtil.wakeUp(syncObject);
      }
    }
  }

  /**
 * Reads a sequence of host name labels from the DNS server. If a sequence is sent in a compressed form, then that form will be expanded.
 */

  private int readName(ByteBuffer buf, int idx, ByteBuffer name) {
    name.clear();
    return (readNameChunk(buf, idx, name));
  }
  /**
 * Appends the labels starting at idx to 'name', following compression pointers. This is used internally by readName()
 */

  private int readNameChunk(ByteBuffer buf, int idx, ByteBuffer name) {
    int length = buf.length();
    byte[] data = buf.toByteArray();
    int end = -1;
    int limit = length;
    while ((idx >= 0) && (idx < length)) {
      if (data[idx] == 0) return ((end >= 0) ? end : (idx + 1));
      if ((data[idx] & 0xc0) != 0) {
        if (idx + 1 >= length) break;
        int offset = (data[idx] & 0x3f) * 256;
        offset += (data[idx + 1] & 0xff);
        if (end < 0) end = idx + 2;
        // each followed pointer must lead to an earlier position than the one before
        if (offset >= limit) return (end);
        limit = offset;
        idx = offset;
        continue;
      }
      int labelLength = data[idx] & 0xff;
      if (idx + 1 + labelLength > length) break;
      if (name.length() > 0) name.appendByte((byte) 46);
      name.append(data, idx + 1, idx + 1 + labelLength);
      idx = idx + 1 + labelLength;
    }
    return ((end >= 0) ? end : length);
  }

  /**
 * Notifies the listener of the result of a lookup.
 */
  public void notifyResult(int id, String name, int rCode, String message, boolean ad) {
    if (listener != null) listener.result(id, name, rCode, message, ad);
  }

  /**
 * Notifies the listener of a debug log text.
 */
  @Override
  public void fireLog(int id, String text) {
    if (listener != null) listener.onLog(id, text);
  }
  /**
 * Gets/Sets component properties (such as DNSProtocolLog) in a generic way.
 *
 * For a get request the value is returned as string, otherwise the passed value is stored.
 */

  @Override
  protected String handleConfig(ConfigProperty cp) throws ComponentException {
    if (cp.hasName("DNSProtocolLog")) {
      if (cp.isGet()) return (protocolLog.toString());
      protocolLogging = cp.getBoolean();
    } else if (cp.hasName("ConnectionMode")) {
      if (cp.isGet()) return ("" + connectionMode);
      connectionMode = cp.getInt();
    } else if (cp.hasName("DoHMethod")) {
      if (cp.isGet()) return ("" + dohMethod);
      dohMethod = cp.getInt();
    } else if (cp.hasName("ResponseTruncated") && cp.isGet()) {
      return ("" + responseTruncated);
    } else if (cp.hasName("")) {
      if (cp.isGet()) return ("" + reverseLookup);
      reverseLookup = cp.getBoolean();
    } else {
      return (super.handleConfig(cp));
    }
    return ("");
  }

  /**
 * Adds text to the protocol log when DNSProtocolLog is enabled
 */

  private DnsResolver log(String text) {
    if (protocolLogging) protocolLog.append(text);
    return (this);
  }

  private DnsResolver logRecord(DnsRecord record) {
    log("\t->\t").log(record.getName()).log("\r\n");
    log("\t\ttype\t= ").log("" + record.getType()).log("\r\n");
    log("").log("" + record.getTtl()).log("\r\n");
    for (int i = 0; i < record.getFieldCount(); i++) {
      record.setFieldIndex(i);
      log("\t\t").log(record.getFieldName()).log("\t= ");
      log(record.getFieldValue()).log("\r\n");
    }
    return (this);
  }

  private static String opcodeName(int opcode) {
    switch (opcode) {
      case 0:
        return "QUERY";
      case 1:
        return "IQUERY";
      case 2:
        return "STATUS";
    }
    return "UNKNOWN";
  }

  private static String rcodeName(int rcode) {
    switch (rcode) {
      case 0:
        return "No error";
      case 1:
        return "Format error";
      case 2:
        return "Server failure";
      case 3:
        return "Name error";
      case 4:
        return "Not implemented";
      case 5:
        return "Refused";
    }
    return "Unknown Error";
  }

  private static String headerFlagsText(int flags) {
    // the QR bit (0x8000) is set in responses
    String result = ((flags & 32768) != 0) ? "response" : "query";
    if ((flags & 1024) != 0) result += ", authoritative answer";
    if ((flags & 512) != 0) result += ", response truncated";
    if ((flags & 256) != 0) result += ", recursion desired";
    if ((flags & 128) != 0) result += ", recursion available";
    return (result + ".");
  }

  private static String recordTypeName(int type) {
    switch (type) {
      case 1:
        return ("");
      case 2:
        return ("");
      case 3:
        return ("");
      case 4:
        return ("");
      case 5:
        return ("CNAME");
      case 6:
        return ("");
      case 7:
        return ("");
      case 8:
        return ("");
      case 9:
        return ("");
      case 10:
        return ("NULL");
      case 11:
        return ("");
      case 12:
        return ("PTR");
      case 13:
        return ("HINFO");
      case 14:
        return ("MINFO");
      case 15:
        return ("");
      case 16:
        return ("TXT");
      case 17:
        return ("");
      case 18:
        return ("");
      case 19:
        return ("");
      case 20:
        return ("");
      case 21:
        return ("");
      case 28:
        return ("AAAA");
      case 33:
        return ("");
      case 35:
        return ("NAPTR");
      case 37:
        return ("CERT");
      case 38:
        return ("");
      case 39:
        return ("DNAME");
      case 252:
        return ("");
      case 253:
        return ("MAILB");
      case 254:
        return ("MAILA");
      case 255:
        return ("*");
    }
    return ("UNKNOWN");
  }

  private static String recordClassName(int cls) {
    switch (cls) {
      case 1:
        return ("");
      case 2:
        return ("");
      case 3:
        return ("");
      case 4:
        return ("");
      case 255:
        return ("*");
    }
    return ("UNKNOWN");
  }
}
