package CyvoVel;

import java.util.Vector;

/**
 * An SFTP session of its own on a "session" channel of an SSH connection: it opens the channel,
 * starts the sftp subsystem (or runs the SftpServerExec command), and carries out file and
 * directory operations one request at a time, relative names under its remote path. Events go to
 * its SftpListener with the channel's id. An operation called with reportOnly fires its error as an
 * event instead of throwing it.
 */
class SessionChannel extends ChannelBase {

  private static final String TIME_FORMAT = "MM/dd/yyyy HH:mm:ss";

  private final BaseSession session;
  private SftpListener listener = null;
  private boolean overwrite = false;
  private boolean allowBackslash = false;
  private int transferMode = 0;
  private int maxFileData = 32768;
  private byte[] localEol = ProtocolConstants.SYSTEM_EOL;
  private int protocolVersion = 3;
  private int responseTimeout = 2000;
  private String serverExec = "";
  private String remotePath = "";
  private String remoteFile = "";
  private long freeSpace = 0L;
  private long totalSpace = 0L;
  /** The negotiated SFTP version; 0 until the session is started. */
  private int version = 0;
  private int requestId = 0;
  private byte[] directoryHandle = TcpConnection.DEFAULT_BYTES;
  /** Channel data not yet making up a whole SFTP packet. */
  private final ByteBuffer received = new ByteBuffer();
  private final Vector<SshPacket> responses = new Vector<SshPacket>();

  SessionChannel(BaseSession session, String type, String id) {
    super(session, type, id);
    this.session = session;
    // Channel data goes to handlePacket, which splits it into SFTP packets.
    handlesPackets = true;
  }

  void setListener(SftpListener listener) {
    this.listener = listener;
  }

  /** Whether createFile replaces an existing file. */
  void setOverwrite(boolean overwrite) {
    this.overwrite = overwrite;
  }

  /** 1 opens created files as text. */
  void setTransferMode(int mode) {
    transferMode = mode;
  }

  void setAllowBackslash(boolean allow) {
    allowBackslash = allow;
  }

  /** The most file data one packet carries. */
  void setMaxFileData(int size) {
    maxFileData = size;
  }

  void setLocalEol(byte[] eol) {
    localEol = eol;
  }

  /** The SFTP version asked for when the session starts. */
  void setProtocolVersion(int version) {
    protocolVersion = version;
  }

  /** How long an operation waits for the server's response, in milliseconds. */
  void setResponseTimeout(int millis) {
    responseTimeout = millis;
  }

  /** A command that runs the SFTP server instead of the sftp subsystem; empty for the subsystem. */
  void setServerExec(String command) {
    serverExec = command;
  }

  String getRemotePath() {
    return remotePath;
  }

  void setRemoteFile(String name) {
    remoteFile = name;
  }

  String getRemoteFile() {
    return remoteFile;
  }

  void setPaths(String remotePath, String remoteFile) {
    this.remotePath = remotePath;
    this.remoteFile = remoteFile;
  }

  long getFreeSpace() {
    return freeSpace;
  }

  long getTotalSpace() {
    return totalSpace;
  }

  /** Starts the session when it has not started, and makes the path (under the current one) current. */
  void changeRemotePath(String path) {
    start();
    SshPacket packet = PacketFactory.newRequest((byte) 16);
    // An empty path canonicalizes the current directory ".". Any other path is first made
    // absolute.
    packet.writeEncodedString(path.length() == 0 ? "." : absolute(path), "UTF-8");
    SshPacket name = request(packet, 104, 0, "Canonicalize path");
    // The reply holds a count, then the first name, the canonical path.
    name.readInt();
    remotePath = name.readEncodedString("UTF-8");
    // The trailing separator lets absolute() append a relative name directly.
    if (!remotePath.endsWith(PathConstants.SEPARATOR)) remotePath += PathConstants.SEPARATOR;
  }

  void createFile(boolean reportOnly) {
    // The handle is closed at once, so the file is created and left as it is.
    run(reportOnly, () -> closeHandle(request(PacketFactory.openRequest(remotePath, remoteFile, 14, 0L, version,
        transferMode, overwrite, allowBackslash, PathConstants.SEPARATOR, "UTF-8"), 102, 0, "Create file").readBlob()));
  }

  void deleteFile(boolean reportOnly) {
    run(reportOnly, () -> request(pathRequest(13, remoteFile), 101, 0, "File delete"));
  }

  void makeDirectory(String path, boolean reportOnly) {
    run(reportOnly, () -> {
      SshPacket packet = pathRequest(14, path);
      packet.writeInt(0);
      // From version 4 the attributes carry a file type byte after their flags.
      if (version >= 4) packet.writeByte((byte) 2);
      request(packet, 101, 0, "Make directory");
    });
  }

  void removeDirectory(String path, boolean reportOnly) {
    run(reportOnly, () -> request(pathRequest(15, path), 101, 0, "Remove directory"));
  }

  /** Renames the remote file to the path. */
  void renameFile(String path, boolean reportOnly) {
    run(reportOnly, () -> {
      SshPacket packet = pathRequest(18, remoteFile);
      packet.writeEncodedString(absolute(path), "UTF-8");
      request(packet, 101, 0, "File rename");
    });
  }

  /** Sets the attributes of the remote file. */
  void setFileAttributes(FileAttributes attributes, boolean reportOnly) {
    run(reportOnly, () -> {
      SshPacket packet = pathRequest(9, remoteFile);
      attributes.write(packet, version);
      request(packet, 101, 0, "Set file properties");
    });
  }

  /** The attributes of the remote file; null when an error was only reported. */
  FileAttributes getFileAttributes(boolean reportOnly) {
    FileAttributes[] attributes = {null};
    run(reportOnly, () -> {
      SshPacket packet = pathRequest(17, remoteFile);
      // From version 4 a properties request carries the flags of the attributes wanted.
      if (version >= 4) packet.writeInt(65535);
      attributes[0] = new FileAttributes(request(packet, 105, 0, "Get file properties"), version);
    });
    return attributes[0];
  }

  /** Lists the remote path: an event for each entry, between a start and an end event. */
  void listDirectory(boolean reportOnly) {
    run(reportOnly, () -> {
      openDirectory(remotePath);
      try {
        if (listener != null) listener.onChannelStartTransfer(getChannelId(), 1, "", remotePath, "", null);
        while (true) {
          SshPacket packet = PacketFactory.newRequest((byte) 12);
          packet.writeBlob(directoryHandle);
          SshPacket names = request(packet, 104, 1, "Read remote directory");
          // An end-of-list status (okStatus 1) ends the loop; any other failing status has already
          // thrown.
          if (AbstractSshConnection.getMessageType(names) != 104) break;
          for (int count = names.readInt(); count > 0; count--) {
            String name = names.readEncodedString("UTF-8");
            // Up to version 3 each entry has a long name; later versions give only the name, used
            // for both.
            String longName = version <= 3 ? names.readEncodedString("UTF-8") : name;
            FileAttributes entry = new FileAttributes(names, version);
            if (listener != null) {
              listener.onChannelDirList(getChannelId(), new DirectoryEntry(longName, name, entry.isDirectory,
                  entry.isSymlink, entry.size, PacketFactory.formatTime(entry.modifiedTime, "", TIME_FORMAT, false)));
            }
          }
        }
      } finally {
        // The handle is closed even when reading fails; the end event is fired only after a whole
        // listing.
        closeDirectory();
      }
      if (listener != null) listener.onChannelEndTransfer(getChannelId(), 1, "", remotePath, "");
    });
  }

  /** Free and total space of the remote path's file system (statvfs@openssh.com), in bytes. */
  void readSpaceInfo(boolean reportOnly) {
    run(reportOnly, () -> {
      SshPacket packet = PacketFactory.newRequest((byte) 200);
      packet.writeString("statvfs@openssh.com");
      packet.writeEncodedString(remotePath, "UTF-8");
      SshPacket reply = request(packet, 201, 0, "Statvfs");
      reply.readNumber(8); // f_bsize
      // Sizes are counted in fragments: 1000 blocks of 4096 bytes give 4096000 bytes.
      long fragmentSize = reply.readNumber(8);
      long blocks = reply.readNumber(8);
      long free = reply.readNumber(8);
      totalSpace = blocks * fragmentSize;
      freeSpace = free * fragmentSize;
    });
  }

  void openDirectory(String path) {
    start();
    directoryHandle = request(pathRequest(11, path), 102, 0, "Open remote directory").readBlob();
  }

  void closeDirectory() {
    // An empty handle means no directory is open.
    if (directoryHandle.length > 0) closeHandle(directoryHandle);
    directoryHandle = TcpConnection.DEFAULT_BYTES;
  }

  void closeHandle(byte[] handle) {
    SshPacket packet = PacketFactory.newRequest((byte) 4);
    packet.writeBlob(handle);
    request(packet, 101, 0, "Close file handle");
  }

  /** After an action: responses no request waits for any more are dropped. */
  void endAction() {
    // A response left queued would be taken by the next request and fail its id check.
    responses.clear();
  }

  /** Splits the channel data into SFTP packets, each queued from its type byte on. */
  @Override
  void handlePacket(SshPacket packet) {
    received.append(packet.readBlob());
    byte[] data = received.toByteArray();
    int at = 0;
    // Each SFTP packet is a 4-byte length and that many bytes. A packet not yet complete stays in
    // received for the next channel data: 10 bytes whose length field says 9 wait until 13 are
    // there.
    while (data.length - at >= 4 && data.length - at - 4 >= StringUtil.readInt(data, at)) {
      SshPacket response = new SshPacket(data, at + 4, StringUtil.readInt(data, at));
      // Past the type byte, the next read is the request id.
      response.readByte();
      responses.add(response);
      at += 4 + StringUtil.readInt(data, at);
    }
    received.setData(StringUtil.subArray(data, at, data.length - at));
  }

  /** Opens the channel and starts SFTP on it, once. */
  private void start() {
    // A version above 0 means the channel is open and SFTP negotiated, so later calls do not
    // reopen it.
    if (version > 0) return;
    session.sendChannelOpen(this, null);
    if (serverExec.length() > 0) {
      session.sendChannelRequest(this, "exec", serverExec);
    } else {
      session.sendChannelRequest(this, "subsystem", "sftp");
    }
    SshPacket init = PacketFactory.newRequest((byte) 1);
    init.writeInt(protocolVersion);
    // The session speaks the lower of the version asked for and the server's.
    version = Math.min(protocolVersion, request(init, 2, 0, "FXP initialization").readInt());
  }

  private void run(boolean reportOnly, Runnable action) {
    try {
      start();
      action.run();
    } catch (ComponentException e) {
      // Only ComponentException is reported; any other exception always propagates.
      if (!reportOnly) throw e;
      if (listener != null) listener.onChannelError(getChannelId(), e.getCode(), e.getMessage(), "", remoteFile);
    }
  }

  private String absolute(String path) {
    // An absolute path is kept as it is; a relative one is joined under remotePath.
    return path.startsWith(PathConstants.SEPARATOR) ? path : PacketFactory.joinPath(allowBackslash, remotePath, path);
  }

  private SshPacket pathRequest(int type, String path) {
    SshPacket packet = PacketFactory.newRequest((byte) type);
    packet.writeEncodedString(absolute(path), "UTF-8");
    return packet;
  }

  /**
   * Sends the request and waits for its response: of the type, or a status that is OK or
   * okStatus (such as end of file); another status throws 1103.
   */
  private SshPacket request(SshPacket packet, int type, int okStatus, String operation) {
    int id = 0;
    // The length field counts the bytes after itself.
    packet.setInt(0, packet.getLength() - 4);
    // Initialization (type 1) carries no request id. Every other request gets the next id, from 1,
    // after the length and type bytes.
    if (packet.getByte(4) != 1) packet.setInt(5, id = ++requestId);
    send(packet.getBuffer(), 0, packet.getLength());
    // The timeout runs from sending; doEvents lets the session read data, which handlePacket
    // queues.
    long deadline = System.currentTimeMillis() + responseTimeout;
    synchronized (session.syncLock) {
      while (responses.isEmpty()) {
        if (!session.isConnected()) throw new ComponentException(1001, operation + " failed: server disconnected.");
        if (System.currentTimeMillis() > deadline) throw new ComponentException(201, operation + " failed: timeout.");
        session.doEvents();
      }
    }
    // One request is outstanding at a time, so the oldest queued response answers it.
    SshPacket response = responses.remove(0);
    int responseType = AbstractSshConnection.getMessageType(response) & 0xff;
    // Only the version reply (type 2) lacks a request id.
    if (responseType != 2 && response.readInt() != id) {
      throw new ComponentException(1105, operation + " failed: the response is for another request.");
    }
    if (responseType == 101) {
      int status = response.readInt();
      if (status != 0 && status != okStatus) {
        // From version 3 on the status carries the server's message; earlier ones use the code's
        // own text.
        String message = version > 2 ? response.readEncodedString("UTF-8") : PacketFactory.statusText(status);
        throw new ComponentException(1103, operation + " failed [" + status + "]: " + message);
      }
    } else if (responseType != type) {
      throw new ComponentException(1105, operation + " failed: unexpected response type " + responseType + ".");
    }
    return response;
  }
}
