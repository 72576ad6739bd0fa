package CyvoVel;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/**
 * One TCP connection of a component, on a java.net socket: an accepted one (TcpServer hands it
 * the socket) or an outgoing one (setConnected(true) opens it to RemoteHost:RemotePort).
 * <p>
 * A reader thread reads the socket and hands each chunk to onDataIn while holding
 * {@link #syncLock}. Callers wait with {@code while (cond) doEvents();} while holding that lock:
 * doEvents releases it (wait) so the reader can deliver, or, when called on the reader thread
 * itself (from inside an event), reads and delivers the next chunk on that thread.
 * <p>
 * Timeout (seconds, 0 = none): doEvents throws 201 once that long has passed without socket
 * activity since the wait began.
 */
public class TcpConnection extends ComponentBase {

  static final byte[] DEFAULT_BYTES = new byte[0];

  /** How long one doEvents call waits for input, in milliseconds. */
  private static final int EVENT_SLICE = 100;

  /** The monitor that guards the connection's state; events are delivered while holding it. */
  protected final Object syncLock;

  /** The component that owns the connection; a TcpServer hears of errors and disconnects. */
  protected final Object owner;

  private final String connectionId;
  private Socket socket;
  private InputStream input;
  private OutputStream output;
  private Thread reader;
  private volatile boolean connected;
  private String remoteHost = "";
  private int remotePort;
  private int timeout;
  private volatile long lastActivity;
  private long waitStart;
  private long lastEvents;

  public TcpConnection(Object owner, Object syncObject) {
    this(owner, null, syncObject, "");
  }

  /**
   * @param owner the owning component, or null
   * @param socket an accepted socket, or null for an outgoing connection opened later
   * @param syncObject the lock to guard the connection with, or null for a lock of its own
   * @param connectionId the id under which the owner knows the connection
   */
  public TcpConnection(Object owner, Socket socket, Object syncObject, String connectionId) {
    this.owner = owner;
    this.socket = socket;
    // When the owner passes its own lock, waits on this connection and the owner's work exclude
    // each other.
    this.syncLock = syncObject != null ? syncObject : new Object();
    this.connectionId = connectionId;
  }

  public String getConnectionId() {
    return connectionId;
  }

  public boolean isConnected() {
    return connected;
  }

  public int getTimeout() {
    return timeout;
  }

  public void setTimeout(int timeout) {
    this.timeout = timeout;
  }

  public String getRemoteHost() {
    return remoteHost;
  }

  public void setRemoteHost(String remoteHost) {
    this.remoteHost = remoteHost;
  }

  public int getRemotePort() {
    return remotePort;
  }

  public void setRemotePort(int remotePort) {
    this.remotePort = remotePort;
  }

  /**
   * true opens the connection to RemoteHost:RemotePort (within Timeout when it is set) and starts
   * reading; false closes it.
   */
  public void setConnected(boolean value) {
    if (!value) {
      close();
      return;
    }
    // Opening a connection that is already open does nothing.
    if (connected) return;
    Socket s = new Socket();
    try {
      // Timeout 0 gives Socket.connect a timeout of 0, which waits without limit.
      s.connect(new InetSocketAddress(remoteHost, remotePort), timeout * 1000);
      // socket is set only after connect succeeds, so a failed attempt leaves the field as it was.
      socket = s;
      applySocketOptions();
    } catch (IOException e) {
      try {
        s.close();
      } catch (IOException ex) {
        // failed anyway
      }
      throw new ComponentException(-1, "Could not connect to " + remoteHost + ":" + remotePort + ": "
          + ComponentException.describe(e), e);
    }
    start();
  }

  /** Starts reading the socket given to the constructor or opened by setConnected. */
  void start() {
    try {
      input = socket.getInputStream();
      output = socket.getOutputStream();
    } catch (IOException e) {
      throw new ComponentException(e);
    }
    // With no host set, as for an accepted socket, the peer's address and port are read from the
    // socket.
    if (remoteHost.length() == 0) {
      remoteHost = socket.getInetAddress().getHostAddress();
      remotePort = socket.getPort();
    }
    // connected is set before the reader starts, so an immediate end of stream still reaches
    // disconnected and fires onDisconnected.
    connected = true;
    lastActivity = System.currentTimeMillis();
    reader = new Thread(this::readLoop, "TcpConnection " + connectionId);
    // A daemon, so a reader blocked in read does not keep the JVM alive.
    reader.setDaemon(true);
    reader.start();
    // Runs on the calling thread without syncLock after the reader has started, so input may
    // arrive before it returns.
    onConnected(0, "");
  }

  /** Closes the socket; onDisconnected follows once. */
  public void close() {
    Socket s = socket;
    if (s != null) {
      try {
        s.close();
      } catch (IOException e) {
        // closing anyway
      }
    }
    // Closing also makes the reader's read fail, which calls disconnected again; its connected
    // check keeps onDisconnected to one call.
    disconnected(0, "Connection closed.");
  }

  /**
   * Lets events happen: waits up to a short slice for input to be delivered (releasing the lock),
   * or, on the reader thread, reads and delivers it here.
   *
   * @throws ComponentException 201 when Timeout has passed without activity, 301 when interrupted, 1117 once
   *     the connection is closed (so a wait on a closed connection ends rather than spins)
   */
  public void doEvents() {
    synchronized (syncLock) {
      long now = System.currentTimeMillis();
      // a call that does not follow closely on the previous one begins a new wait
      if (now - lastEvents > 10L * EVENT_SLICE) waitStart = now;
      try {
        if (!connected) throw new ComponentException(1117, "Action impossible while not connected.");
        // Timing runs from the later of the wait's start and the last read or write. With Timeout
        // 5, a wait begun at 0 with data at 3 fails at 8.
        if (timeout > 0 && now - Math.max(waitStart, lastActivity) >= timeout * 1000L) {
          throw new ComponentException(201, "Timeout.");
        }
        // The reader thread cannot wait for itself to deliver, so inside an event it reads the
        // socket directly.
        if (Thread.currentThread() == reader) {
          readOnce(EVENT_SLICE);
        } else {
          // wait releases syncLock so deliver can take it, and returns on notifyAll or after the
          // slice.
          syncLock.wait(EVENT_SLICE);
        }
      } catch (InterruptedException e) {
        // The interrupt flag is restored so callers further up still see it.
        Thread.currentThread().interrupt();
        throw new ComponentException(301, "Interrupted.");
      } finally {
        // Stamped even when a call throws, so the next call's "follows closely" check measures
        // from here.
        lastEvents = System.currentTimeMillis();
      }
    }
  }

  /** Writes all of data to the socket. */
  public void write(byte[] data) {
    write(data, 0, data.length);
  }

  public void sendBytes(byte[] data) {
    write(data);
  }

  /** Writes the rest of the stream to the socket; the stream stays open. */
  public void writeStream(InputStream stream) {
    byte[] buffer = new byte[8192];
    try {
      int n;
      while ((n = stream.read(buffer)) > 0) {
        write(buffer, 0, n);
      }
    } catch (IOException e) {
      throw new ComponentException(e);
    }
  }

  /** Writes the file's content to the socket. */
  public void writeFile(String path) {
    // The file is closed after writing, even when a write fails.
    try (InputStream stream = new FileInputStream(path)) {
      writeStream(stream);
    } catch (IOException e) {
      throw new ComponentException(e);
    }
  }

  /** Called with each chunk read from the socket, holding syncLock. */
  public void onDataIn(byte[] data, boolean endReached) {
    // Subclasses override this. Here a chunk goes to the handler when one is set and is otherwise
    // dropped.
    if (handler != null) handler.onDataIn(data);
  }

  /** Called once when the connection ends, holding syncLock; tells a TcpServer owner. */
  public void onDisconnected(int code, String description) {
    if (owner instanceof TcpServer) {
      ((TcpServer) owner).connectionClosed(this, code, description);
    }
  }

  /** Reports an error met while handling input to a TcpServer owner. */
  public void handleError(Exception e) {
    // Errors other than ComponentException are reported with code -1.
    int code = e instanceof ComponentException ? ((ComponentException) e).getCode() : -1;
    if (owner instanceof TcpServer) {
      ((TcpServer) owner).onError(connectionId, code, ComponentException.describe(e));
    }
  }

  private void write(byte[] data, int offset, int length) {
    // Checked first so a closed connection gives error 1117 rather than an IOException from the
    // stream.
    if (!connected) {
      throw new ComponentException(1117, "Action impossible while not connected.");
    }
    try {
      output.write(data, offset, length);
      // Flushed on every write so the data leaves at once.
      output.flush();
    } catch (IOException e) {
      throw new ComponentException(e);
    }
    // Writes count as activity, so sending also restarts the Timeout count.
    lastActivity = System.currentTimeMillis();
  }

  private void readLoop() {
    byte[] buffer = new byte[8192];
    try {
      while (true) {
        int n = input.read(buffer);
        if (n < 0) break;
        // Copies exactly n bytes because the buffer is reused by the next read.
        deliver(Arrays.copyOf(buffer, n));
      }
      // -1 means the peer closed its side, reported as code 0.
      disconnected(0, "Connection closed by remote host.");
    } catch (IOException e) {
      // This includes the read error caused by close(); if close() has already disconnected, this
      // call does nothing.
      disconnected(-1, ComponentException.describe(e));
    }
  }

  /** On the reader thread, inside an event: reads one chunk within the given time. */
  private void readOnce(int millis) {
    try {
      // A short read timeout keeps an event on the reader thread from blocking longer than one
      // slice.
      socket.setSoTimeout(millis);
      byte[] buffer = new byte[8192];
      int n = input.read(buffer);
      if (n < 0) {
        disconnected(0, "Connection closed by remote host.");
      } else {
        deliver(Arrays.copyOf(buffer, n));
      }
    } catch (SocketTimeoutException e) {
      // nothing arrived in this slice
    } catch (IOException e) {
      disconnected(-1, ComponentException.describe(e));
    } finally {
      try {
        // Set back to 0 so the blocking read in readLoop, resumed after the event, waits without
        // limit again.
        socket.setSoTimeout(0);
      } catch (IOException e) {
        // the socket is closed
      }
    }
  }

  private void deliver(byte[] data) {
    synchronized (syncLock) {
      // Input counts as activity, restarting the Timeout count.
      lastActivity = System.currentTimeMillis();
      try {
        receive(data);
      } catch (RuntimeException e) {
        // A handler's runtime error is reported, and reading goes on; it does not end the
        // connection.
        handleError(e);
      }
      // Wakes waiters in doEvents so they recheck their condition now rather than after the slice.
      syncLock.notifyAll();
    }
  }

  private void disconnected(int code, String description) {
    synchronized (syncLock) {
      // Both close and end of stream come here; only the first counts.
      if (!connected) return;
      connected = false;
      try {
        // Also ends a read blocked on the reader thread.
        socket.close();
      } catch (IOException e) {
        // already closed
      }
      try {
        onDisconnected(code, description);
      } finally {
        // Waiters are woken even if onDisconnected throws, so their next doEvents sees the closed
        // state and throws 1117.
        syncLock.notifyAll();
      }
    }
  }

  private DnsTransport handler;
  private int receiveBufferSize;

  /** The DNS transport that reads the input: onDataIn hands each chunk on to it. */
  public void setHandler(DnsTransport handler) {
    this.handler = handler;
  }

  /** Reports an error met on the connection, as handleError does; null reports nothing. */
  public void setError(Exception e) {
    if (e != null) handleError(e);
  }

  /**
   * As setConnected(value): opening and closing are done before the call returns either way.
   * A receive buffer size set before is applied to the new socket.
   */
  public void setConnected(boolean value, boolean blocking) {
    setConnected(value);
    if (value && receiveBufferSize > 0) setReceiveBufferSize(receiveBufferSize);
  }

  /** Drops the input the handler holds but has not handed on whole. */
  public void clearInput() {
    if (handler != null) handler.clearInput();
  }

  /** The socket's receive buffer size: applied now when connected, else when connected by setConnected(value, blocking). */
  public void setReceiveBufferSize(int size) {
    receiveBufferSize = size;
    // While not connected, the size is only kept for setConnected(value, blocking).
    if (!connected) return;
    try {
      socket.setReceiveBufferSize(size);
    } catch (IOException e) {
      throw new ComponentException(e);
    }
  }

  // ---- the socket base as the SSH engine uses it ----

  /** The line end of the SSH identification lines. */
  protected static final byte[] crlf = {13, 10};

  /** Milliseconds of the time unit of idle timeouts (seconds). */
  protected final int timeUnitMillis = 1000;

  /** Only FIPS 140 algorithms (UseFIPSCompliantAPI). */
  protected boolean useFips = false;

  private int logLevel = 1;
  private String logFile = "";
  private boolean clientMode = true;
  private boolean acceptData = true;
  private boolean singleLineMode = false;
  private byte[] eol = crlf;
  /** Input held while AcceptData is off or lines are read. */
  private final ByteBuffer held = new ByteBuffer();
  private int bytesWritten = 0;
  private boolean keepAlive = false;
  private boolean linger = true;
  private int inBufferSize = 0;

  /** Hands input to onDataIn, or holds it while AcceptData is off, lines are read, or held input waits. */
  private void receive(byte[] data) {
    // Input goes straight on only when nothing is held, so new data never overtakes older held
    // data.
    if (acceptData && !singleLineMode && held.length() == 0) {
      onDataIn(data, false);
    } else {
      held.append(data);
      releaseHeld();
    }
  }

  /** Hands held input on once AcceptData is on and line mode off. */
  private void releaseHeld() {
    // The lock is reentrant for deliver, which already holds it; callers on other threads take it
    // here.
    synchronized (syncLock) {
      if (acceptData && !singleLineMode && held.length() > 0) {
        byte[] data = held.toByteArray();
        // Cleared before onDataIn, so input appended during the event is neither lost nor handed
        // on twice.
        held.clear();
        onDataIn(data, false);
      }
    }
  }

  /** Off holds received data back from onDataIn until it is turned on again. */
  public void setAcceptData(boolean accept) {
    acceptData = accept;
    releaseHeld();
  }

  public boolean isSingleLineMode() {
    return singleLineMode;
  }

  /** In line mode received data waits for readLine. */
  public void setSingleLineMode(boolean lineMode) {
    singleLineMode = lineMode;
    releaseHeld();
  }

  /** The line end of readLine and sendLine; CRLF at first. */
  public void setEol(byte[] eol) {
    this.eol = eol;
  }

  /**
   * The next received line without its line end, as ISO-8859-1 text; a line longer than max
   * characters comes in pieces of max. Waits as doEvents does.
   */
  public String readLine(int max) {
    synchronized (syncLock) {
      while (true) {
        byte[] data = held.toByteArray();
        int end = -1;
        // Finds the first line end. An empty eol is never found, so lines then come only in pieces
        // of max.
        for (int i = 0; eol.length > 0 && i + eol.length <= data.length && end < 0; i++) {
          if (java.util.Arrays.equals(data, i, i + eol.length, eol, 0, eol.length)) end = i;
        }
        if (end >= 0 || data.length >= max) {
          // If the line end lies past max, the first max characters are returned and the rest
          // waits: "abcdef\r\n" with max 4 gives "abcd", then "ef".
          int length = end >= 0 && end <= max ? end : max;
          int used = length == end ? end + eol.length : max;
          held.clear();
          held.write(data, used, data.length - used);
          // ISO-8859-1 makes one char of each byte, so max counts bytes.
          return new String(data, 0, length, java.nio.charset.StandardCharsets.ISO_8859_1);
        }
        // Checked after the scan, so lines already held are still returned after the connection
        // closes.
        if (!connected) {
          throw new ComponentException(1117, "Connection closed while reading a line.");
        }
        // doEvents releases syncLock so the reader can append, and its Timeout covers the whole
        // wait for the line.
        doEvents();
      }
    }
  }

  /** Writes the text and the line end. */
  public void sendLine(String line) {
    // Characters above 255 become '?' in ISO-8859-1.
    byte[] text = line.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
    // Text and line end go into one array so they are sent in a single write.
    byte[] data = java.util.Arrays.copyOf(text, text.length + eol.length);
    System.arraycopy(eol, 0, data, text.length, eol.length);
    write(data);
  }

  /** Writes length bytes of data; mode is the caller's write mode, the socket takes all alike. */
  public void writeData(byte[] data, int offset, int length, int mode) {
    write(data, offset, length);
  }

  public void writeBuffered(byte[] data, int mode) {
    write(data);
  }

  /** Writes at once; the java.net socket blocks until it took all, so getBytesWritten is length. */
  public void writeDirect(byte[] data, int offset, int length) {
    // Reset first so a write that throws leaves 0.
    bytesWritten = 0;
    write(data, offset, length);
    bytesWritten = length;
  }

  public int getBytesWritten() {
    return bytesWritten;
  }

  /** Opens an outgoing connection that is not open yet. */
  public void prepareConnection() {
    if (!connected) setConnected(true);
  }

  /** Ends the connection; the flags of the callers (graceful, quiet) make no difference to the socket. */
  public void closeConnection(boolean graceful, boolean quiet) {
    shutdown();
  }

  void shutdown() {
    close();
  }

  /** Forgets the line mode and held input before the connection is used again. */
  public void reinitialise() {
    held.clear();
    acceptData = true;
    singleLineMode = false;
    eol = crlf;
  }

  public boolean isClient() {
    return clientMode;
  }

  /** false for the server side of a connection. */
  public void setClientMode(boolean client) {
    clientMode = client;
  }

  /** Passwords are masked in logged packets. */
  public boolean isMaskPasswords() {
    // Always true; no setting changes it.
    return true;
  }

  public int getLogLevel() {
    return logLevel;
  }

  public void setLogLevel(int level) {
    logLevel = level;
  }

  /** The file that fireLog appends to; "" for none. */
  public void setLogFile(String path) {
    logFile = path;
  }

  /** A log entry of the given level and type ("Info", ...): appended to the log file when one is set. */
  public void fireLog(int level, String message, String type) {
    if (logFile.length() == 0) return;
    // Opened in append mode and closed again for each entry.
    try (java.io.FileWriter out = new java.io.FileWriter(logFile, true)) {
      out.write("[" + level + "] " + type + ": " + message + System.lineSeparator());
    } catch (IOException e) {
      // A failed log write goes to handleError instead of out of fireLog.
      handleError(e);
    }
  }

  /** An error event: a TcpServer owner hears of it. */
  public void reportError(int code, String message) {
    if (owner instanceof TcpServer) {
      ((TcpServer) owner).onError(connectionId, code, message);
    }
  }

  public void setKeepAlive(boolean keepAlive) {
    this.keepAlive = keepAlive;
    applySocketOptions();
  }

  /** false closes the socket at once, dropping unsent data. */
  public void setLinger(boolean linger) {
    this.linger = linger;
    applySocketOptions();
  }

  /** The socket's receive buffer size in bytes; 0 leaves the system's. */
  public void setInBufferSize(int size) {
    inBufferSize = size;
    applySocketOptions();
  }

  private void applySocketOptions() {
    Socket s = socket;
    // With no socket yet, setConnected applies the options once it connects.
    if (s == null) return;
    try {
      s.setKeepAlive(keepAlive);
      // Linger off means SO_LINGER on with 0 seconds, so close resets the connection and drops
      // unsent data.
      s.setSoLinger(!linger, 0);
      if (inBufferSize > 0) s.setReceiveBufferSize(inBufferSize);
    } catch (IOException e) {
      // a closed socket has no options
    }
  }

  /** Settings of the socket base: UseFIPSCompliantAPI. */
  protected String handleConfig(ConfigProperty request) throws ComponentException {
    if (request.hasName("UseFIPSCompliantAPI")) {
      // A get answers "true" or "false"; a set answers "".
      if (request.isGet()) return "" + useFips;
      useFips = request.getBoolean();
      return "";
    }
    // Other names go to the base class.
    return super.handleConfig(request);
  }

  /** Called once the connection is open. */
  public void onConnected(int code, String description) {
  }

  /** Called when a blocked write may go on; java.net writes block, so it comes after none. */
  public void onReadyToSend() {
  }

  /** Called by the owner's timer about every tick milliseconds. */
  void onTimerTick(int tick) {
  }
}
