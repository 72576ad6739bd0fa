package CyvoVel;

/**
 * The events of an SftpClient, for the application that passes itself as the client's event
 * listener. direction is 0 for an upload and 1 for a download.
 */
public interface SftpEventSink {

  /** The SSH session is set up and authenticated. */
  void onConnected(int code, String description);

  /**
   * The session ended; code and description tell why.
   */
  void onDisconnected(int code, String description);

  /**
   * The server's host key, as its SHA-256 fingerprint ("SHA256:" and unpadded base64, as ssh-keygen
   * -l shows it). Throwing a ComponentException refuses the key, and the connection is not made.
   */
  void onServerHostKey(String host, int port, String fingerprint);

  /** An entry of a directory listing. */
  void onDirList(String longName, String fileName, boolean isDirectory, long fileSize, String fileTime,
      boolean isSymlink);

  void onStartTransfer(int direction, String localFile, String remoteFile);

  /** A piece of a file was sent or received; setting abort[0] stops the transfer. */
  void onTransfer(int direction, String localFile, String remoteFile, long bytesTransferred, int percentDone,
      byte[] data, boolean[] abort);

  void onEndTransfer(int direction, String localFile, String remoteFile);

  /** An error; the file names are set for an error of one of several queued transfers. */
  void onError(int code, String message, String localFile, String remoteFile);
}
