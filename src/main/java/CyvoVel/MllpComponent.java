package CyvoVel;

import java.net.Socket;

/**
 * An MLLP (HL7 minimal lower layer protocol) component: it listens for MLLP peers and connects
 * out to them. Each connection is an MllpConnection, which frames and parses the messages and
 * reports here; the events go to an MllpEvents listener. Frames are start block 0x0B, message,
 * end block 0x1C, EOL 0x0D; in version 2 each message is answered with 0x0B ACK (0x06) or NAK
 * (0x15) 0x1C 0x0D.
 */
public class MllpComponent extends TcpServer {

  private final byte startBlock = 0x0B;
  private final byte endBlock = 0x1C;
  private final byte endOfLine = 0x0D;
  private final byte ackChar = 0x06;
  private final byte nakChar = 0x15;

  private MllpEvents listener;
  private boolean version2;
  private int logLevel = 1;

  /** When listener implements MllpEvents it hears the events. */
  public MllpComponent(Object listener, Object reference) {
    super(listener, reference);
    // Any other listener is still handed to TcpServer, but it receives no MLLP events.
    if (listener instanceof MllpEvents) {
      this.listener = (MllpEvents) listener;
    }
  }

  /** Opens a connection to an MLLP peer at host:port. */
  public MllpConnection connect(String host, int port) {
    // Created without a socket; its peer is set below before it connects.
    MllpConnection connection = (MllpConnection) createConnection(null, nextConnectionId());
    connection.setTimeout(getTimeout());
    connection.setRemoteHost(host);
    connection.setRemotePort(port);
    // Registered before connecting; a failed connect removes it again and rethrows, so no dead
    // entry stays behind.
    addConnection(connection);
    try {
      connection.setConnected(true);
    } catch (ComponentException e) {
      connections.remove(connection.getConnectionId());
      throw e;
    }
    return connection;
  }

  @Override
  protected TcpConnection createConnection(Socket socket, String connectionId) {
    return new MllpConnection(this, socket, null, connectionId);
  }

  /** Whether MLLP release 2 commit acknowledgements are sent and awaited. */
  public boolean isVersion2() {
    return version2;
  }

  public void setVersion2(boolean version2) {
    this.version2 = version2;
  }

  /** Seconds a connection may wait for its peer: for an acknowledgement, or for the rest of a message. */
  public int getTimeout() {
    return getDefaultTimeout();
  }

  public void setTimeout(int timeout) {
    setDefaultTimeout(timeout);
  }

  /** 1 logs the steps of each transfer, 2 also the details. */
  public int getLogLevel() {
    return logLevel;
  }

  public void setLogLevel(int logLevel) {
    this.logLevel = logLevel;
  }

  public byte getStartBlock() {
    return startBlock;
  }

  public byte getEndBlock() {
    return endBlock;
  }

  public byte getEndOfLine() {
    return endOfLine;
  }

  public byte getAckChar() {
    return ackChar;
  }

  public byte getNakChar() {
    return nakChar;
  }

  /** Ends a message whose rest has not come within Timeout with error 201. */
  @Override
  void onTimer(int period) {
    super.onTimer(period);
    // Works on a snapshot, so connections added or removed during the loop do not disturb it.
    Object[] open = connections.values().toArray();
    for (int i = 0; i < open.length; i++) {
      MllpConnection connection = (MllpConnection) open[i];
      // Under the connection's lock, so the deadline check and the reset happen as one step
      // against that connection's other work.
      synchronized (connection.syncLock) {
        // A deadline of 0 means no message is under way; a deadline that has passed ends the
        // message.
        if (connection.getDeadline() > 0 && System.currentTimeMillis() > connection.getDeadline()) {
          fireError(connection.getConnectionId(), 201, "Timeout while receiving data.");
          // The error is fired before the reset, so the listener still hears which connection
          // timed out.
          connection.reset();
        }
      }
    }
  }

  @Override
  protected void onError(String connectionId, int code, String description) {
    fireError(connectionId, code, description);
  }

  void logInfo(String connectionId, String message) {
    log(connectionId, 1, message);
  }

  void logVerbose(String connectionId, String message) {
    log(connectionId, 2, message);
  }

  private void log(String connectionId, int level, String message) {
    // Level 1 needs logLevel 1 or more and level 2 needs 2; with logLevel 0 nothing is logged.
    if (listener != null && logLevel >= level) {
      listener.onLog(connectionId, level, message);
    }
  }

  void fireAcknowledgement(String connectionId, boolean positive) {
    if (listener != null) listener.onAcknowledgement(connectionId, positive);
  }

  void fireDataIn(String connectionId, long total, byte[] data) {
    if (listener != null) listener.onDataIn(connectionId, total, data);
  }

  void fireEndOfData(String connectionId) {
    if (listener != null) listener.onEndOfData(connectionId);
  }

  void fireError(String connectionId, int code, String description) {
    if (listener != null) listener.onError(connectionId, code, description);
  }

  /**
   * commit is a one-item array, so the listener can answer by changing commit[0].
   */
  void fireReadyToCommit(String connectionId, boolean[] commit) {
    if (listener != null) listener.onReadyToCommit(connectionId, commit);
  }

  void fireStartOfData(String connectionId) {
    if (listener != null) listener.onStartOfData(connectionId);
  }
}
