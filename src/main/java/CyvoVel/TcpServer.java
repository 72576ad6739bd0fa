package CyvoVel;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

/**
 * A listening TCP component on a java.net ServerSocket. Each accepted socket becomes a
 * TcpConnection made by createConnection and kept in {@link #connections} under its id ("1",
 * "2", ...); beginSession then runs for it on its own thread. While listening a timer calls
 * onTimer about once a second.
 */
public class TcpServer extends ComponentBase {

  /** Timer period, in milliseconds. */
  static final int TIMER_PERIOD = 1000;

  /** The open connections by id. */
  protected Hashtable connections = new Hashtable();

  private String localHost;
  private int localPort;
  private int defaultTimeout;
  private volatile ServerSocket serverSocket;
  private Thread timer;
  private int nextId;

  /**
   * @param listener the application's event sink, taken by subclasses
   * @param reference an object of the application's, taken by subclasses
   */
  public TcpServer(Object listener, Object reference) {
    resetServer();
  }

  private void resetServer() {
    localHost = "";
    localPort = 0;
    defaultTimeout = 60;
  }

  /** Stops listening, closes every connection and restores the defaults. */
  public void reset() {
    // Listening stops first so no new connection is accepted while the open ones close.
    setListening(false);
    // The connections are copied to an array first so the table can change while they close.
    Object[] open = connections.values().toArray();
    for (int i = 0; i < open.length; i++) {
      ((TcpConnection) open[i]).close();
    }
    // nextId is not reset, so ids keep counting up across resets.
    resetServer();
  }

  public void setLocalHost(String localHost) {
    this.localHost = localHost;
  }

  /** The port to listen on; 0 takes a free one, which this gives back once listening. */
  public int getLocalPort() {
    return localPort;
  }

  public void setLocalPort(int localPort) {
    this.localPort = localPort;
  }

  /** The Timeout, in seconds, given to each new connection. */
  public int getDefaultTimeout() {
    return defaultTimeout;
  }

  public void setDefaultTimeout(int timeout) {
    this.defaultTimeout = timeout;
  }

  public boolean isListening() {
    return serverSocket != null;
  }

  public void setListening(boolean listening) {
    // Asking for the current state does nothing; this also keeps the stop branch from closing a
    // null socket.
    if (listening == isListening()) return;
    if (!listening) {
      ServerSocket s = serverSocket;
      // The field is cleared before the close so the acceptor loop ends and does not report the
      // accept failure the close causes.
      serverSocket = null;
      try {
        s.close();
      } catch (IOException e) {
        // closing anyway
      }
      return;
    }
    ServerSocket s;
    try {
      s = new ServerSocket();
      // An empty localHost binds the wildcard address, so every local interface listens.
      s.bind(localHost.length() == 0 ? new InetSocketAddress(localPort)
          : new InetSocketAddress(InetAddress.getByName(localHost), localPort));
    } catch (IOException e) {
      throw new ComponentException(-1, "Could not listen on port " + localPort + ": " + ComponentException.describe(e), e);
    }
    // The field is set before the acceptor starts, because the loop runs only while the field
    // holds its own socket.
    serverSocket = s;
    // Reads back the bound port, so a requested port 0 is replaced by the one the system picked.
    localPort = s.getLocalPort();
    Thread acceptor = new Thread(() -> acceptLoop(s), "TcpServer " + localPort);
    acceptor.setDaemon(true);
    acceptor.start();
    startTimer();
  }

  public TcpConnection getConnection(Object connectionId) {
    return (TcpConnection) connections.get(connectionId);
  }

  /** Makes the connection object for an accepted or opened socket. */
  protected TcpConnection createConnection(Socket socket, String connectionId) {
    return new TcpConnection(this, socket, null, connectionId);
  }

  /** Runs on the connection's own thread once it is open; the connection's events flow meanwhile. */
  protected void beginSession(Object connection) {
  }

  /** Asks whether to take a connection from address:port; clear accept[0] to refuse it. */
  protected void onConnectionRequest(String address, int port, boolean[] accept) {
  }

  protected void onError(String connectionId, int code, String description) {
  }

  /** Called while the connection is still listed under its id. */
  protected void onDisconnected(String connectionId, int code, String description) {
  }

  /** Called about every period milliseconds while listening or connected. */
  void onTimer(int period) {
  }

  /** A new connection id: "1", "2", ... */
  String nextConnectionId() {
    // Held on the table so two threads never get the same id; the first id is "1".
    synchronized (connections) {
      return String.valueOf(++nextId);
    }
  }

  /** Lists a connection under its id; the timer runs while any is listed. */
  void addConnection(TcpConnection connection) {
    connections.put(connection.getConnectionId(), connection);
    // Started after the put: a timer still running sees the new entry, and a stopped one is
    // replaced.
    startTimer();
  }

  void connectionClosed(TcpConnection connection, int code, String description) {
    try {
      onDisconnected(connection.getConnectionId(), code, description);
    } finally {
      // The entry is removed even when onDisconnected throws.
      connections.remove(connection.getConnectionId());
    }
  }

  private void acceptLoop(ServerSocket s) {
    while (serverSocket == s) {
      Socket socket;
      try {
        socket = s.accept();
      } catch (IOException e) {
        // Once listening has stopped the failure is not reported and the loop ends; while still
        // listening it goes on accepting.
        if (serverSocket == s) onError("", -1, ComponentException.describe(e));
        continue;
      }
      // The connection is taken unless onConnectionRequest clears the flag.
      boolean[] accept = { true };
      onConnectionRequest(socket.getInetAddress().getHostAddress(), socket.getPort(), accept);
      if (!accept[0]) {
        try {
          socket.close();
        } catch (IOException e) {
          // refused anyway
        }
        continue;
      }
      // The id is used up even if the connection then fails, so ids can skip numbers.
      String id = nextConnectionId();
      TcpConnection connection;
      try {
        connection = createConnection(socket, id);
        connection.setTimeout(defaultTimeout);
        addConnection(connection);
        connection.start();
      } catch (RuntimeException e) {
        // Undoes addConnection in case the failure came in start.
        connections.remove(id);
        onError("", e instanceof ComponentException ? ((ComponentException) e).getCode() : -1, ComponentException.describe(e));
        try {
          socket.close();
        } catch (IOException ex) {
          // refused anyway
        }
        continue;
      }
      // Each session runs on its own thread so a long beginSession does not hold up accepting.
      Thread session = new Thread(() -> runSession(connection), "TcpServer session " + connection.getConnectionId());
      session.setDaemon(true);
      session.start();
    }
  }

  private void runSession(TcpConnection connection) {
    try {
      beginSession(connection);
    } catch (RuntimeException e) {
      // A runtime exception from beginSession goes to the connection's handleError rather than
      // ending the thread unseen.
      connection.handleError(e);
    }
  }

  /**
   * Synchronized with the stop check in timerLoop, so at most one timer runs and a timer that is
   * stopping is always replaced.
   */
  private synchronized void startTimer() {
    if (timer != null) return;
    timer = new Thread(this::timerLoop, "TcpServer timer");
    timer.setDaemon(true);
    timer.start();
  }

  private void timerLoop() {
    while (true) {
      try {
        Thread.sleep(TIMER_PERIOD);
      } catch (InterruptedException e) {
        break;
      }
      synchronized (this) {
        // The timer ends when neither listening nor any connection is left; the next startTimer
        // makes a new one.
        if (!isListening() && connections.isEmpty()) {
          timer = null;
          return;
        }
      }
      try {
        // An exception from onTimer is reported through onError with an empty id, and the timer
        // keeps running.
        onTimer(TIMER_PERIOD);
      } catch (RuntimeException e) {
        onError("", e instanceof ComponentException ? ((ComponentException) e).getCode() : -1, ComponentException.describe(e));
      }
    }
  }

  // ---- settings SshServer uses ----

  /** Only FIPS 140 algorithms (UseFIPSCompliantAPI). */
  protected boolean fipsMode = false;

  private String logFile = "";
  private int logLevel = 1;

  /** The log file of the connections (LogFile); "" for none. */
  public String getLogFile() {
    return logFile;
  }

  public int getLogLevel() {
    return logLevel;
  }

  public void setLogLevel(int level) {
    logLevel = level;
  }

  /** The Kerberos service principal name of servers that authenticate with Kerberos; none here. */
  public String getKerberosSpn() {
    return "";
  }

  /** Settings of the TCP server: UseFIPSCompliantAPI, LogFile. */
  protected String handleConfig(ConfigProperty request) throws ComponentException {
    if (request.hasName("UseFIPSCompliantAPI")) {
      // Gives "true" or "false".
      if (request.isGet()) return "" + fipsMode;
      fipsMode = request.getBoolean();
    } else if (request.hasName("LogFile")) {
      if (request.isGet()) return logFile;
      logFile = request.getValue();
    } else {
      // Any other name is handled by the base class.
      return super.handleConfig(request);
    }
    // A set returns "".
    return "";
  }
}
