package CyvoVel;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Base of the components that talk UDP: one datagram socket, opened by setConnected(true), that
 * sends to Server:RemotePort. A receiver thread hands each datagram to dataReceived while holding
 * {@link #syncObject}; callers wait for replies with {@code while (cond) waitForEvents();} while
 * holding it.
 * <p>
 * Timeout (seconds, 0 = none): waitForEvents throws 201 once that long has passed since the
 * exchange began (clearInput).
 */
public abstract class ProtocolBase extends ProtocolConstants {

  /** The monitor that guards the component's state; replies are handed on while holding it. */
  protected final Object syncObject = new Object();

  /** The ID of the next message, 15 bits. */
  protected int messageId = (int) (System.nanoTime() & 32767);

  /**
   * Seconds; 0 turns the timeout off.
   */
  protected int timeout = 60;

  private String server = "";
  private int remotePort = 53;
  private boolean enabled;
  private int receiveBufferSize;
  private DatagramSocket socket;
  private RuntimeException error;
  private long waitStart;
  private final ConcurrentLinkedQueue<DatagramPacket> input = new ConcurrentLinkedQueue<DatagramPacket>();

  /**
   * @param listener the object that hears the subclass's events
   * @param reference optional reference for the listener object
   */
  protected ProtocolBase(Object listener, Object reference) {
    super(reference);
  }

  /** Called with each datagram received, holding syncObject. */
  public abstract void dataReceived(byte[] data, String ipAddr, int port);

  /** A line of debug log text; the base tells no one. */
  public void fireLog(int level, String text) {
  }

  /** Closes the socket. */
  public void init() {
    closeConnection();
  }

  public String getServer() {
    return server;
  }

  /** The host (name or address) that datagrams go to. */
  public void setServer(String server) throws ComponentException {
    // Null becomes the empty string, and spaces around the name are dropped.
    this.server = server == null ? "" : server.trim();
  }

  public String getRemoteHost() {
    return server;
  }

  public int getRemotePort() {
    return remotePort;
  }

  public void setRemotePort(int port) {
    remotePort = port;
  }

  public int getTimeout() {
    return timeout;
  }

  public void setTimeout(int seconds) {
    timeout = seconds;
  }

  /** The response code of the last reply; the base reads none. */
  public int getResponseCode() {
    return 0;
  }

  /** The status of the last reply; the base reads none. */
  public String getStatusMessage() {
    return "";
  }

  /** false closes the socket and keeps it from being opened until enabled again. */
  public void setEnabled(boolean value) {
    enabled = value;
    if (!value) closeConnection();
  }

  public boolean isConnected() {
    return socket != null;
  }

  /** true opens the socket (on a free local port) and starts receiving; false closes it. */
  public void setConnected(boolean value) {
    if (!value) {
      closeConnection();
      return;
    }
    // Already open: nothing is done, so no second receiver thread is started.
    if (socket != null) return;
    // enabled starts false, so setEnabled(true) must come before connecting.
    if (!enabled) throw new ComponentException(1117, "The component is not enabled.");
    try {
      socket = new DatagramSocket();
      if (receiveBufferSize > 0) socket.setReceiveBufferSize(receiveBufferSize);
    } catch (IOException e) {
      // A failed buffer-size call after the socket opened would leave it open; this closes it and
      // sets it to null.
      closeConnection();
      throw new ComponentException(e);
    }
    // The receiver keeps its own reference: once closeConnection closes the socket, its receive
    // fails and the thread ends.
    DatagramSocket s = socket;
    Thread receiver = new Thread(() -> receive(s), "ProtocolBase receiver");
    // Daemon, so a receiver blocked in receive does not keep the JVM running.
    receiver.setDaemon(true);
    receiver.start();
  }

  public void close() throws ComponentException {
    closeConnection();
  }

  void closeConnection() {
    if (socket != null) socket.close();
    socket = null;
  }

  /** The receive buffer size of the socket: applied now when open, else when it opens. */
  void setReceiveBufferSize(int size) throws ComponentException {
    receiveBufferSize = size;
    try {
      if (socket != null) socket.setReceiveBufferSize(size);
    } catch (IOException e) {
      throw new ComponentException(e);
    }
  }

  /** Sends data as one datagram to Server:RemotePort. */
  void sendData(byte[] data) {
    if (socket == null) throw new ComponentException(1117, "Action impossible while not connected.");
    try {
      // The host name is resolved anew on each send.
      socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(server), remotePort));
    } catch (IOException e) {
      throw new ComponentException(e);
    }
    fireLog(2, "Sent " + data.length + " bytes to " + server + ":" + remotePort + ".");
  }

  /**
   * Drops datagrams received but not handed on yet (late replies to an earlier exchange) and begins
   * a new exchange, from which Timeout counts.
   */
  void clearInput() {
    // Only datagrams queued but not yet handed on are dropped; the wait clock starts here.
    input.clear();
    waitStart = System.currentTimeMillis();
  }

  /**
   * Lets replies be handed on: waits up to a short slice, releasing syncObject.
   *
   * @throws ComponentException the error met meanwhile (setError), or 201 when Timeout has passed
   */
  void waitForEvents() {
    synchronized (syncObject) {
      if (error != null) {
        RuntimeException e = error;
        // Cleared before throwing, so each error reaches one waiter once.
        error = null;
        throw e;
      }
      // Counts from the last clearInput; the long multiply keeps large values from overflowing: 60
      // seconds gives 60000 ms.
      if (timeout > 0 && System.currentTimeMillis() - waitStart >= timeout * 1000L) {
        throw new ComponentException(201, "Timeout.");
      }
      try {
        // wait releases syncObject so the receiver can hand replies on; the 100 ms slice rechecks
        // the timeout even without a notify.
        syncObject.wait(100);
      } catch (InterruptedException e) {
        // Restores the interrupt flag for the caller before reporting.
        Thread.currentThread().interrupt();
        throw new ComponentException(301, "Interrupted.");
      }
    }
  }

  /** Keeps an error met while handling a reply, for the waiting caller; null clears it. */
  void setError(Exception e) {
    synchronized (syncObject) {
      // Runtime exceptions are kept as they are; checked ones are wrapped.
      error = (e == null || e instanceof RuntimeException) ? (RuntimeException) e : new ComponentException(e);
      syncObject.notifyAll();
    }
  }

  private void receive(DatagramSocket s) {
    byte[] buffer = new byte[65536];
    while (true) {
      DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
      try {
        s.receive(packet);
      } catch (IOException e) {
        // A closed socket is how the receiver is stopped, so only other failures are reported.
        if (!s.isClosed()) setError(e);
        return;
      }
      // Copied because buffer is reused by the next receive.
      byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
      input.add(new DatagramPacket(data, data.length, packet.getSocketAddress()));
      synchronized (syncObject) {
        DatagramPacket next;
        // Handed on under syncObject, so handlers never run alongside a waiter's own state checks.
        while ((next = input.poll()) != null) {
          fireLog(2, "Received " + next.getLength() + " bytes from " + next.getAddress().getHostAddress() + ":" + next.getPort() + ".");
          try {
            dataReceived(next.getData(), next.getAddress().getHostAddress(), next.getPort());
          } catch (RuntimeException e) {
            // A handler's error is kept for the waiter rather than ending the receiver thread.
            setError(e);
          }
        }
        // Wakes waiters after each batch so they recheck their condition at once.
        syncObject.notifyAll();
      }
    }
  }
}
