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
public class TcpConnection {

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
    if (connected) return;
    Socket s = new Socket();
    try {
      s.connect(new InetSocketAddress(remoteHost, remotePort), timeout * 1000);
      socket = s;
    } catch (IOException e) {
      try {
        s.close();
      } catch (IOException ex) {
        // failed anyway
      }
      throw new DnsException(-1, "Could not connect to " + remoteHost + ":" + remotePort + ": "
          + DnsException.describe(e), e);
    }
    start();
  }

  /** Starts reading the socket given to the constructor or opened by setConnected. */
  void start() {
    try {
      input = socket.getInputStream();
      output = socket.getOutputStream();
    } catch (IOException e) {
      throw new DnsException(e);
    }
    if (remoteHost.length() == 0) {
      remoteHost = socket.getInetAddress().getHostAddress();
      remotePort = socket.getPort();
    }
    connected = true;
    lastActivity = System.currentTimeMillis();
    reader = new Thread(this::readLoop, "TcpConnection " + connectionId);
    reader.setDaemon(true);
    reader.start();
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
    disconnected(0, "Connection closed.");
  }

  /**
   * Lets events happen: waits up to a short slice for input to be delivered (releasing the lock),
   * or, on the reader thread, reads and delivers it here.
   *
   * @throws DnsException 201 when Timeout has passed without activity, 301 when interrupted
   */
  public void doEvents() {
    synchronized (syncLock) {
      long now = System.currentTimeMillis();
      // a call that does not follow closely on the previous one begins a new wait
      if (now - lastEvents > 10L * EVENT_SLICE) waitStart = now;
      try {
        if (!connected) return;
        if (timeout > 0 && now - Math.max(waitStart, lastActivity) >= timeout * 1000L) {
          throw new DnsException(201, "Timeout.");
        }
        if (Thread.currentThread() == reader) {
          readOnce(EVENT_SLICE);
        } else {
          syncLock.wait(EVENT_SLICE);
        }
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new DnsException(301, "Interrupted.");
      } finally {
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
      throw new DnsException(e);
    }
  }

  /** Writes the file's content to the socket. */
  public void writeFile(String path) {
    try (InputStream stream = new FileInputStream(path)) {
      writeStream(stream);
    } catch (IOException e) {
      throw new DnsException(e);
    }
  }

  /** Called with each chunk read from the socket, holding syncLock. */
  public void onDataIn(byte[] data, boolean endReached) {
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
    int code = e instanceof DnsException ? ((DnsException) e).getCode() : -1;
    if (owner instanceof TcpServer) {
      ((TcpServer) owner).onError(connectionId, code, DnsException.describe(e));
    }
  }

  private void write(byte[] data, int offset, int length) {
    if (!connected) {
      throw new DnsException(1117, "Action impossible while not connected.");
    }
    try {
      output.write(data, offset, length);
      output.flush();
    } catch (IOException e) {
      throw new DnsException(e);
    }
    lastActivity = System.currentTimeMillis();
  }

  private void readLoop() {
    byte[] buffer = new byte[8192];
    try {
      while (true) {
        int n = input.read(buffer);
        if (n < 0) break;
        deliver(Arrays.copyOf(buffer, n));
      }
      disconnected(0, "Connection closed by remote host.");
    } catch (IOException e) {
      disconnected(-1, DnsException.describe(e));
    }
  }

  /** On the reader thread, inside an event: reads one chunk within the given time. */
  private void readOnce(int millis) {
    try {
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
      disconnected(-1, DnsException.describe(e));
    } finally {
      try {
        socket.setSoTimeout(0);
      } catch (IOException e) {
        // the socket is closed
      }
    }
  }

  private void deliver(byte[] data) {
    synchronized (syncLock) {
      lastActivity = System.currentTimeMillis();
      try {
        onDataIn(data, false);
      } catch (RuntimeException e) {
        handleError(e);
      }
      syncLock.notifyAll();
    }
  }

  private void disconnected(int code, String description) {
    synchronized (syncLock) {
      if (!connected) return;
      connected = false;
      try {
        socket.close();
      } catch (IOException e) {
        // already closed
      }
      try {
        onDisconnected(code, description);
      } finally {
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
    if (!connected) return;
    try {
      socket.setReceiveBufferSize(size);
    } catch (IOException e) {
      throw new DnsException(e);
    }
  }
}
