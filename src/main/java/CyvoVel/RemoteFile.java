package CyvoVel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One file of a transfer: the remote file, its handle and the position reached in it, and the
 * local file or stream the data comes from or goes to.
 */
public class RemoteFile {

  /** Where a transfer that keeps several requests outstanding is with this file. */
  final TransferState transfer = new TransferState();

  /** The transfer stops after this many bytes (TransferredDataLimit); 0 for no limit. */
  long transferLimit = 0L;

  private String remoteName;
  private String localName = "";
  private byte[] handle;
  private long offset = 0L;
  private long fileSize = 0L;
  private long accessTime = 0L;
  private long creationTime = 0L;
  private long modifiedTime = 0L;
  private long bytesSent = 0L;
  private long bytesReceived = 0L;
  private OutputStream output = null;
  private InputStream input = null;
  private boolean closeStream = true;
  private boolean closed = false;
  private RateLimiter dataDeadline = null;

  /** @param handle the handle of the open remote file, or null before it is opened */
  public RemoteFile(String remoteName, byte[] handle) {
    this.remoteName = remoteName;
    this.handle = handle;
  }

  public byte[] getHandle() {
    return handle;
  }

  public void setHandle(byte[] handle) {
    this.handle = handle;
  }

  public String getRemoteName() {
    return remoteName;
  }

  public void setRemoteName(String remoteName) {
    this.remoteName = remoteName;
  }

  public String getLocalName() {
    return localName;
  }

  public void setLocalName(String localName) {
    this.localName = localName;
  }

  /** The position in the remote file of the next read or write. */
  public long getOffset() {
    return offset;
  }

  public void setOffset(long offset) {
    this.offset = offset;
  }

  public long getFileSize() {
    return fileSize;
  }

  public void setFileSize(long fileSize) {
    this.fileSize = fileSize;
  }

  public long getAccessTime() {
    return accessTime;
  }

  public void setAccessTime(long millis) {
    accessTime = millis;
  }

  public long getCreationTime() {
    return creationTime;
  }

  public void setCreationTime(long millis) {
    creationTime = millis;
  }

  public long getModifiedTime() {
    return modifiedTime;
  }

  public void setModifiedTime(long millis) {
    modifiedTime = millis;
  }

  /** The bytes of the file uploaded so far, counting those before the start position. */
  public long getBytesSent() {
    return bytesSent;
  }

  public void addBytesSent(long count) {
    bytesSent += count;
  }

  /** The bytes downloaded in this transfer. */
  public long getBytesReceived() {
    return bytesReceived;
  }

  public void addBytesReceived(long count) {
    bytesReceived += count;
  }

  /** How long an upload in real time waits for more data; null before it waited. */
  public RateLimiter getDataDeadline() {
    return dataDeadline;
  }

  public void setDataDeadline(RateLimiter deadline) {
    dataDeadline = deadline;
  }

  public OutputStream getOutputStream() {
    return output;
  }

  public InputStream getInputStream() {
    return input;
  }

  /**
   * Opens the local file a download writes to. From a start position above 0 the file is kept up
   * to that position and written on from there; otherwise an existing file is replaced only when
   * overwrite is set.
   */
  public void openLocalFile(String localName, boolean overwrite) {
    this.localName = localName;
    closeStream = true;
    File file = new File(localName);
    try {
      if (offset > 0L) {
        RandomAccessFile out = new RandomAccessFile(file, "rw");
        out.setLength(offset);
        out.seek(offset);
        output = Channels.newOutputStream(out.getChannel());
      } else {
        if (file.exists() && !overwrite) {
          throw new ComponentException(304, "Cannot write LocalFile: the file exists and Overwrite is not set.");
        }
        output = new FileOutputStream(file);
      }
    } catch (IOException e) {
      throw new ComponentException(304, "Cannot write LocalFile: " + ComponentException.describe(e));
    }
  }

  /** A download writes to the stream; closeWhenDone closes it at the end, else it is flushed. */
  public void setOutputStream(OutputStream stream, boolean closeWhenDone) {
    output = stream;
    closeStream = closeWhenDone;
  }

  /** An upload reads the stream; localName names it in events. */
  public void setInputStream(String localName, InputStream stream, boolean closeWhenDone) {
    this.localName = localName;
    input = stream;
    closeStream = closeWhenDone;
  }

  public boolean isClosed() {
    return closed;
  }

  /** Ends the local side of the transfer: closes (or flushes) the stream. */
  public void close() {
    closed = true;
    try {
      if (output != null) {
        if (closeStream) {
          output.close();
        } else {
          output.flush();
        }
      }
      if (input != null && closeStream) input.close();
    } catch (IOException e) {
      throw new ComponentException(304, "Cannot close LocalFile: " + ComponentException.describe(e));
    }
  }

  /**
   * Opens a local file to upload from the start position on.
   * @param length receives the length of the whole file
   */
  public static InputStream openForUpload(String path, long[] length, long start) {
    try {
      InputStream in = new FileInputStream(path);
      length[0] = new File(path).length();
      if (start > 0L) {
        try {
          in.skipNBytes(start);
        } catch (IOException e) {
          in.close();
          throw e;
        }
      }
      return in;
    } catch (IOException e) {
      throw new ComponentException(305, "Cannot read LocalFile: " + ComponentException.describe(e));
    }
  }

  /**
   * The requests of one file in a transfer that keeps several outstanding: its state (what was
   * sent last and what comes next), the ids of the requests still waiting for their response,
   * and the attributes the server gave.
   */
  static final class TransferState {

    FileAttributes attributes = null;
    private int state = 0;
    private int maxOutstanding = 1;
    private final Vector<Integer> pending = new Vector<Integer>();
    /** The write requests still waiting, by id, and those the server refused, to be sent again. */
    final Hashtable<Integer, SshPacket> writes = new Hashtable<Integer, SshPacket>();
    final Vector<SshPacket> refusedWrites = new Vector<SshPacket>();

    int getState() {
      return state;
    }

    void setState(int state) {
      this.state = state;
    }

    int getPendingCount() {
      return pending.size();
    }

    /** The id of the oldest request still waiting for its response. */
    int getOldestRequestId() {
      return pending.isEmpty() ? Integer.MAX_VALUE : pending.get(0);
    }

    void addRequest(int requestId) {
      pending.add(requestId);
    }

    void removeRequest(int requestId) {
      pending.remove(Integer.valueOf(requestId));
      writes.remove(requestId);
    }

    void setMaxOutstanding(int count) {
      maxOutstanding = count;
    }

    /** True while as many requests wait as may: no further one is sent. */
    boolean isBusy() {
      return pending.size() >= maxOutstanding;
    }
  }
}
