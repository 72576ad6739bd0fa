package CyvoVel;

/** One entry of a remote directory listing. */
public class DirectoryEntry {

  /**
   * All fields are final and set once by the constructor.
   */
  private final String longName;
  private final String fileName;
  private final boolean directory;
  private final boolean symlink;
  private final long fileSize;
  /**
   * Kept as formatted text and never parsed to a time.
   */
  private final String fileTime;

  /**
   * @param longName the listing line (ls -l style in SFTP version 3, else the name)
   * @param fileTime the modification time, formatted
   */
  public DirectoryEntry(String longName, String fileName, boolean directory, boolean symlink, long fileSize,
      String fileTime) {
    this.longName = longName;
    this.fileName = fileName;
    this.directory = directory;
    this.symlink = symlink;
    this.fileSize = fileSize;
    this.fileTime = fileTime;
  }

  public String getLongName() {
    return longName;
  }

  public String getFileName() {
    return fileName;
  }

  public boolean isDirectory() {
    return directory;
  }

  public boolean isSymlink() {
    return symlink;
  }

  public long getFileSize() {
    return fileSize;
  }

  public String getFileTime() {
    return fileTime;
  }
}
