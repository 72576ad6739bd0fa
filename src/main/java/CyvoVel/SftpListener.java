package CyvoVel;

/**
 * The events of an SFTP session on a SessionChannel, each with the channel's id first. direction is
 * 0 for an upload and 1 for a download.
 */
public interface SftpListener {

  /**
   * An operation run with reportOnly passes its error here, with an empty localFile and the remote
   * file.
   */
  void onChannelError(String channelId, int code, String message, String localFile, String remoteFile);

  void onChannelTransfer(String channelId, int direction, String localFile, String remoteFile, String length,
      long bytesTransferred, int percentDone, byte[] data, boolean[] abort);

  /** A transfer or a listing starts; files names the files of a listing to come, or is null. */
  void onChannelStartTransfer(String channelId, int direction, String localFile, String remoteFile, String status,
      String[] files);

  /**
   * A SessionChannel listing fires this only after every entry was read.
   */
  void onChannelEndTransfer(String channelId, int direction, String localFile, String remoteFile, String status);

  /**
   * The entry's time is formatted as MM/dd/yyyy HH:mm:ss.
   */
  void onChannelDirList(String channelId, DirectoryEntry entry);

  // Events that an SftpClient leaves unhandled; the SessionChannel here raises none of them.

  String P();

  void a(String channelId, int code, String v1, String v2, String v3, String v4);

  void b(String channelId, int code, String v1, String v2, String v3, String v4);

  void c(String channelId, int code, String v1, String v2, String v3, String v4);

  void d(String channelId, int code, String v1, String v2, String v3, String v4);

  void c(String channelId, int code, String v1, String v2, String v3);

  void d(String channelId, int code, String v1, String v2, String v3);

  void e(String channelId, int code, String v1, String v2, String v3);

  void f(String channelId, int code, String v1, String v2, String v3);

  void b(String channelId, int code, String v1, String v2);

  void c(String channelId, int code, String v1, String v2);
}
