package CyvoVel;

/**
 * One SSH channel (RFC 4254 5) of a connection: its ids, both flow-control windows and packet
 * sizes, the outbound data still waiting for window, and its EOF and close state. The local window
 * counts what the peer may still send us, the remote window what we may still send.
 * <p>
 * flags (non-blocking sends): 1 remote window empty, 2 key re-exchange, 4 socket would block.
 */
public class ChannelBase {

  private final AbstractSshConnection connection;
  private final String channelType;
  private final String channelId;
  /** Subclasses that read their own data set this and override handlePacket. */
  boolean handlesPackets = false;
  private int localId;
  private int localWindow;
  private int localMaxPacket;
  private int remoteId;
  /**
   * A long, so the whole unsigned 32-bit window of RFC 4254 fits.
   */
  private long remoteWindow;
  private int remoteMaxPacket;
  private byte[] pendingData = TcpConnection.DEFAULT_BYTES;
  /** EOF and CLOSE packets waiting for the pending data to go out first. */
  private final java.util.List<SshPacket> heldPackets = new java.util.ArrayList<>();
  private int bufferMode = 0;
  private final ByteBuffer inboundData = new ByteBuffer();
  private int flags = 0;
  private int sentCount = 0;
  private int idleTimeout = 0;
  private long idleDeadline = 0L;
  private boolean acceptData = true;
  private boolean eofSent = false;
  private boolean closed = false;

  public ChannelBase(AbstractSshConnection connection, String channelType, String channelId) {
    this.connection = connection;
    this.channelType = channelType;
    this.channelId = channelId;
  }

  public String getChannelId() {
    return channelId;
  }

  public String getChannelType() {
    return channelType;
  }

  public int getLocalId() {
    return localId;
  }

  public int getRemoteId() {
    return remoteId;
  }

  public int getLocalWindow() {
    return localWindow;
  }

  public int getLocalMaxPacket() {
    return localMaxPacket;
  }

  public long getRemoteWindow() {
    return remoteWindow;
  }

  void setLocalParams(int id, int window, int maxPacket) {
    localId = id;
    localWindow = window;
    localMaxPacket = maxPacket;
  }

  void setRemoteParams(int id, long window, int maxPacket) {
    remoteId = id;
    remoteWindow = window;
    remoteMaxPacket = maxPacket;
  }

  void consumeLocalWindow(int bytes) {
    localWindow -= bytes;
  }

  void addLocalWindow(int bytes) {
    localWindow += bytes;
  }

  void consumeRemoteWindow(int bytes) {
    remoteWindow -= bytes;
  }

  void addRemoteWindow(int bytes) {
    // The increment is an unsigned 32-bit count, so it is widened without sign: -1 adds
    // 4294967295.
    remoteWindow += bytes & 0xffffffffL;
  }

  /** How much of want bytes one data packet may carry now: bounded by the window and both packet limits. */
  int getSendableLength(int want, int maxPacket) {
    // Bounded by the wanted length, the remote window and the caller's limit, then by the peer's
    // packet limit when it is above 0; a window below zero yields 0.
    long length = Math.min(Math.min(want, remoteWindow), maxPacket);
    if (remoteMaxPacket > 0) length = Math.min(length, remoteMaxPacket);
    return (int) Math.max(length, 0);
  }

  /** Outbound data waiting for window. */
  byte[] getPendingData() {
    return pendingData;
  }

  /** Keeps length bytes of data from offset as the pending data; once none is left, held packets go out. */
  void setPendingData(byte[] data, int offset, int length) {
    // Once this leaves nothing pending, held EOF and CLOSE packets go out in the order they were
    // queued, after the data.
    pendingData = StringUtil.subArray(data, offset, length);
    while (!isBuffering() && !heldPackets.isEmpty()) connection.sendPacket(heldPackets.remove(0));
  }

  /** Adds length bytes of data from offset after the pending data. */
  void addPendingData(byte[] data, int offset, int length) {
    // Copies into a new array; pendingData is replaced, never grown in place.
    byte[] joined = new byte[pendingData.length + length];
    System.arraycopy(pendingData, 0, joined, 0, pendingData.length);
    System.arraycopy(data, offset, joined, pendingData.length, length);
    pendingData = joined;
  }

  /** True while outbound data waits for window. */
  boolean isBuffering() {
    return pendingData.length > 0;
  }

  /** Above 0, received data is kept in the channel rather than handed to the connection's events. */
  int getBufferMode() {
    return bufferMode;
  }

  void bufferData(byte[] data) {
    inboundData.append(data);
  }

  int getFlags() {
    return flags;
  }

  void setFlags(int flags) {
    this.flags = flags;
  }

  /** True when no flag holds the channel back. */
  boolean canSend() {
    // Any set bit (1 window empty, 2 re-exchange, 4 would block) stops non-blocking sends.
    return flags == 0;
  }

  int getSentCount() {
    return sentCount;
  }

  void setSentCount(int count) {
    sentCount = count;
  }

  public int getIdleTimeout() {
    return idleTimeout;
  }

  public void setIdleTimeout(int seconds) {
    idleTimeout = seconds;
  }

  long getIdleDeadline() {
    return idleDeadline;
  }

  void setIdleDeadline(long millis) {
    idleDeadline = millis;
  }

  /** false stops refilling the local window, so the peer stops sending. */
  public boolean isAcceptData() {
    return acceptData;
  }

  public void setAcceptData(boolean acceptData) {
    this.acceptData = acceptData;
  }

  /** True once the channel is closed, by either side. */
  boolean isRemoteClosed() {
    return closed;
  }

  /** Sends data to the peer: blocking while the window is empty when the connection has a timeout. */
  public void send(byte[] data, int offset, int length) {
    // A timeout above 0 selects the blocking send; 0 or less selects the non-blocking one.
    if (connection.getTimeout() > 0) {
      connection.sendDataBlocking(this, data, offset, length);
    } else {
      connection.sendDataNonBlocking(this, data, offset, length);
    }
  }

  /** Sends a packet of this channel, such as a request reply. */
  public void sendReply(SshPacket packet) {
    connection.sendPacket(packet);
  }

  /** Sends CHANNEL_EOF once, after any pending data: no more data from this side. */
  public void sendEof() {
    // No second EOF is sent, and none after CLOSE.
    if (eofSent || closed) return;
    eofSent = true;
    // 96 is SSH_MSG_CHANNEL_EOF; the peer knows the channel by its own id, remoteId.
    SshPacket packet = AbstractSshConnection.createPacket((byte) 96);
    packet.writeInt(remoteId);
    // Held while data is pending, so the EOF cannot overtake data still waiting for window.
    if (isBuffering()) heldPackets.add(packet); else connection.sendPacket(packet);
  }

  /** Sends CHANNEL_CLOSE once, after any pending data; the channel is gone when the peer's close arrives. */
  public void close() {
    if (closed) return;
    // Set before sending, so a repeated call sends nothing and sendEof is stopped as well.
    closed = true;
    // 97 is SSH_MSG_CHANNEL_CLOSE.
    SshPacket packet = AbstractSshConnection.createPacket((byte) 97);
    packet.writeInt(remoteId);
    if (isBuffering()) heldPackets.add(packet); else connection.sendPacket(packet);
  }

  /** Takes a data packet (positioned after the channel id) when handlesPackets is set. */
  void handlePacket(SshPacket packet) {
  }
}
