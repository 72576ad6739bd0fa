package CyvoVel;

/**
 * The events of an SshServer, for the application that answers them. Connection and channel ids
 * are the server's: a connection id, and "connectionId.channel" for channels. Arrays of length one
 * carry the application's answer.
 */
public interface SshServerEvents {

  /** A client at address:port connects; clear accept[0] to refuse it. */
  void onConnectionRequest(String address, int port, boolean[] accept);

  /** The client asks for a service, "ssh-userauth" first; set accept[0] to grant it. */
  void onServiceRequest(String connectionId, String service, boolean[] accept);

  /**
   * The client authenticates with method "none", "password", "publickey" (authParam is the key in
   * RFC 4716 form, keyAlgorithm its signature algorithm) or keyboard-interactive. Set accept[0] to
   * grant it; availableMethods[0] may be changed to the comma-separated methods still allowed.
   */
  void onUserAuthRequest(String connectionId, String user, String service, String authMethod, String authParam,
      boolean[] accept, boolean[] partialSuccess, String[] availableMethods, String keyAlgorithm);

  /** The client opens a channel of a type ("session", ...); set accept[0] to allow it. */
  void onChannelOpenRequest(String connectionId, String channelId, String channelType, byte[] parameters,
      boolean[] accept);

  void onChannelOpened(String connectionId, String channelId);

  /**
   * A channel request (RFC 4254 6: "exec", "shell", "subsystem", "env", "pty-req", ...); packet is the
   * whole request message. Set success[0] to accept it.
   */
  void onChannelRequest(String connectionId, String channelId, String requestType, byte[] packet,
      boolean[] success);

  /** An accepted channel request, after its reply went out: the time to start serving it. */
  void onChannelRequested(String connectionId, String channelId, String requestType, byte[] packet);

  /**
   * Raw bytes the client sent on the channel, with no charset applied.
   */
  void onChannelDataIn(String connectionId, String channelId, byte[] data);

  /** The channel may take data again. */
  void onChannelReadyToSend(String connectionId, String channelId);

  /**
   * Under RFC 4254, after EOF the client sends no more data on this channel. The channel stays
   * open for sending until it is closed.
   */
  void onChannelEof(String connectionId, String channelId);

  void onChannelClosed(String connectionId, String channelId);

  /** A status line of the connection's SSH session. */
  void onSshStatus(String connectionId, String message);

  void onLog(String connectionId, int logLevel, String message, String logType);

  void onError(String connectionId, int errorCode, String description);

  void onDisconnected(String connectionId, int statusCode, String description);
}
