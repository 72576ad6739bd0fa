package CyvoVel;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * The client side of an SSH session over the shared SSH engine: it connects to
 * RemoteHost:RemotePort, runs the key exchange as the client (Diffie-Hellman groups, group
 * exchange, ECDH and curve25519), checks the signature of the server's host key and reports the
 * key, authenticates the user with a public key and/or a password (RFC 4252), and opens "session"
 * channels with a request for a subsystem, a command or a shell (RFC 4254). A subclass runs its
 * protocol on those channels and turns the events into its own.
 * <p>
 * Operations run on the caller's thread; the engine's reader thread delivers the server's packets.
 */
abstract class BaseSession extends AbstractSshConnection {

  /** The identification line sent to the server. */
  private static final String CLIENT_VERSION = "SSH-2.0-CyvoVel_SSH";

  /**
   * Whether a stream the application hands in for a transfer is closed when the transfer ends
   * (CloseStreamAfterTransfer); else it is flushed and left open.
   */
  protected boolean closeStreamAfterTransfer = true;

  private Object eventListener;
  /**
   * Empty by default; an empty password skips the "password" method.
   */
  private String user = "";
  private String password = "";
  private Thread operationThread = null;
  /** The error that ended the logon while the reader thread handled the server's packets. */
  private ComponentException failure = null;

  /**
   * @param eventListener the application object the events are for
   * @param userData names the connection in the engine's logs
   */
  BaseSession(Object eventListener, Object userData) {
    super(null, userData);
    this.eventListener = eventListener;
    setSshVersion(CLIENT_VERSION);
  }

  public void setEventListener(Object eventListener) {
    this.eventListener = eventListener;
  }

  public void setUser(String user) {
    this.user = user;
  }

  /** The password of the "password" method; empty to not use it. */
  public void setPassword(String password) {
    this.password = password;
  }

  /** The private key of the "publickey" method (see PublicKeyHolder); null to not use it. */
  public void setUserKey(PublicKeyHolder key) {
    setSshCert(key);
  }

  /**
   * Connects to the host, exchanges keys and logs on. With both a key and a password set, the key
   * is tried first.
   */
  public void sshLogon(String host, int port) {
    setRemoteHost(host);
    setRemotePort(port);
    logon();
  }

  /** Ends the session: SSH_MSG_DISCONNECT, then the connection is closed. */
  public void sshLogoff() {
    if (isConnected()) {
      // 11 is SSH_DISCONNECT_BY_APPLICATION.
      disconnectWith(11, "Logged off.");
    }
  }

  /** Stops the operation under way. */
  public void interrupt() {
    cancelOperation();
  }

  /** Sets up and authenticates the SSH session with the current settings. */
  protected void logon() {
    // Cleared so an error from an earlier logon is not thrown again.
    failure = null;
    // the server's first packets wait until our KEXINIT is out
    setAcceptData(false);
    try {
      startHandshake();
      authenticate();
    } catch (ComponentException e) {
      // The reader thread's error is the cause; e may only be the disconnect that the wait ended
      // with once the connection closed.
      ComponentException error = failure != null ? failure : e;
      // The connection is closed before the error goes up, so a failed logon leaves no connection
      // open.
      closeConnection(false, false);
      throw error;
    }
    log("Logged on as \"" + user + "\".");
    fireConnected(0, "SSH session established.");
  }

  /** Ends the operation under way by closing the connection: its waits end with a disconnect error. */
  void cancelOperation() {
    closeConnection(false, false);
  }

  @Override
  public void reinitialise() {
    super.reinitialise();
    // Set again after super.reinitialise, so the identification line is CLIENT_VERSION then too.
    setSshVersion(CLIENT_VERSION);
  }

  /** Marks the calling thread as the one running the current operation. */
  protected void beginOperation() {
    operationThread = Thread.currentThread();
  }

  protected void endOperation() {
    operationThread = null;
  }

  /** The thread running the current operation; null between operations. */
  protected Thread getOperationThread() {
    return operationThread;
  }

  /** Wakes the threads that wait on the session, such as one waiting for an operation to end. */
  protected void wakeWaiters() {
    ChannelRegistry.notifyWaiters(syncLock);
  }

  /** Lets other threads take the session's lock for up to the given milliseconds. */
  protected void yieldLock(int millis) {
    ChannelRegistry.waitOn(syncLock, millis);
  }

  /** Whether a packet can be sent now: connected, with the keys exchanged. */
  protected boolean isReadyToSend() {
    return isConnected() && isTransportReady();
  }

  /**
   * Sends a channel request that wants a reply: "subsystem" or "exec" with the argument as the
   * subsystem name or command, or "shell" with none.
   * @throws ComponentException 1022 when the server refuses it
   */
  protected void sendChannelRequest(ChannelBase channel, String request, String argument) {
    // 98 is SSH_MSG_CHANNEL_REQUEST; the true below is want-reply.
    SshPacket packet = createPacket((byte) 98);
    packet.writeInt(channel.getRemoteId());
    packet.writeString(request);
    packet.writeBoolean(true);
    // "shell" carries no argument, so the field is left out.
    if (argument != null) {
      packet.writeEncodedString(argument, "UTF-8");
    }
    log("Requesting \"" + request + "\" on channel [" + channel.getChannelId() + "].");
    // 99 is SSH_MSG_CHANNEL_SUCCESS, 100 SSH_MSG_CHANNEL_FAILURE.
    if (getMessageType(requestResponseAny(packet, new byte[] {99, 100})) != 99) {
      throw new ComponentException(1022, "The server refused the channel request \"" + request + "\".");
    }
  }

  // ---- events: the subclass hands them on to the application ----

  /** The session is set up and authenticated. */
  public void fireConnected(int code, String description) {
  }

  public void fireDisconnected(int code, String description) {
  }

  /**
   * The server's host key was checked against its signature. A ComponentException thrown here refuses
   * the key: the logon fails with it.
   * @param fingerprint SHA-256 of the key blob, "SHA256:" and unpadded base64
   */
  public void fireServerHostKey(String host, int port, String fingerprint, String keyAlgorithm) {
  }

  // ---- key exchange, client side ----

  @Override
  protected void readKexInit(SshPacket packet) {
    super.readKexInit(packet);
    SshPacket init;
    try {
      if (AlgorithmNames.isGroupExchange(kexName)) {
        // The bounds are kept in fields as well as sent in SSH_MSG_KEX_DH_GEX_REQUEST (34).
        gexMinBits = 2048;
        gexPreferredBits = 3072;
        gexMaxBits = 8192;
        init = createPacket((byte) 34);
        init.writeInt(gexMinBits);
        init.writeInt(gexPreferredBits);
        init.writeInt(gexMaxBits);
      } else if (AlgorithmNames.isCurveExchange(kexName)) {
        // curve25519 names give 5, names ending in 384 give 1, in 521 give 2, the rest 0; the same
        // code picks the exchange hash.
        int curve = kexName.startsWith("curve25519") ? 5 : kexName.endsWith("384") ? 1 : kexName.endsWith("521") ? 2 : 0;
        EcKeyAgreement agreement = CryptoUtil.createKeyAgreement("ecdh");
        CryptoUtil.selectCurve(agreement, curve);
        exchangeHashAlgorithm = CryptoUtil.createHash(curve == 1 ? "SHA384" : curve == 2 ? "SHA512" : "SHA256");
        hostKeyEc = (DhKeyPair) CryptoUtil.generateKeyPair(agreement, true);
        // curve25519 sends the raw public key, the other curves the encoded point.
        kexPublicB = curve == 5 ? hostKeyEc.rawPublicKey : hostKeyEc.getEncodedPublicKey(false);
        // 30 is SSH_MSG_KEXDH_INIT, the same number as SSH_MSG_KEX_ECDH_INIT.
        init = createPacket((byte) 30);
        init.writeBlob(kexPublicB);
      } else {
        generateDhKey();
        init = createPacket((byte) 30);
        init.writeBlob(dhLocalPublic.toByteArray());
      }
    } catch (CryptoException e) {
      throw new TransportException(e, 1038, ComponentException.describe(e));
    }
    log("Sending key exchange initialization (" + kexName + ").");
    sendPacketWithMode(init, true);
  }

  @Override
  protected boolean handlePacket(SshPacket packet) {
    int type = getMessageType(packet);
    // 31 is the group (SSH_MSG_KEX_DH_GEX_GROUP) in group exchange but the reply otherwise, so
    // kexName decides. kexState goes 1, then 2 once the group is read, then 3 once the reply is
    // read.
    if (AlgorithmNames.isGroupExchange(kexName) && type == 31 && kexState == 1) {
      readDhGroup(packet);
      kexState = 2;
      return true;
    }
    // 33 is SSH_MSG_KEX_DH_GEX_REPLY, taken only after the group.
    if ((type == 31 && kexState == 1 && !AlgorithmNames.isGroupExchange(kexName)) || (type == 33 && kexState == 2)) {
      readKexReply(packet);
      kexState = 3;
      return true;
    }
    // 53 is SSH_MSG_USERAUTH_BANNER; it can come at any point of authentication.
    if (type == 53) {
      log("Server banner: " + packet.readEncodedString("UTF-8"));
      return true;
    }
    return super.handlePacket(packet);
  }

  /** SSH_MSG_KEX_DH_GEX_GROUP: the server's group; our public value goes back. */
  private void readDhGroup(SshPacket packet) {
    dhPrime = new BigInteger(1, packet.readBlob());
    dhGenerator = new BigInteger(1, packet.readBlob());
    log("Server chose a group of " + dhPrime.bitLength() + " bits.");
    try {
      // Only the SHA-256 group exchange hashes with SHA-256; the other uses SHA-1.
      exchangeHashAlgorithm = CryptoUtil.createHash(kexName.equals(AlgorithmNames.KEX_DH_GEX_SHA256) ? "SHA256" : "SHA1");
    } catch (CryptoException e) {
      throw new TransportException(e, 1034, ComponentException.describe(e));
    }
    // The exponent has as many bytes as the prime has whole bytes: 2048 bits give 256.
    setPrivateExponent(new BigInteger(1, CryptoUtil.randomBytes(dhPrime.bitLength() / 8)));
    // 32 is SSH_MSG_KEX_DH_GEX_INIT, carrying our public value.
    SshPacket init = createPacket((byte) 32);
    init.writeBlob(dhLocalPublic.toByteArray());
    sendPacketWithMode(init, true);
  }

  /**
   * The server's reply: its host key, its public value and its signature of the exchange hash.
   * The signature is checked, the key reported, and the new keys are taken into use outbound.
   */
  private void readKexReply(SshPacket packet) {
    byte[] hostKey = packet.readBlob();
    // Stored before the hash is computed, as K_S is part of it.
    setServerHostKey(hostKey);
    if (AlgorithmNames.isCurveExchange(kexName)) {
      kexPublicA = packet.readBlob();
    } else {
      dhRemotePublic = new BigInteger(1, packet.readBlob());
    }
    byte[] signature = packet.readBlob();
    computeExchangeHash();
    // The reply's key is checked as a plain key blob with the negotiated host key algorithm.
    if (!verifySignature(new PublicKeyHolder(10, hostKey, "", ""), hostKeyName, signature, getExchangeHash())) {
      throw new TransportException(1010, "The server's host key signature is invalid.");
    }
    try {
      // Reported only after the signature checks out and before any key is derived, so a refusal
      // stops the exchange.
      fireServerHostKey(getRemoteHost(), getRemotePort(), fingerprint(hostKey), hostKeyName);
    } catch (ComponentException e) {
      // kept as it is: the engine reports only transport errors unwrapped
      throw e instanceof TransportException ? e : new TransportException(e, e.getCode(), e.getMessage());
    }
    // Keys come from K and the exchange hash, both known only now.
    deriveKeys();
    if (!sendLocalKeysAfterRemoteKeys) {
      applyOutboundKeys();
    }
  }

  /** "SHA256:" and the unpadded base64 SHA-256 of a key blob, as ssh-keygen -l shows it. */
  static String fingerprint(byte[] keyBlob) {
    try {
      byte[] hash = MessageDigest.getInstance("SHA-256").digest(keyBlob);
      return "SHA256:" + Base64.getEncoder().withoutPadding().encodeToString(hash);
    } catch (NoSuchAlgorithmException e) {
      throw new ComponentException(e);
    }
  }

  /** K: our secret with the server's public value. */
  @Override
  public void prepareExchangeHash() {
    if (AlgorithmNames.isCurveExchange(kexName)) {
      sharedSecret = new BigInteger(1, CryptoUtil.deriveEcdhSecret(hostKeyEc, new DhKeyPair(hostKeyEc.curve, kexPublicA)));
    } else {
      // K = f^x mod p.
      sharedSecret = dhRemotePublic.modPow(dhPrivateKey, dhPrime);
    }
  }

  // The exchange hash takes the client's values first (RFC 4253 8): V_C, V_S, I_C, I_S, K_S, e, f.

  @Override
  public void setLocalPublic(BigInteger value) {
    dhLocalPublic = value;
  }

  @Override
  public void setLocalIdent(String ident) {
    clientIdent = ident;
  }

  @Override
  public void setRemoteIdent(String ident) {
    serverIdent = ident;
  }

  @Override
  public void setLocalKexInit(byte[] payload) {
    clientKexInit = payload;
  }

  @Override
  public void setRemoteKexInit(byte[] payload) {
    serverKexInit = payload;
  }

  /** The client's preference decides. */
  @Override
  protected String selectAlgorithm(String[] local, String[] remote) {
    return firstMatch(local, remote);
  }

  @Override
  protected void applyOutboundKeys() {
    log("Sending new keys. Setting client keys.");
    // 21 is SSH_MSG_NEWKEYS; it goes out under the old keys, and only then are the new ones set.
    sendPacketWithMode(createPacket((byte) 21), true);
    setupEncryption(clientCipher, clientIv, clientEncKey, clientMac, clientMacKey, clientCompression);
  }

  @Override
  protected void applyInboundKeys() {
    log("Received new keys. Setting server keys.");
    setupDecryption(serverCipher, serverIv, serverEncKey, serverMac, serverMacKey, serverCompression);
  }

  // ---- user authentication ----

  private void authenticate() {
    requestService("ssh-userauth");
    boolean done = false;
    // The key is tried before the password; success with either ends the attempts.
    if (getSshCert() != null) {
      done = authenticateWithKey();
    }
    if (!done && password.length() > 0) {
      done = authenticateWithPassword();
    }
    if (!done) {
      throw new ComponentException(1040, "SSH authentication failed for user \"" + user + "\".");
    }
    authenticated = true;
    if (clientCompression.equals("zlib@openssh.com") || serverCompression.equals("zlib@openssh.com")) {
      enableDelayedCompression();
    }
  }

  /** The "publickey" method with a signature; rsa keys sign with SHA-2 when the server takes it. */
  private boolean authenticateWithKey() {
    byte[] blob = encodePublicKey(getSshCert());
    // A key blob starts with its algorithm name.
    String algorithm = new SshPacket(blob).readString();
    if (algorithm.equals("ssh-rsa")) {
      // server-sig-algs (RFC 8308): rsa-sha2-256 is preferred, then rsa-sha2-512; without either
      // the key signs as ssh-rsa.
      String[] accepted = StringUtil.split(remoteServerSigAlgs, ",", true, false);
      if (StringUtil.contains(accepted, "rsa-sha2-256")) {
        algorithm = "rsa-sha2-256";
      } else if (StringUtil.contains(accepted, "rsa-sha2-512")) {
        algorithm = "rsa-sha2-512";
      }
    }
    log("Authenticating \"" + user + "\" with a " + algorithm + " key.");
    SshPacket request = userAuthRequest("publickey");
    // true: this request carries a signature and is not just a query.
    request.writeBoolean(true);
    request.writeString(algorithm);
    request.writeBlob(blob);
    // The signed data is the session id as a string, followed by the request as far as it is built
    // (RFC 4252 7).
    SshPacket signed = new SshPacket();
    signed.writeBlob(getSessionId());
    signed.writeRaw(request.toByteArrayFrom(5));
    writeSignature(request, signed.toByteArray(), algorithm);
    // 51 is SSH_MSG_USERAUTH_FAILURE, 52 SSH_MSG_USERAUTH_SUCCESS; failure gives false, not an
    // error.
    return getMessageType(requestResponseAny(request, new byte[] {51, 52})) == 52;
  }

  private boolean authenticateWithPassword() {
    log("Authenticating \"" + user + "\" with a password.");
    SshPacket request = userAuthRequest("password");
    // false: this is not a password change.
    request.writeBoolean(false);
    request.writeEncodedString(password, "UTF-8");
    return getMessageType(requestResponseAny(request, new byte[] {51, 52})) == 52;
  }

  private SshPacket userAuthRequest(String method) {
    // 50 is SSH_MSG_USERAUTH_REQUEST.
    SshPacket request = createPacket((byte) 50);
    request.writeEncodedString(user, "UTF-8");
    request.writeString("ssh-connection");
    request.writeString(method);
    return request;
  }

  /** CloseStreamAfterTransfer; other names go to the engine. */
  @Override
  protected String handleConfig(ConfigProperty request) {
    if (request.hasName("CloseStreamAfterTransfer")) {
      // A get answers "true" or "false"; a set answers "".
      if (request.isGet()) return "" + closeStreamAfterTransfer;
      closeStreamAfterTransfer = request.getBoolean();
      return "";
    }
    return super.handleConfig(request);
  }

  // ---- engine callbacks ----

  /** An error met while the server's packets were handled: reported, and the connection ends. */
  @Override
  public void handleError(Exception e) {
    ComponentException error = e instanceof ComponentException ? (ComponentException) e : new ComponentException(e);
    // Kept so logon throws this error and not the disconnect its wait ends with.
    failure = error;
    fireError(error.getCode(), error.getMessage());
    // closed at once: a wait for a reply would hold up the graceful close on this thread
    close();
  }

  @Override
  public void reportError(int code, String message) {
    fireError(code, message);
  }

  @Override
  public void onDisconnected(int code, String description) {
    super.onDisconnected(code, description);
    fireDisconnected(code, description);
  }

  /** Channel opens from the server (forwardings, agent) are refused. */
  @Override
  protected void onChannelOpenRequest(String channelId, String type, byte[] extra, boolean[] accepted) {
  }

  @Override
  protected void onChannelOpened(ChannelBase channel) {
  }

  /** Requests from the server on a channel (exit-status and the like) need nothing here. */
  @Override
  protected void onChannelRequest(ChannelBase channel, String request, SshPacket packet, boolean[] accepted) {
  }

  @Override
  protected void onChannelRequestAccepted(ChannelBase channel, String request, SshPacket packet) {
  }

  @Override
  protected void onChannelClosed(ChannelBase channel) {
  }

  /** The transport's status lines go to the log only. */
  @Override
  protected void writeTrace(String message) {
  }
}
