/*
 * Runs an SFTP client over an SSH session channel. Each public operation stores its inputs in
 * fields and calls executeAction with an action code. executeAction marks the client busy, runs
 * one request/response exchange or a transfer loop, and restores the idle state in its finally
 * block. Outgoing requests go through sendSftpPacket, which stamps the length and a fresh request
 * id; onChannelData rebuilds incoming bytes into packets queued in responsePackets, and
 * receiveResponse checks them. Transfers run as pipelined state machines or one request at a time,
 * for a single file or for pairs from transferQueue. When useChannel is set, most operations go to
 * a SessionChannel whose callbacks are relayed to the SftpEventSink.
 */
package CyvoVel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * SFTP client that runs the SFTP subsystem over an SSH session channel.
 * It lists, downloads, uploads, renames and removes remote files and directories,
 * either one file at a time or from a queue of transfers.
 */
public class SftpClient extends BaseSession implements SftpListener {

	/**
	 * The protocol version negotiated between the client and the server.
	 * Set after the connection is established.
	 */
	public int negotiatedVersion = 0;

	/**
	 * Version offered in SSH_FXP_INIT during logon. The negotiated version is the smaller of this
	 * and the server's reply, so raising it only matters if the server supports more. It is set
	 * through the ProtocolVersion config property and copied into the session channel when that
	 * channel is opened.
	 */
	private int protocolVersion = 3;

	/**
	 * The way a file is transferred: 0 for binary, 1 for ASCII (EOL translation).
	 */
	private int transferMode = 0;

	/**
	 * Set while sendSftpPacket puts one packet on the channel. Other senders spin in doEvents
	 * until it clears, so the bytes of two packets never interleave.
	 */
	private boolean writeBusy = false;
	/**
	 * Raised by sendRequest and receiveResponse while a reply is awaited. It is cleared, with a
	 * notify on syncLock, once the reply arrives or the wait fails.
	 */
	private boolean awaitingResponse = false;
	/**
	 * Set by cancelOperation and reset when a new action starts. The transfer loops turn it into a
	 * close of each open file, and checkInterruptPoint turns it into error 301.
	 */
	private boolean interrupted = false;
	/**
	 * Status code of the last SSH_FXP_STATUS reply read by receiveResponse. Callers that pass an
	 * accepted failure code (readLink, canonicalizePath, fileExists, readdir loops) read it after
	 * the call to tell that failure from success.
	 */
	private int lastStatusCode = 0;
	/**
	 * Request id read from the most recent response; receiveResponse compares it against the id it
	 * expects.
	 */
	private int lastResponseId = 0;
	/**
	 * Code of the running action, zero when idle. executeAction refuses to start another action
	 * while it is non-zero, and openRemoteFile and the transfer loops read it to tell download
	 * (3), upload (4) and append (5) apart.
	 */
	private int currentAction = 0;
	/**
	 * Channel opened by the logon action; in direct mode every SFTP packet is sent on it.
	 */
	private ChannelBase sessionChannel = null;

	/**
	 * When true, logon and changeRemotePath send SSH_FXP_REALPATH, so remotePath holds the
	 * server's canonical form.
	 */
	private boolean realPathEnabled = true;

	/**
	 * Current remote directory that relative names are joined to. After canonicalization it ends
	 * with the separator.
	 */
	private String remotePath = "";

	/**
	 * Remote file used by transfers, renames and attribute calls. A directory listing also treats
	 * it as a glob mask, or as a delimited list of masks, that entry names must match.
	 */
	private String remoteFile = "";

	/**
	 * Path argument of the pending operation. executeAction clears it when any action other than
	 * logon finishes.
	 */
	private String targetPath = "";

	/**
	 * The file on the local system that is uploaded or downloaded.
	 */
	private String localFile = "";

	/**
	 * Passed to GlobMatcher when listing entries are matched against remoteFile and
	 * excludeFileMask.
	 */
	private boolean ignoreMaskCase = true;

	/**
	 * Caller-supplied sink for a single-file download. When it is null the download writes to
	 * localFile; whether it is closed afterwards follows closeStreamAfterTransfer.
	 */
	private OutputStream outputStream = null;
	/**
	 * Caller-supplied source for a single-file upload, used instead of localFile. startByte bytes
	 * are skipped from it before anything is sent.
	 */
	private InputStream inputStream = null;

	/**
	 * The starting byte position for a file upload or download.
	 */
	private long startByte = 0L;

	/**
	 * The number of bytes to transfer during a file download or upload.
	 */
	private long transferLimit = 0L;

	/**
	 * Bytes requested per read and sent per write, kept between 4096 and 131072 by setMaxFileData.
	 */
	private int maxFileData = 0;

	// incoming packet parsing
	private byte[] headerBuffer = null;
	/**
	 * Bytes of the current 4-byte length prefix received so far; it lets the prefix be collected
	 * across chunk boundaries.
	 */
	private int headerPos = 0;
	/**
	 * Body length announced by the current packet's prefix, not counting the prefix itself.
	 */
	private int payloadLength = 0;
	private byte[] payloadBuffer = null;
	/**
	 * Bytes of the current packet body copied into payloadBuffer so far.
	 */
	private int payloadPos = 0;
	/**
	 * Complete incoming packets in arrival order, each already positioned past its type byte.
	 * receiveResponse takes them from the head.
	 */
	private Vector responsePackets = new Vector();
	private int parseState = 0;  /* 0=length, 1=payload */

	/**
	 * Id of the last request sent. sendSftpPacket increments it before stamping, so right after a
	 * send it equals the id the reply must carry.
	 */
	private int requestId = 0;
	/**
	 * Handle of the open remote directory, or DEFAULT_BYTES when none is open. closeHandle sends
	 * no close for DEFAULT_BYTES.
	 */
	private byte[] remoteDirHandle = DEFAULT_BYTES;
	/**
	 * Cached attributes of the remote file, and also the attributes sent by updateFileAttributes.
	 * They are cleared when the remote file or GetSymLinkAttrs changes, and getFileAttributes
	 * fetches them again.
	 */
	private FileAttributes fileAttributes = null;
	/**
	 * Pattern passed to PacketFactory.formatTime; a default MM/dd/yyyy pattern is passed alongside
	 * it.
	 */
	private String fileTimeFormat = "";

	/**
	 * Entries kept by the last listing after mask and ignore filtering. The list is cleared at the
	 * start of each listing and on each change of remote path.
	 */
	private Vector directoryEntries = new Vector();
	/**
	 * Passed into open requests and local file creation, and mirrored into the session channel
	 * when one exists.
	 */
	private boolean overwriteFlag = false;

	/**
	 * Passed to the PacketFactory path helpers so a backslash may appear in a file name.
	 */
	private boolean allowBackslashInName = false;

	/**
	 * Whether transfers use several outstanding (asynchronous) packets.
	 */
	private boolean asyncTransfer = true;

	/**
	 * When true, downloads copy the remote modified time onto the local file, and uploads send the
	 * local modified time to the server after closing.
	 */
	private boolean preserveFileTime = false;
	/**
	 * Cap on outstanding requests per file in the pipelined transfers. An upload lowers its own
	 * cap when the server refuses a write.
	 */
	private int maxOutstandingPackets = 8;
	private SftpEventSink listener = null;
	/**
	 * Line ending the server uses in ASCII translation. Logon replaces it with the value of a
	 * newline extension when the server announces one.
	 */
	private byte[] serverEol = ProtocolConstants.LF;
	/**
	 * Line ending written locally in ASCII mode; translation runs only when it differs from
	 * serverEol.
	 */
	private byte[] localEol = ProtocolConstants.SYSTEM_EOL;

	/**
	 * When true, an upload whose source yields no data keeps waiting for more until
	 * realTimeAgeLimit seconds pass without new data, instead of closing at once.
	 */
	private boolean realTimeUpload = false;
	/**
	 * When false, checkInterruptPoint neither waits nor throws.
	 */
	private boolean checkInterrupt = true;
	/**
	 * Seconds of idle input a real-time upload tolerates. Each acknowledged write pushes the
	 * deadline forward again.
	 */
	private int realTimeAgeLimit = 1;

	// pairs of remote name and local name waiting to be transferred
	private Vector transferQueue = new Vector();
	/**
	 * Largest number of queued files transferred at the same time.
	 */
	private int simultaneousLimit = 5;

	/**
	 * Written as an extra byte in SSH_FXP_REALPATH requests, but only when it is 2 or 3.
	 */
	private int realPathControl = 1;

	/**
	 * Response timeout handed to the session channel when it is opened.
	 */
	private int channelTimeoutMillis = 2000;

	/**
	 * Names dropped from listings, set from a comma-separated config value.
	 */
	private String[] ignoreEntries = new String[0];
	/**
	 * Delimiter that splits remoteFile and excludeFileMask into several masks. When it is empty,
	 * each of them is matched as a single mask.
	 */
	private String fileMaskDelimiter = "";
	/**
	 * Mask of the files to exclude from directory listings.
	 */
	private String excludeFileMask = "";

	/**
	 * Command line used to launch the sftp executable on the server.
	 */
	private String sftpServerExec = "";

	/**
	 * Free space in the directory indicated by RemotePath, set by GetSpaceInfo.
	 */
	private long freeSpace = 0L;

	/**
	 * Total space of the device on which RemotePath resides, set by GetSpaceInfo.
	 */
	private long totalSpace = 0L;

	/**
	 * Session channel used when useChannel is set. openSessionChannel creates it, and channel-mode
	 * logon resets it to null first.
	 */
	private SessionChannel shellChannel = null;

	/**
	 * When true, errors of an action are reported but not thrown.
	 */
	private boolean suppressErrors = false;

	/**
	 * When true, attribute lookups use SSH_FXP_LSTAT, so a symlink's own attributes are read
	 * rather than its target's.
	 */
	private boolean getSymLinkAttrs = false;

	/**
	 * When true, an action that needs a connection first runs logon if the connection is down.
	 * Otherwise such an action fails with error 32000.
	 */
	private boolean autoReconnect = true;
	/**
	 * When false, addTrailingSlash returns paths unchanged.
	 */
	private boolean normalizeRemotePath = true;

	/**
	 * Whether operations are delegated to a session channel.
	 */
	private boolean useChannel = false;

	/**
	 * Error of the running action. It is kept until executeAction's finally block rethrows it,
	 * unless suppressErrors is set.
	 */
	private ComponentException pendingError = null;

	/**
	 * Guards openSessionChannel so only one caller at a time builds the channel.
	 */
	private boolean channelOpening = false;

	/**
	 * When true, attributes come from SSH_FXP_STAT or LSTAT. When false, they come from a listing
	 * of the parent directory, and pipelined downloads skip the stat step.
	 */
	private boolean useFxpStat = true;
	/**
	 * Passed to PacketFactory.formatTime whenever file times are rendered.
	 */
	private boolean useServerFileTime = false;
	/**
	 * Attributes of the listing entry being processed. The Attr config properties read it during a
	 * directory-list callback; it is null otherwise.
	 */
	private FileAttributes currentEntry = null;

	/**
	 * Constructs an SFTP client.
	 * @param eventListener receives the events.
	 * @param userData reserved.
	 */
	public SftpClient(Object eventListener, Object userData) {
		// The listener is kept in typed form only if it implements SftpEventSink. resetState then
		// sets the defaults that depend on base-class setters, and channel data logging is turned
		// off.
		super(eventListener, userData);
		if (eventListener instanceof SftpEventSink) listener = (SftpEventSink) eventListener;
		resetState();
		setLogChannelData(false);
	}

	/**
	 * Restores the options, counters and parser fields to their defaults and closes any stream the
	 * caller supplied, ignoring close errors. It allocates the 4-byte length buffer and calls
	 * setMaxFileData, which allocates payloadBuffer, so it must run before any packet is parsed.
	 */
	private void resetState() {
		this.negotiatedVersion = 0;
		this.protocolVersion = 3;
		this.transferMode = 0;
		this.writeBusy = false;
		this.awaitingResponse = false;
		this.interrupted = false;
		this.lastStatusCode = 0;
		this.lastResponseId = 0;
		this.currentAction = 0;
		this.sessionChannel = null;
		this.realPathEnabled = true;
		this.remotePath = "";
		this.remoteFile = "";
		this.targetPath = "";
		this.localFile = "";
		this.ignoreMaskCase = true;
		this.startByte = 0L;
		this.transferLimit = 0L;
		this.maxFileData = 0;
		this.freeSpace = 0L;
		this.totalSpace = 0L;
		this.headerBuffer = null;
		this.headerPos = 0;
		this.payloadLength = 0;
		this.payloadBuffer = null;
		this.payloadPos = 0;
		this.responsePackets = new Vector();
		this.parseState = 0;
		this.requestId = 0;
		this.remoteDirHandle = DEFAULT_BYTES;
		this.fileAttributes = null;
		this.fileTimeFormat = "";
		this.directoryEntries = new Vector();
		this.overwriteFlag = false;
		this.allowBackslashInName = false;
		this.asyncTransfer = true;
		this.preserveFileTime = false;
		this.maxOutstandingPackets = 8;
		this.serverEol = ProtocolConstants.LF;
		this.localEol = ProtocolConstants.SYSTEM_EOL;
		this.realTimeUpload = false;
		this.checkInterrupt = true;
		this.realTimeAgeLimit = 1;
		this.transferQueue = new Vector();
		this.simultaneousLimit = 5;
		this.realPathControl = 1;
		this.ignoreEntries = new String[0];
		this.fileMaskDelimiter = "";
		if (this.outputStream != null) {
			try {
				this.outputStream.close();
			} catch (IOException ioe) {
			}
			this.outputStream = null;
		}
		if (this.inputStream != null) {
			try {
				this.inputStream.close();
			} catch (IOException ioe) {
			}
			this.inputStream = null;
		}
		headerBuffer = new byte[4];
		setClientMode(true);
		setLinger(true);
		setMaxFileData(32768);
		setEncoding("UTF8");
	}

	/**
	 * Assigns the object which receives the events.
	 */
	@Override
	public void setEventListener(Object eventListener) {
		// Only a listener implementing SftpEventSink replaces the typed reference; any other
		// object leaves the previous one in place, while the base class still receives it.
		if (eventListener instanceof SftpEventSink) this.listener = (SftpEventSink) eventListener;
		super.setEventListener(eventListener);
	}

	/**
	 * Performs the given action directly.
	 */
	public void doAction(int action) {
		// Goes through the same busy check, reconnect and error handling as the named operations;
		// code 0 interrupts instead.
		executeAction(action);
	}

	/**
	 * Sets the target path used by file and directory operations.
	 */
	public void setTargetPath(String path) {
		targetPath = path;
	}

	/**
	 * The entries of the last directory listing.
	 */
	public Vector getDirectoryEntries() {
		return directoryEntries;
	}

	public boolean isIdle() {
		return this.currentAction == 0;
	}

	/**
	 * Specifies whether file masks are matched ignoring case.
	 */
	public void setIgnoreMaskCase(boolean ignore) {
		this.ignoreMaskCase = ignore;
	}

	public boolean isIgnoreMaskCase() {
		return this.ignoreMaskCase;
	}

	public void setMaxFileData(int maxPacketData) {
		// The value is clamped: 1000 becomes 4096 and 200000 becomes 131072. payloadBuffer fits
		// one such data packet plus 256 bytes of framing but is never below 32768, so 4096 gives
		// 32768 and 131072 gives 131328.
		this.maxFileData = Math.max(4096, Math.min(maxPacketData, 131072));
		this.payloadBuffer = new byte[Math.max(maxFileData + 256, 32768)];
	}

	public int getMaxFileData() {
		return this.maxFileData;
	}

	/**
	 * The EOL bytes are exchanged with config callers as text through StringUtil's encode and
	 * decode helpers.
	 */
	private String getLocalEol() {
		return StringUtil.encodeBytes(localEol);
	}

	private void setLocalEol(String eol) {
		localEol = StringUtil.decodeBytes(eol);
	}

	private String getServerEol() {
		return StringUtil.encodeBytes(serverEol);
	}

	private void setServerEol(String eol) {
		serverEol = StringUtil.decodeBytes(eol);
	}

	/**
	 * Specifies the transfer mode: 0 for binary, 1 for ASCII.
	 */
	public void setTransferMode(int mode) {
		// Only 0 (binary) and 1 (ASCII) are accepted. Any other value raises error 202 and keeps
		// the previous mode.
		if (mode != 0 && mode != 1)
			throw new ComponentException(202, "TransferMode must be either tmBinary or tmASCII.");
		this.transferMode = mode;
	}

	public int getTransferMode() {
		return this.transferMode;
	}

	/**
	 * Specifies whether existing files are overwritten by transfers.
	 */
	public void setOverwrite(boolean set) {
		this.overwriteFlag = set;
		// The channel is updated as well, because it copied the old value when it was opened.
		if (shellChannel != null) shellChannel.setOverwrite(set);
	}

	public boolean isOverwrite() {
		return this.overwriteFlag;
	}

	/**
	 * The local file to upload or to download to.
	 */
	public void setLocalFile(String filename) {
		this.localFile = filename;
	}

	public String getLocalFile() {
		return this.localFile;
	}

	/**
	 * The remote file to download or to upload to.
	 */
	public void setRemoteFile(String filename) {
		// In channel mode the name is stored only in the channel, and getRemoteFile reads it back
		// from there. In either mode the cached attributes belong to the old file and are dropped.
		if (this.useChannel) {
			this.shellChannel.setRemoteFile(filename);
		} else {
			this.remoteFile = filename;
		}
		this.fileAttributes = null;
	}

	public String getRemoteFile() {
		if (this.useChannel) return this.shellChannel.getRemoteFile();
		return this.remoteFile;
	}

	public long getStartByte() {
		return startByte;
	}

	public void setStartByte(long startByte) {
		this.startByte = startByte;
	}

	public long getTransferLimit() {
		return transferLimit;
	}

	public void setTransferLimit(long transferLimit) {
		this.transferLimit = transferLimit;
	}

	/**
	 * Changes the remote directory.
	 */
	public void changeRemotePath(String path) {
		// Runs action 11 under syncLock, which resolves the path against remotePath and
		// canonicalizes it when connected and enabled. Action 11 skips the connection check, so a
		// path set before logon is stored raw and canonicalized by the logon action.
		if (useChannel) {
			this.shellChannel.changeRemotePath(path);
			return;
		}
		synchronized (this.syncLock) {
			this.setTargetPath(path);
			executeAction(11);
		}
	}

	public String getRemotePath() {
		if (useChannel) {
			return this.shellChannel.getRemotePath();
		}
		synchronized (this.syncLock) {
			return this.remotePath;
		}
	}

	/**
	 * Specifies whether remote paths are canonicalized by the server.
	 */
	public void setRealPathEnabled(boolean enabled) {
		this.realPathEnabled = enabled;
	}

	public boolean isRealPathEnabled() {
		return this.realPathEnabled;
	}

	/**
	 * Closes the connection and resets the client.
	 */
	@Override
	public void reinitialise() {
		// The base class is reset first, then resetState restores the client defaults and closes
		// any caller-supplied streams.
		super.reinitialise();
		resetState();
	}

	/**
	 * Appends the local file to the remote file.
	 */
	public void append() {
		// Action 5 shares the upload code. Both openRemoteFile and the pipelined upload move the
		// write offset to the current remote size, so data goes after the existing content.
		executeAction(5);
	}

	/**
	 * Creates the given remote file.
	 */
	public void createFile(String path) {
		// Action 14 opens the file through PacketFactory.openRequest and closes the handle again
		// straight away.
		if (useChannel) {
			shellChannel.setRemoteFile(path);
			shellChannel.createFile(false);
			return;
		}
		this.setTargetPath(path);
		executeAction(14);
	}

	/**
	 * Deletes the given remote file.
	 */
	public void deleteFile(String path) {
		// Action 6 joins a relative path to remotePath before sending SSH_FXP_REMOVE.
		if (useChannel) {
			shellChannel.setRemoteFile(path);
			shellChannel.deleteFile(false);
			return;
		}
		this.setTargetPath(path);
		executeAction(6);
	}

	public void download() {
		// Action 3 downloads remoteFile to localFile or to the output stream, or drains the
		// transfer queue when it holds pairs. asyncTransfer chooses the pipelined loop or the
		// one-request-at-a-time loop.
		executeAction(3);
	}

	@Override
	public void interrupt() throws ComponentException {
		// Action 0 is handled before the busy check, so an interrupt works while another action is
		// running.
		executeAction(0);
	}

	/**
	 * Lists the remote directory.
	 */
	public void listDirectory() {
		if (useChannel) {
			shellChannel.listDirectory(false);
			return;
		}
		executeAction(8);
	}

	@Override
	protected void logon() {
		// In channel mode the base logon runs and then a session channel is opened and given an
		// empty remote path. In direct mode, action 1 opens the SFTP subsystem itself.
		if (useChannel) {
			super.logon();
			beginOperation();
			shellChannel = null;
			openSessionChannel();
			shellChannel.changeRemotePath("");
			return;
		}
		executeAction(1);
	}

	@Override
	public void sshLogoff() {
		// Action 26 bypasses the connection check, so logoff also runs on a connection that has
		// already dropped.
		executeAction(26);
	}

	/**
	 * Action 9 creates every missing component of the path, not only the last one.
	 */
	public void makeDirectory(String path) {
		if (useChannel) {
			shellChannel.makeDirectory(path, false);
			return;
		}
		setTargetPath(path);
		executeAction(9);
	}

	/**
	 * Action 10 tests for an absolute path with the raw separator, where the file operations use
	 * its normalized form.
	 */
	public void removeDirectory(String path) {
		if (useChannel) {
			shellChannel.removeDirectory(path, false);
			return;
		}
		setTargetPath(path);
		executeAction(10);
	}

	/**
	 * Renames the remote file to the given path.
	 */
	public void renameFile(String path) {
		// Renames remoteFile, resolved against remotePath, to the given path. It fails with error
		// 1104 when version 1 was negotiated.
		if (useChannel) {
			shellChannel.renameFile(path, false);
			return;
		}
		setTargetPath(path);
		executeAction(7);
	}

	/**
	 * The stream the downloaded file is written into.
	 */
	public void setOutputStream(OutputStream outputStream) {
		this.outputStream = outputStream;
	}

	public void upload() {
		executeAction(4);
	}

	/**
	 * The stream the uploaded data is read from.
	 */
	public void setInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
	}

	/**
	 * Sends the current file attributes to the remote file.
	 */
	public void updateFileAttributes() {
		// Action 12 sends fileAttributes to the remote file. Because it breaks out of the switch,
		// it then re-reads the attributes into the cache.
		if (useChannel) {
			shellChannel.setFileAttributes(fileAttributes, false);
			return;
		}
		doAction(12);
	}

	/**
	 * Adds a file to the transfer queue.
	 */
	public void addTransfer(String localName, String remoteName) {
		// Each transfer is stored as two consecutive elements, remote name first, and every
		// consumer takes them in pairs. Note that this method's parameters list the local name
		// first.
		synchronized (this.syncLock) {
			transferQueue.add(remoteName);
			transferQueue.add(localName);
		}
	}

	/**
	 * Clears the transfer queue.
	 */
	public void clearTransfers() {
		synchronized (this.syncLock) {
			transferQueue.clear();
		}
	}

	@Override
	protected String handleConfig(ConfigProperty prop) {
		if (prop.hasName("FileTimeFormat")) {
			if (prop.isGet()) return this.fileTimeFormat;
			this.fileTimeFormat = prop.getValue();
		} else if (prop.hasName("TransferMode")) {
			if (prop.isGet()) return "" + getTransferMode();
			setTransferMode(prop.getInt());
		} else if (prop.hasName("DisableRealPath")) {
			// DisableRealPath is the inverse of realPathEnabled, so setting it to true turns
			// canonicalization off.
			if (prop.isGet()) return "" + !isRealPathEnabled();
			setRealPathEnabled(!prop.getBoolean());
		} else if (prop.hasName("MaxFileData")) {
			if (prop.isGet()) return "" + getMaxFileData();
			setMaxFileData(prop.getInt());
		} else if (prop.hasName("ProtocolVersion")) {
			if (prop.isGet()) return "" + this.protocolVersion;
			this.protocolVersion = prop.getInt();
		} else if (prop.hasName("IgnoreFileMaskCasing")) {
			if (prop.isGet()) return "" + isIgnoreMaskCase();
			setIgnoreMaskCase(prop.getBoolean());
		} else if (prop.hasName("StartByte")) {
			if (prop.isGet()) return "" + getStartByte();
			setStartByte(prop.getLong());
		} else if (prop.hasName("TransferredDataLimit")) {
			if (prop.isGet()) return "" + getTransferLimit();
			setTransferLimit(prop.getLong());
		} else if (prop.hasName("ResetRemotePath")) {
			if (prop.isGet()) return remotePath;
			setRemotePath(prop.getValue());
		} else if (prop.hasName("LocalEOL")) {
			if (prop.isGet()) return "" + getLocalEol();
			setLocalEol(prop.getValue());
		} else if (prop.hasName("ServerEOL")) {
			if (prop.isGet()) return "" + getServerEol();
			setServerEol(prop.getValue());
		} else if (prop.hasName("RealTimeUpload")) {
			if (prop.isGet()) return "" + realTimeUpload;
			realTimeUpload = prop.getBoolean();
		} else if (prop.hasName("CheckInterrupt")) {
			if (prop.isGet()) return "" + checkInterrupt;
			checkInterrupt = prop.getBoolean();
		} else if (prop.hasName("RealTimeUploadAgeLimit")) {
			if (prop.isGet()) return "" + realTimeAgeLimit;
			realTimeAgeLimit = prop.getInt();
		} else if (prop.hasName("IgnoreEntries")) {
			if (prop.isGet()) return StringUtil.joinWith(ignoreEntries, ",");
			ignoreEntries = StringUtil.split(prop.getValue(), ",", true, false);
		} else if (prop.hasName("SimultaneousTransferLimit")) {
			if (prop.isGet()) return "" + this.simultaneousLimit;
			simultaneousLimit = prop.getInt();
		} else if (prop.hasName("NegotiatedProtocolVersion") && prop.isGet()) {
			return "" + this.negotiatedVersion;
		} else if (prop.hasName("RealPathControlFlag")) {
			if (prop.isGet()) return "" + this.realPathControl;
			this.realPathControl = prop.getInt();
		} else if (prop.hasName("AllowBackslashInName")) {
			if (prop.isGet()) return "" + this.allowBackslashInName;
			this.allowBackslashInName = prop.getBoolean();
		} else if (prop.hasName("ReadLink") && !prop.isGet()) {
			return readLink(prop.getValue());
		} else if (prop.hasName("SendSFTPPacket") && !prop.isGet()) {
			return this.sendRawPacket(prop.getValue());
		} else if (prop.hasName("AsyncTransfer")) {
			if (prop.isGet()) return "" + this.asyncTransfer;
			this.asyncTransfer = prop.getBoolean();
		} else if (prop.hasName("PreserveFileTime")) {
			if (prop.isGet()) return "" + this.preserveFileTime;
			this.preserveFileTime = prop.getBoolean();
		} else if (prop.hasName("MaxOutstandingPackets")) {
			if (prop.isGet()) return "" + this.maxOutstandingPackets;
			this.maxOutstandingPackets = prop.getInt();
		} else if (prop.hasName("FileMaskDelimiter")) {
			if (prop.isGet()) return this.fileMaskDelimiter;
			this.fileMaskDelimiter = prop.getValue();
		} else if (prop.hasName("ExcludeFileMask")) {
			if (prop.isGet()) return this.excludeFileMask;
			this.excludeFileMask = prop.getValue();
		} else if (prop.hasName("CheckFileHash") && prop.isGet()) {
			// Reading this property runs the hash comparison. A mismatch surfaces as the action's
			// error; the string True is returned only when no error is thrown.
			executeAction(15);
			return "True";
		} else if (prop.hasName("FreeSpace") && prop.isGet()) {
			return "" + this.freeSpace;
		} else if (prop.hasName("TotalSpace") && prop.isGet()) {
			return "" + this.totalSpace;
		} else if (prop.hasName("GetSpaceInfo") && prop.isGet()) {
			// In channel mode the figures are copied from the channel. Otherwise action 16 fills
			// freeSpace and totalSpace, which the FreeSpace and TotalSpace properties then report.
			if (useChannel) {
				shellChannel.readSpaceInfo(false);
				this.freeSpace = shellChannel.getFreeSpace();
				this.totalSpace = shellChannel.getTotalSpace();
			} else {
				executeAction(16);
			}
		} else if (prop.hasName("GetSymLinkAttrs")) {
			if (prop.isGet()) return "" + this.getSymLinkAttrs;
			// The cached attributes are dropped only on a real change, because they were fetched
			// with the other stat variant.
			if (this.getSymLinkAttrs != prop.getBoolean()) {
				this.getSymLinkAttrs = prop.getBoolean();
				this.fileAttributes = null;
			}
		} else if (prop.hasName("NormalizeRemotePath")) {
			if (prop.isGet()) return "" + this.normalizeRemotePath;
			this.normalizeRemotePath = prop.getBoolean();
		} else if (prop.hasName("AttrAccessTime") && prop.isGet()) {
			// These properties read currentEntry, which is set only while a listing entry is being
			// processed. Outside the directory-list callback they return an empty string or -1.
			return this.currentEntry == null ? "" : formatTime(this.currentEntry.accessTime);
		} else if (prop.hasName("AttrCreationTime") && prop.isGet()) {
			return this.currentEntry == null ? "" : formatTime(this.currentEntry.creationTime);
		} else if (prop.hasName("AttrFileType") && prop.isGet()) {
			return this.currentEntry == null ? "-1" : this.currentEntry.fileType + "";
		} else if (prop.hasName("AttrGroupId") && prop.isGet()) {
			return this.currentEntry == null ? "" : this.currentEntry.group;
		} else if (prop.hasName("AttrLinkCount") && prop.isGet()) {
			return this.currentEntry == null ? "-1" : this.currentEntry.linkCount + "";
		} else if (prop.hasName("AttrOwnerId") && prop.isGet()) {
			return this.currentEntry == null ? "" : this.currentEntry.owner;
		} else if (prop.hasName("AttrPermission") && prop.isGet()) {
			return this.currentEntry == null ? "-1" : this.currentEntry.permissions + "";
		} else if (prop.hasName("SftpServerExec")) {
			if (prop.isGet()) return this.sftpServerExec;
			this.sftpServerExec = prop.getValue();
		} else if (prop.hasName("UseFxpStat")) {
			if (prop.isGet()) return "" + this.useFxpStat;
			this.useFxpStat = prop.getBoolean();
		} else if (prop.hasName("UseServerFileTime")) {
			if (prop.isGet()) return "" + this.useServerFileTime;
			this.useServerFileTime = prop.getBoolean();
		} else {
			return super.handleConfig(prop);
		}
		return "";
	}

	/**
	 * Builds a log line describing an SFTP packet.
	 */
	public static String describePacket(SshPacket packet, boolean outgoing, boolean hexDump, boolean dumpFileData) {
		// Builds a one-line summary: direction, the numeric type padded so names line up, the type
		// name, the request id, the size and, for a few types, decoded fields, optionally followed
		// by a hex dump. Outgoing buffers still begin with the length prefix, so every offset is
		// shifted by four for them.
		StringBuffer sb = new StringBuffer();
		StringBuffer data = new StringBuffer();

		int id = 0;
		sb.append("[SFTP] ");
		sb.append(outgoing ? "Outgoing" : "Incoming");
		sb.append(" packet type ");
		// outgoing packets still carry the 4-byte length prefix
		int messageStart = outgoing ? 4 : 0;

		String name = "------";
		id = packet.getByte(messageStart) & 0xff;
		sb.append("(" + id + ")");
		// Padding keeps the colon aligned: type 5 gives "(5)  : ", type 16 gives "(16) : " and
		// type 104 gives "(104): ".
		sb.append(id >= 100 ? ": " : id >= 10 ? " : " : "  : ");

		// The switch works on the signed byte, so the extended types 200 and 201 appear as -56 and
		// -55.
		switch ((byte) id) {
		case -56: name = "SSH_FXP_EXTENDED"; break;
		case -55: name = "SSH_FXP_EXTENDED_REPLY"; break;
		case 1: name = "SSH_FXP_INIT"; break;
		case 2: name = "SSH_FXP_VERSION"; break;
		case 3: name = "SSH_FXP_OPEN"; break;
		case 4: name = "SSH_FXP_CLOSE"; break;
		case 5: name = "SSH_FXP_READ"; break;
		case 6: name = "SSH_FXP_WRITE"; break;
		case 7: name = "SSH_FXP_LSTAT"; break;
		case 8: name = "SSH_FXP_FSTAT"; break;
		case 9: name = "SSH_FXP_SETSTAT"; break;
		case 10: name = "SSH_FXP_FSETSTAT"; break;
		case 11: name = "SSH_FXP_OPENDIR"; break;
		case 12: name = "SSH_FXP_READDIR"; break;
		case 13: name = "SSH_FXP_REMOVE"; break;
		case 14: name = "SSH_FXP_MKDIR"; break;
		case 15: name = "SSH_FXP_RMDIR"; break;
		case 16: name = "SSH_FXP_REALPATH"; break;
		case 17: name = "SSH_FXP_STAT"; break;
		case 18: name = "SSH_FXP_RENAME"; break;
		case 19: name = "SSH_FXP_READLINK"; break;
		case 20: name = "SSH_FXP_SYMLINK"; break;
		case 101: name = "SSH_FXP_STATUS"; break;
		case 102: name = "SSH_FXP_HANDLE"; break;
		case 103: name = "SSH_FXP_DATA"; break;
		case 104: name = "SSH_FXP_NAME"; break;
		case 105: name = "SSH_FXP_ATTRS"; break;
		default: break;
		}
		sb.append(name);

		// A second reader walks the same buffer, so the absolute offsets read from packet are
		// unaffected by its position.
		SshPacket pkt = new SshPacket(packet.getBuffer());
		pkt.skip(messageStart);

		// SSH_FXP_INIT and SSH_FXP_VERSION carry a version number where other packets carry a
		// request id.
		if (packet.getByte(messageStart) != 1 && packet.getByte(messageStart) != 2) {
			sb.append(", RequestId: " + packet.getInt(messageStart + 1));
		}

		// The size excludes the length prefix for outgoing packets.
		sb.append(", Size: " + (packet.getLength() - messageStart));

		long offset = 0L;
		long len = 0L;
		byte[] handle = DEFAULT_BYTES;

		switch (packet.getByte(messageStart)) {
		// For open, read, write, lstat, stat, handle and data packets, each case first skips the
		// type byte and the request id before reading its fields.
		case 3: {
			pkt.readByte();
			pkt.readInt();
			sb.append(" (Path=" + pkt.readEncodedString("UTF8") + ")");
			break;
		}
		case 5: {
			pkt.readByte();
			pkt.readInt();
			handle = pkt.readBlob();
			offset = pkt.readNumber(8);
			// The 32-bit length is masked into a long so values of 2^31 and above print unsigned.
			len = pkt.readInt() & 0xffffffffL;
			sb.append(" (Offset=" + offset + " Len=" + len + " Handle=" + StringUtil.toHex(handle) + ")");
			break;
		}
		case 6: {
			pkt.readByte();
			pkt.readInt();
			handle = pkt.readBlob();
			offset = pkt.readNumber(8);
			len = pkt.readInt() & 0xffffffffL;
			sb.append(" (Offset=" + offset + " Len=" + len + " Handle=" + StringUtil.toHex(handle) + ")");
			// Write and data payloads are hex-dumped only when file-data logging is on.
			if (!dumpFileData) hexDump = false;
			break;
		}
		case 7: {
			pkt.readByte();
			pkt.readInt();
			sb.append(" (Path=" + pkt.readEncodedString("UTF8") + ")");
			break;
		}
		case 17: {
			pkt.readByte();
			pkt.readInt();
			sb.append(" (Path=" + pkt.readEncodedString("UTF8") + ")");
			break;
		}
		case 102: {
			pkt.readByte();
			pkt.readInt();
			handle = pkt.readBlob();
			sb.append(" (Handle=" + StringUtil.toHex(handle) + ")");
			break;
		}
		case 103: {
			pkt.readByte();
			pkt.readInt();
			sb.append(" (Len=" + pkt.readInt() + ")");
			if (!dumpFileData) hexDump = false;
			break;
		}
		default:
			break;
		}
		if (hexDump) {
			LogBuilder dump = new LogBuilder();
			dump.append("\r\n");
			dump.appendHexDump(packet.getBytes(messageStart, packet.getLength() - messageStart), 0, packet.getLength() - messageStart);
			sb.append(dump.build());
		}
		return sb.toString();
	}

	public void logPacket(SshPacket pkt, boolean outgoing) {
		// Packets are logged only above log level 1, and hex dumps are added only above level 2.
		if (getLogLevel() > 1) {
			fireLogAt(getLogLevel(), describePacket(pkt, outgoing, getLogLevel() > 2, isLogSftpFileData()), "Info");
		}
	}

	private void setRemotePath(String path) {
		remotePath = path;
	}

	private boolean isTransferState() {
		synchronized (this.syncLock) {
			// Downloads, uploads and listings (actions 3, 4 and 8) poll the interrupt flag
			// themselves, so cancelOperation treats them differently from other actions.
			return this.currentAction == 3 || this.currentAction == 4 || this.currentAction == 8;
		}
	}

	@Override
	void cancelOperation() {
		// Only the first call per action sets interrupted and wakes threads waiting on syncLock.
		// For actions that do not poll the flag, the base cancel runs and the connection is
		// closed. For transfers and listings, a caller on another thread spins in doEvents until
		// currentAction changes; the operation thread returns at once, since it could not wait on
		// itself.
		if (!this.isConnected()) return;

		// Evaluated before the lock is taken, so it reflects the action running at the moment of
		// the call.
		boolean randomInterrupt = !this.isTransferState();
		synchronized (this.syncLock) {
			if (interrupted) return;
			this.interrupted = true;
			ChannelRegistry.notifyWaiters(this.syncLock);
		}

		if (randomInterrupt) {
			super.cancelOperation();
			this.closeConnection(false, false);
		} else if (Thread.currentThread() != this.getOperationThread()) {
			// wait until the running operation ends
			int action = this.currentAction;
			while (this.currentAction == action) {
				doEvents();
			}
		}
	}

	/**
	 * Waits while another caller is building a channel, then returns if one exists. It scans
	 * channel numbers from nextChannelId, wrapping modulo getMaxChannelCount: with nextChannelId 5
	 * and a maximum of 8 it tries 5, 6, 7, 0, 1 and so on, failing with 1020 when it comes back to
	 * 5. The new channel is registered and receives this client's options and listener before the
	 * flag clears.
	 */
	private void openSessionChannel() {
		synchronized (syncLock) {
			while (channelOpening) {
				doEvents();
			}
			if (shellChannel != null) return;
			channelOpening = true;
			try {
				if (shellChannel != null) return;
				// look for a free channel number
				int i = nextChannelId;
				while (ChannelRegistry.get(channels, "" + i) != null) {
					i = (i + 1) % this.getMaxChannelCount();
					if (i == nextChannelId) throw new ComponentException(1020, "No channels available.");
				}
				nextChannelId = i;

				log("Attempting to open \"session\" channel [" + i + "].");
				shellChannel = new SessionChannel(this, "session", "" + i);
				shellChannel.setLocalParams(i, getMaxWindowSize(), getMaxPacketSize());
				ChannelRegistry.put(channels, "" + i, shellChannel);
				shellChannel.setOverwrite(overwriteFlag);
				shellChannel.setTransferMode(transferMode);
				shellChannel.setAllowBackslash(this.allowBackslashInName);
				shellChannel.setMaxFileData(maxFileData);
				shellChannel.setLocalEol(localEol);
				shellChannel.setProtocolVersion(this.protocolVersion);
				shellChannel.setResponseTimeout(channelTimeoutMillis);
				shellChannel.setServerExec(this.sftpServerExec);
				shellChannel.setListener(this);
			} finally {
				channelOpening = false;
			}
		}
	}

	/**
	 * Central dispatcher. Under syncLock it rejects a second action with error 143, ensures a
	 * connection for actions that need one, records the action and clears interrupted; the action
	 * itself then runs outside the lock. Errors are reported with fireError, kept in pendingError
	 * and rethrown in the finally block unless suppressErrors is set. The finally block restores
	 * the previous action code, so a nested auto-reconnect logon returns the client to its
	 * caller's state.
	 */
	private void executeAction(int action) {
		int previousAction = this.currentAction;

		synchronized (this.syncLock) {
			if (action == 0) {
				cancelOperation();
				return;
			}

			if (currentAction != 0) {
				throw new ComponentException(143, "Busy performing current action.");
			}

			switch (action) {
			// Logon, code 2, change of remote path and logoff run without a live connection.
			case 1:
			case 2:
			case 11:
			case 26:
				break;
			default:
				if (!this.isConnected()) {
					if (autoReconnect) {
						// Runs the full logon action recursively while this thread holds syncLock.
						// That call restores currentAction to zero on exit, so the assignment
						// below still takes effect.
						doAction(1);
						break;
					}
					throw new ComponentException(32000, "Connection disconnected.");
				}
				break;
			}

			currentAction = action;
			this.interrupted = false;
		}

		this.beginOperation();

		pendingError = null;
		try {
			String abspath = null;
			RemoteFile rfile = null;

			switch (action) {
			case 1: {
				// Logs on at the SSH level first. beginOperation is called again afterwards, and a
				// channel left from an earlier connection is forgotten.
				super.logon();
				this.beginOperation();
				shellChannel = null;
				sessionChannel = openChannel("session");
				try {
					// A configured server command is started with exec instead of the sftp
					// subsystem request. If that request fails, a plain shell is requested
					// instead.
					if (!StringUtil.isNullOrEmpty(sftpServerExec)) {
						this.sendChannelRequest(sessionChannel, "exec", sftpServerExec);
					} else {
						this.sendChannelRequest(sessionChannel, "subsystem", "sftp");
					}
				} catch (ComponentException e) {
					log("Request for sftp subsystem failed; attempting fallback.");
					this.sendChannelRequest(sessionChannel, "shell", (String) null);
				}

				// SSH_FXP_INIT carries our version and no request id, and the reply is
				// SSH_FXP_VERSION. The negotiated version is the lower of the two: offering 3 to a
				// server that answers 6 gives 3.
				SshPacket outPacket = PacketFactory.newRequest((byte) 1);
				outPacket.writeInt(protocolVersion);
				SshPacket inPacket = this.sendRequest(outPacket, (byte) 2, 0, "FXP initialization");
				int serverProtocolVersion = inPacket.readInt();
				negotiatedVersion = Math.min(protocolVersion, serverProtocolVersion);

				// newer versions announce extensions, among them the server's newline
				if (negotiatedVersion > 3) {
					// Extension name/value pairs are read until the packet ends. Only newline is
					// used, and the scan stops once it is found.
					while (inPacket.getPosition() < inPacket.getLength()) {
						String key = inPacket.readString();
						String value = inPacket.readString();
						if (key.equals("newline")) {
							serverEol = StringUtil.decodeBytes(value);
							break;
						}
					}
				}
				this.log("Negotiated SFTP protocol draft version: " + this.negotiatedVersion);

				if (realPathEnabled) {
					try {
						// The initial directory, empty by default, is canonicalized with a
						// trailing slash added. A failure keeps the server's error code but names
						// the path in the message.
						remotePath = canonicalizePath(addTrailingSlash(remotePath));
					} catch (ComponentException ex) {
						String msg = "Could not resolve initial remote path \"" + remotePath + "\": " + ex.getMessage();
						throw new ComponentException(ex.getCode(), msg);
					}
				}
				return;
			}

			case 3:
				if (this.asyncTransfer) {
					asyncDownload();
					return;
				}
				syncDownload();
				return;

			case 4:
			case 5:
				if (this.asyncTransfer) {
					asyncUpload();
					return;
				}
				syncUpload();
				return;

			case 6: {
				// A path that starts with the normalized separator is absolute and used as is;
				// anything else is joined to remotePath.
				if (this.targetPath.startsWith(PacketFactory.normalizePath(allowBackslashInName, PathConstants.SEPARATOR))) {
					abspath = this.targetPath;
				} else {
					abspath = PacketFactory.joinPath(allowBackslashInName, remotePath, this.targetPath);
				}
				SshPacket removePacket = PacketFactory.newRequest((byte) 13);
				removePacket.writeEncodedString(abspath, getEncoding());
				this.sendRequest(removePacket, (byte) 101, 0, "File delete");
				return;
			}

			case 7: {
				// The destination is targetPath, joined to remotePath only when relative. The
				// source is remoteFile joined to remotePath.
				String newname = targetPath;
				if (!this.targetPath.startsWith(PacketFactory.normalizePath(allowBackslashInName, PathConstants.SEPARATOR))) {
					newname = PacketFactory.joinPath(allowBackslashInName, remotePath, newname);
				}
				if (negotiatedVersion == 1) {
					String compatmsg = "Server does not support renaming (version " + negotiatedVersion + ").";
					throw new ComponentException(1104, compatmsg);
				}
				abspath = PacketFactory.joinPath(allowBackslashInName, remotePath, remoteFile);

				SshPacket renamePacket = PacketFactory.newRequest((byte) 18);
				renamePacket.writeEncodedString(abspath, getEncoding());
				renamePacket.writeEncodedString(newname, getEncoding());
				this.sendRequest(renamePacket, (byte) 101, 0, "File rename");
				return;
			}

			case 8:
				doListDirectory();
				return;

			case 9: {
				String dir;
				// An absolute target starts from the root and a relative one from remotePath. Each
				// component that fileExists reports missing is created with SSH_FXP_MKDIR, so with
				// target a/b both a and a/b are created when neither exists.
				if (this.targetPath.startsWith(PathConstants.SEPARATOR)) {
					dir = "/";
				} else {
					dir = remotePath;
				}
				// create each missing directory of the path in turn
				String[] dlist = StringUtil.split(this.targetPath, PathConstants.SEPARATOR);
				for (int j = 0; j < dlist.length; j++) {
					dir = PacketFactory.joinPath(allowBackslashInName, dir, dlist[j]);
					if (!this.fileExists(dir)) {
						SshPacket mkdirPacket = PacketFactory.newRequest((byte) 14);
						mkdirPacket.writeEncodedString(dir, getEncoding());
						// An attribute flags word of zero; version 4 and later also receive a type
						// byte after it.
						mkdirPacket.writeInt(0);
						if (negotiatedVersion >= 4) {
							mkdirPacket.writeByte((byte) 2);
						}
						this.sendRequest(mkdirPacket, (byte) 101, 0, "Make directory");
					}
				}
				return;
			}

			case 10: {
				if (this.targetPath.startsWith(PathConstants.SEPARATOR)) {
					abspath = this.targetPath;
				} else {
					abspath = PacketFactory.joinPath(allowBackslashInName, remotePath, this.targetPath);
				}
				SshPacket rmdirPacket = PacketFactory.newRequest((byte) 15);
				rmdirPacket.writeEncodedString(abspath, getEncoding());
				this.sendRequest(rmdirPacket, (byte) 101, 0, "Remove directory");
				return;
			}

			case 11:
				// An empty target stands for the current directory. A relative target is joined to
				// remotePath only when remotePath is set, so before logon the raw target is stored
				// and logon canonicalizes it. The listing is cleared because it belonged to the
				// old directory.
				abspath = this.targetPath;
				if (abspath == null || abspath.length() == 0) abspath = ".";
				if (remotePath != null && remotePath.length() > 0 && !abspath.equals(".")
						&& !abspath.startsWith(PacketFactory.normalizePath(allowBackslashInName, PathConstants.SEPARATOR))) {
					abspath = PacketFactory.joinPath(allowBackslashInName, remotePath, abspath);
				}
				if (isConnected() && realPathEnabled) abspath = canonicalizePath(addTrailingSlash(abspath));
				remotePath = abspath;
				directoryEntries.clear();
				return;

			case 12: {
				// Version 4 and later open the file and send SSH_FXP_FSETSTAT on the handle; older
				// versions send SSH_FXP_SETSTAT with the path. While connected, the handle is
				// closed in finally whether or not the update succeeded.
				if (fileAttributes == null) {
					throw new ComponentException(1100, "FileAttributes must be set to a valid value before attempting to update remote file properties.");
				}
				try {
					if (shellChannel != null) {
						// Keeps the session channel's paths in step with this client's.
						shellChannel.setPaths(remotePath, remoteFile);
					}
					if (negotiatedVersion >= 4) rfile = openRemoteFile(remoteFile, startByte);
					SshPacket setstatPacket;
					if (rfile != null) {
						setstatPacket = PacketFactory.newRequest((byte) 10);
						setstatPacket.writeBlob(rfile.getHandle());
					} else {
						abspath = PacketFactory.joinPath(allowBackslashInName, remotePath, remoteFile);
						setstatPacket = PacketFactory.newRequest((byte) 9);
						setstatPacket.writeEncodedString(abspath, getEncoding());
					}
					fileAttributes.write(setstatPacket, negotiatedVersion);
					this.sendRequest(setstatPacket, (byte) 101, 0, "Set file properties");
				} finally {
					if (negotiatedVersion >= 4 && this.isConnected() && rfile != null) {
						closeRemoteHandle(rfile.getHandle());
					}
				}
				break;
			}

			// Sends nothing itself: breaking out of the switch leads to the attribute fetch after
			// it, which getFileAttributes relies on.
			case 13:
				break;

			case 14: {
				if (this.targetPath.startsWith(PacketFactory.normalizePath(allowBackslashInName, PathConstants.SEPARATOR))) {
					abspath = this.targetPath;
				} else {
					abspath = PacketFactory.joinPath(allowBackslashInName, remotePath, this.targetPath);
				}
				try {
					// The handle is closed in finally, so a created file never leaves a handle
					// open on the server.
					rfile = openRemoteFile(abspath, 0L);
				} finally {
					if (rfile != null) {
						closeRemoteHandle(rfile.getHandle());
					}
				}
				return;
			}

			case 15:
				checkFileHash();
				return;

			case 16:
				this.readFilesystemStats();
				return;

			case 26:
				super.sshLogoff();
				return;

			default:
				return;
			}

			// reached after setting or requesting the file attributes
			fileAttributes = fetchFileAttributes(remoteFile, getSymLinkAttrs);
		} catch (ComponentException error) {
			// The error is reported as an event first. Rethrowing is left to the finally block so
			// the state reset runs in either case.
			fireError(error.getCode(), error.getMessage());
			pendingError = error;
			return;
		} finally {
			endOperation();
			synchronized (syncLock) {
				// Only logon keeps targetPath; every other action clears it, so a later action
				// cannot reuse a stale target.
				if (currentAction != 1) {
					targetPath = "";
				}
				this.currentAction = previousAction;
				if (pendingError != null && !this.suppressErrors) {
					throw pendingError;
				}
				wakeWaiters();
			}
			if (shellChannel != null) {
				shellChannel.endAction();
			}
		}
	}

	/**
	 * Resolves the name against remotePath and requests its attributes with SSH_FXP_STAT, or with
	 * SSH_FXP_LSTAT when useLstat is set. Version 4 and later also send a flags word.
	 */
	private FileAttributes fetchFileAttributes(String filename, boolean useLstat) {
		String abspath = filename;
		if (!filename.startsWith(PacketFactory.normalizePath(allowBackslashInName, PathConstants.SEPARATOR))) {
			abspath = PacketFactory.joinPath(allowBackslashInName, remotePath, filename);
		}

		if (useFxpStat) {
			SshPacket outPacket = PacketFactory.newRequest(useLstat ? (byte) 7 : (byte) 17);
			outPacket.writeEncodedString(abspath, getEncoding());
			if (this.negotiatedVersion >= 4) outPacket.writeInt(65535);
			SshPacket inPacket = this.sendRequest(outPacket, (byte) 105, 0, "Get file properties");
			return new FileAttributes(inPacket, this.negotiatedVersion);
		}

		// otherwise look the file up in the listing of its directory
		openDirectory(abspath.substring(0, abspath.lastIndexOf(PathConstants.SEPARATOR) + 1));

		// Without stat, the parent directory is opened and read batch by batch until an entry's
		// name equals the last path component; for /home/u/a.txt the parent is /home/u/ and the
		// name is a.txt. A status reply, accepted as the end of the listing, stops the scan and
		// null is returned. closeDirectory runs on every exit.
		boolean fin = false;
		try {
			do {
				this.checkInterruptPoint();

				SshPacket outPacket = PacketFactory.newRequest((byte) 12);
				outPacket.writeBlob(this.remoteDirHandle);
				SshPacket inPacket = this.sendRequest(outPacket, (byte) 104, 1, "Read remote directory");

				if (getMessageType(inPacket) == 104) {
					int count = inPacket.readInt();
					for (int i = 0; i < count; i++) {
						String name = inPacket.readEncodedString(getEncoding());
						// Version 3 and earlier send a long listing line after each name; it is
						// read and discarded.
						if (negotiatedVersion <= 3) {
							inPacket.readEncodedString(getEncoding());
						}
						FileAttributes entry = new FileAttributes(inPacket, negotiatedVersion);

						if (name.equals(abspath.substring(abspath.lastIndexOf(PathConstants.SEPARATOR) + 1))) return entry;
					}
				} else if (getMessageType(inPacket) == 101) {
					fin = true;
				}
			} while (!fin);
		} finally {
			closeDirectory();
		}
		return null;
	}

	/**
	 * Opens remoteFile and sends the check-file-handle extension on its handle with a list of hash
	 * algorithms; md5 is left out when useFips is set. The reply names the chosen algorithm,
	 * followed by the hash bytes. The same algorithm is applied to the whole local file, and the
	 * two hashes must match byte for byte or error 1109 is raised. The remote handle is closed in
	 * finally.
	 */
	private void checkFileHash() {
		RemoteFile rf = null;
		try {
			rf = this.openRemoteFile(this.remoteFile, this.startByte);

			SshPacket outPacket = PacketFactory.newRequest((byte) -56);
			outPacket.writeString("check-file-handle");
			outPacket.writeBlob(rf.getHandle());
			outPacket.writeString(useFips ? "sha256,sha224,sha384,sha512,sha1" : "sha256,sha224,sha384,sha512,sha1,md5");
			// The start offset, length and block size are all sent as zero.
			outPacket.writeLong(0L);
			outPacket.writeLong(0L);
			outPacket.writeInt(0);
			SshPacket inPacket = this.sendRequest(outPacket, (byte) -55, 0, "Check file hash");

			String algorithm = inPacket.readString();
			byte[] rawhash = inPacket.readBytes(inPacket.getRemaining());

			ByteBuffer hash = new ByteBuffer();
			try {
				// The local file is hashed from offset 0 over its whole current length, whatever
				// startByte is.
				long ilen = new File(this.localFile).length();
				hash.append(PacketFactory.hashFile(localFile, 0L, ilen, algorithm));
			} catch (Exception e) {
				// the local hash stays empty and the comparison fails
			}

			if (hash.length() == rawhash.length) {
				boolean ok = true;
				for (int i = 0; i < rawhash.length; i++) {
					if (hash.byteAt(i) != rawhash[i]) {
						ok = false;
						break;
					}
				}
				if (ok) {
					return;
				}
			}
			throw new ComponentException(1109, "Hashes do not match. The remote file is different from the localfile.");
		} finally {
			if (rf != null) {
				this.closeRemoteHandle(rf.getHandle());
			}
		}
	}

	private void readFilesystemStats() {
		SshPacket statvfsRequest = PacketFactory.newRequest((byte) -56);
		statvfsRequest.writeString("statvfs@openssh.com");
		statvfsRequest.writeString(this.remotePath);

		SshPacket statvfsReply = new SshPacket();
		try {
			statvfsReply = this.sendRequest(statvfsRequest, (byte) -55, 0, "Statvfs");
			long f_bsize = statvfsReply.readNumber(8);
			/* f_frsize */ statvfsReply.readNumber(8);
			long f_blocks = statvfsReply.readNumber(8);
			long f_bfree = statvfsReply.readNumber(8);
			/* f_bavail */ statvfsReply.readNumber(8);
			/* f_files */ statvfsReply.readNumber(8);
			/* f_ffree */ statvfsReply.readNumber(8);
			/* f_favail */ statvfsReply.readNumber(8);
			/* f_fsid */ statvfsReply.readNumber(8);
			/* f_flag */ statvfsReply.readNumber(8);
			/* f_namemax */ statvfsReply.readNumber(8);

			this.freeSpace = f_bfree * f_bsize;
			this.totalSpace = f_blocks * f_bsize;
			return;
		} catch (Exception e) {
			this.totalSpace = 0L;
			this.freeSpace = 0L;
			this.fireError(e.hashCode(), ComponentException.describe(e));

			// fall back to the "space-available" extension
			SshPacket spaceRequest = PacketFactory.newRequest((byte) -56);
			spaceRequest.writeString("space-available");
			spaceRequest.writeString(this.remotePath);

			SshPacket spaceReply = new SshPacket();
			try {
				spaceReply = this.sendRequest(spaceRequest, (byte) -55, 0, "Query avaliable space");
			} catch (Exception e1) {
				this.totalSpace = 0L;
				this.freeSpace = 0L;
				this.fireError(e1.hashCode(), ComponentException.describe(e1));
				return;
			}
			try {
				long bytesOnDevice = spaceReply.readNumber(8);
				long unusedBytesOnDevice = spaceReply.readNumber(8);
				long bytesAvailableToUser = spaceReply.readNumber(8);
				long unusedBytesAvailableToUser = spaceReply.readNumber(8);
				/* bytes per allocation unit */ spaceReply.readInt();

				// The device-wide figures are preferred; when one is zero, the matching per-user
				// figure is used instead.
				this.freeSpace = unusedBytesOnDevice > 0L ? unusedBytesOnDevice : unusedBytesAvailableToUser;
				this.totalSpace = bytesOnDevice > 0L ? bytesOnDevice : bytesAvailableToUser;
			} catch (Exception e1) {
				this.totalSpace = 0L;
				this.freeSpace = 0L;
			}
			return;
		}
	}

	/**
	 * Sends one request and waits for its reply, which must carry the id sendSftpPacket has just
	 * stamped. lastStatusCode is zeroed first, so a caller reading it afterwards sees only this
	 * reply's status. The finally block clears awaitingResponse and wakes waiters even when the
	 * send or the check throws.
	 */
	private SshPacket sendRequest(SshPacket request, byte responseType, int responseStatus, String operation) {
		try {
			synchronized (this.syncLock) {
				this.awaitingResponse = true;
				this.lastStatusCode = 0;
			}
			sendSftpPacket(request);
			return receiveResponse(responseType, responseStatus, this.requestId, operation);
		} finally {
			synchronized (this.syncLock) {
				this.awaitingResponse = false;
				ChannelRegistry.notifyWaiters(this.syncLock);
			}
		}
	}

	/**
	 * The hex text is decoded and placed after a zero length placeholder, which sendSftpPacket
	 * overwrites. Unless the first decoded byte is 1, the four bytes after it are overwritten with
	 * a new request id. Status -1 turns off every type and status check in receiveResponse, and
	 * the whole reply buffer is returned as hex.
	 */
	private String sendRawPacket(String data) {
		byte[] raw = StringUtil.fromHex(data);
		SshPacket buf = new SshPacket();
		buf.writeInt(0);
		buf.writeRaw(raw);
		return StringUtil.toHex(sendRequest(buf, (byte) 0, -1, "").getBuffer());
	}

	@Override
	protected boolean isReadyToSend() {
		// No SFTP packet is sent while the SSH layer is re-keying.
		return super.isReadyToSend() && !this.rekeying;
	}

	/**
	 * Waits until no other packet is being written and the connection can send, then claims
	 * writeBusy and patches the packet in place. Bytes 0-3 receive the body length, so a 13-byte
	 * packet gets length 9; for every type but SSH_FXP_INIT, bytes 5-8 receive the next request
	 * id. The packet is logged and writeBusy released even if the send throws.
	 */
	private void sendSftpPacket(SshPacket packet) {
		synchronized (this.syncLock) {
			while (this.writeBusy) {
				doEvents();
			}
			if (!this.writeBusy) {
				while (!this.isReadyToSend()) {
					doEvents();
				}
			}
			this.writeBusy = true;
		}
		try {
			packet.setInt(0, (long) (packet.getLength() - 4));
			if (packet.getByte(4) != 1) packet.setInt(5, (long) ++requestId);
			sessionChannel.send(packet.getBuffer(), 0, packet.getLength());
		} finally {
			logPacket(packet, true);
			synchronized (this.syncLock) {
				this.writeBusy = false;
				ChannelRegistry.notifyWaiters(this.syncLock);
			}
		}
	}

	/**
	 * Blocks in doEvents until onChannelData has queued a packet, failing with 1001 if the
	 * connection drops, then takes the oldest packet. Every reply except SSH_FXP_VERSION must
	 * carry the expected id, else error 1105. At the end it waits for the remote window to open so
	 * the caller's next send has room.
	 */
	protected SshPacket receiveResponse(int type, int status, int id, String operation) {
		synchronized (this.syncLock) {
			this.awaitingResponse = true;
			try {
				while (this.responsePackets.size() == 0) {
					doEvents();
					if (!isConnected()) {
						throw new ComponentException(1001, "Encountered error while waiting for packet: server disconnected.");
					}
				}
			} finally {
				this.awaitingResponse = false;
				ChannelRegistry.notifyWaiters(this.syncLock);
			}
		}

		SshPacket response = (SshPacket) this.responsePackets.elementAt(0);
		this.responsePackets.removeElementAt(0);
		int responseType = getMessageType(response);
		try {
			if (responseType != 2) {
				this.lastResponseId = response.readInt();
				if (this.lastResponseId != id) {
					String msg = operation + " failed: received invalid response from server (expected response id "
							+ id + "; received " + this.lastResponseId + ").";
					throw new ComponentException(1105, msg);
				}
			}

			// Unless status is -1, a status reply passes only when its code is 0 or equals status,
			// and any other reply must have the expected type. Passing a code lets a caller treat
			// that failure as a normal answer: readdir passes 1 and receives the status packet
			// back as the end of the listing, while other codes raise 1103.
			if (status != -1) {
				if (responseType == 101) {
					this.lastStatusCode = response.readInt();
					// a status equal to the expected one is not an error
					if (this.lastStatusCode != 0 && this.lastStatusCode != status) {
						String message;
						// Status replies before version 3 carry no message text, so a fixed text
						// for the code is used instead. The final message always ends with a
						// period.
						if (this.negotiatedVersion > 2) {
							message = response.readEncodedString(getEncoding());
						} else {
							message = PacketFactory.statusText(this.lastStatusCode);
						}

						String msg = operation + " failed [" + this.lastStatusCode + "]";
						if (message != null && message.length() > 0) msg += ": " + message;
						if (!msg.endsWith(".")) msg += ".";

						throw new ComponentException(1103, msg);
					}
				} else if (responseType != type) {
					String msg = operation + " failed: received invalid response from server (expected response type "
							+ type + "; received " + responseType + ").";
					throw new ComponentException(1105, msg);
				}
			}

			while (this.sessionChannel.getRemoteWindow() <= 0L) {
				doEvents();
			}
		} finally {
			logPacket(response, false);
		}
		return response;
	}

	/**
	 * Sends SSH_FXP_CLOSE and waits for an OK status; it does nothing when disconnected.
	 */
	private void closeHandle(byte[] handle) {
		if (!this.isConnected()) return;
		// the empty handle was never opened
		if (!StringUtil.bytesEqual(handle, DEFAULT_BYTES)) {
			SshPacket outPacket = PacketFactory.newRequest((byte) 4);
			outPacket.writeBlob(handle);
			this.sendRequest(outPacket, (byte) 101, 0, "Close file handle");
		}
	}

	/**
	 * Used in the transfer loops' finally blocks. It closes each file's local side and, while
	 * connected, sends a remote close for every non-empty handle; a failed remote close propagates
	 * out of the loop.
	 */
	private void closeAllHandles(Vector rfArray) {
		for (int i = 0; i < rfArray.size(); i++) {
			RemoteFile rf = (RemoteFile) rfArray.get(i);
			if (!rf.isClosed()) rf.close();
			if (rf.getHandle() != null && rf.getHandle().length > 0 && this.isConnected()) {
				closeRemoteHandle(rf.getHandle());
			}
		}
	}

	/**
	 * Stores the handle from the SSH_FXP_HANDLE reply in remoteDirHandle, so only one directory
	 * can be open at a time, and closeDirectory must follow.
	 */
	public void openDirectory(String abspath) {
		if (useChannel) {
			shellChannel.openDirectory(abspath);
			return;
		}
		SshPacket outPacket = PacketFactory.newRequest((byte) 11);
		outPacket.writeEncodedString(abspath, getEncoding());
		this.remoteDirHandle = this.sendRequest(outPacket, (byte) 102, 0, "Open remote directory").readBlob();
	}

	/**
	 * Closes the open directory handle.
	 */
	public void closeDirectory() {
		if (useChannel) {
			shellChannel.closeDirectory();
			return;
		}
		closeHandle(this.remoteDirHandle);
		this.remoteDirHandle = DEFAULT_BYTES;
	}

	/**
	 * Opens remotePath and sends SSH_FXP_READDIR until the server answers with a status, which
	 * passes because status 1 is accepted. Each entry becomes a DirectoryEntry with its formatted
	 * modified time and is kept if it passes the masks. checkInterruptPoint runs before each
	 * batch, and the directory handle is closed on every exit.
	 */
	private void doListDirectory() {
		this.directoryEntries.clear();

		if (this.remotePath == null || this.remotePath.length() == 0)
			throw new ComponentException(1106, "You must set RemotePath before attempting to list the directory.");

		openDirectory(remotePath);

		boolean fin = false;
		try {
			notifyFileEvent(1, "", remotePath);
			do {
				this.checkInterruptPoint();

				SshPacket outPacket = PacketFactory.newRequest((byte) 12);
				outPacket.writeBlob(this.remoteDirHandle);
				SshPacket inPacket = this.sendRequest(outPacket, (byte) 104, 1, "Read remote directory");

				if (getMessageType(inPacket) == 104) {
					int count = inPacket.readInt();
					for (int i = 0; i < count; i++) {
						String name = inPacket.readEncodedString(getEncoding());
						String longname = name;
						if (negotiatedVersion <= 3) {
							longname = inPacket.readEncodedString(getEncoding());
						}
						FileAttributes entry = new FileAttributes(inPacket, negotiatedVersion);
						currentEntry = entry;
						DirectoryEntry directoryEntry = new DirectoryEntry(longname, name,
								entry.isDirectory, entry.isSymlink, entry.size, formatTime(entry.modifiedTime));

						// With no include mask and no exclude mask, every entry is kept without
						// any matching.
						boolean ok = StringUtil.isNullOrEmpty(remoteFile) && StringUtil.isNullOrEmpty(this.excludeFileMask);

						if (!ok) {
							// Example with delimiter ";", remoteFile "*.txt;*.log" and exclude
							// mask "old*": a.txt matches an include mask and is kept, old.log
							// matches but is then excluded, and b.dat matches nothing and is
							// dropped.
							if (!StringUtil.isNullOrEmpty(fileMaskDelimiter)) {
								// several masks separated by the delimiter
								if (!StringUtil.isNullOrEmpty(remoteFile)) {
									String[] fileMasks = StringUtil.split(remoteFile, fileMaskDelimiter, true, false);
									int n = 0;
									while (n < fileMasks.length && !ok) {
										ok = GlobMatcher.matches(name, fileMasks[n], ignoreMaskCase);
										n++;
									}
								} else ok = true;

								if (!StringUtil.isNullOrEmpty(this.excludeFileMask)) {
									String[] fileMasks = StringUtil.split(this.excludeFileMask, fileMaskDelimiter, true, false);
									boolean excluded = false;
									int n = 0;
									while (n < fileMasks.length && !excluded) {
										excluded = GlobMatcher.matches(name, fileMasks[n], ignoreMaskCase);
										n++;
									}
									if (excluded) {
										ok = false;
									}
								}
							} else {
								// Without a delimiter, remoteFile and excludeFileMask are each
								// matched as one mask. An empty remoteFile includes every entry,
								// leaving only the exclusion to apply.
								if (!StringUtil.isNullOrEmpty(remoteFile)) {
									ok = GlobMatcher.matches(name, this.remoteFile, ignoreMaskCase);
								} else ok = true;

								if (!StringUtil.isNullOrEmpty(excludeFileMask) && GlobMatcher.matches(name, this.excludeFileMask, ignoreMaskCase)) {
									ok = false;
								}
							}
						}
						if (ok) addDirectoryEntry(directoryEntry);
						// Cleared after the callback so the Attr properties do not report a stale
						// entry.
						currentEntry = null;
					}
				} else if (getMessageType(inPacket) == 101) {
					fin = true;
				}
			} while (!fin);
		} finally {
			closeDirectory();
		}
		notifyStatus(1, "", remotePath);
	}

	/**
	 * Fails with 1107 when no name is given. The existing file's attributes are fetched first for
	 * a download, and for an append only when the file exists. The returned RemoteFile holds the
	 * new handle and starts at start, or at the remote size when appending, so an append to a
	 * 5000-byte file writes from offset 5000.
	 */
	private RemoteFile openRemoteFile(String filename, long start) {
		if (filename.length() == 0) {
			throw new ComponentException(1107, "You must set RemoteFile before attempting a download or upload.");
		}

		// downloads and appends need the attributes of the existing remote file
		FileAttributes attrs = null;
		// && binds tighter than ||, so the existence check runs only for an append.
		if (currentAction == 3 || currentAction == 5 && this.fileExists(filename)) {
			attrs = this.fetchFileAttributes(filename, false);
		}

		SshPacket outPacket = PacketFactory.openRequest(this.remotePath, filename,
				this.currentAction, start,
				this.negotiatedVersion, this.transferMode, this.overwriteFlag, this.allowBackslashInName,
				PathConstants.SEPARATOR, getEncoding());
		SshPacket inPacket = this.sendRequest(outPacket, (byte) 102, 0, "Open remote file");

		RemoteFile rf = new RemoteFile(filename, inPacket.readBlob());
		if (currentAction == 5 && attrs != null) {
			rf.setOffset(attrs.size);
		} else {
			rf.setOffset(start);
		}

		rf.transferLimit = transferLimit;

		if (attrs != null) {
			rf.setFileSize(attrs.size);
			rf.setModifiedTime(attrs.modifiedTime);
			rf.setAccessTime(attrs.accessTime);
			rf.setCreationTime(attrs.creationTime);
		}
		return rf;
	}

	public void closeRemoteHandle(byte[] handle) throws ComponentException {
		if (useChannel) {
			shellChannel.closeHandle(handle);
			return;
		}
		closeHandle(handle);
	}

	/**
	 * Moves pairs from transferQueue into rfArray until fewer than two names remain or
	 * simultaneousLimit files are active. A download opens the remote file, then the local one; an
	 * upload opens the local file first, so a missing local file never opens a remote handle. A
	 * pair that fails is reported through notifyTransferEvent and dropped, so one bad file does
	 * not stop the others.
	 */
	private void queueTransfers(Vector rfArray) throws ComponentException {
		synchronized (this.syncLock) {
			while (transferQueue.size() >= 2 && rfArray.size() < simultaneousLimit) {
				if (!isConnected()) {
					throw new ComponentException(32000, "Connection closed unexpectedly.");
				}
				String remoteName = (String) transferQueue.get(0);
				String localName = (String) transferQueue.get(1);
				transferQueue.removeElementAt(0);
				transferQueue.removeElementAt(0);

				try {
					RemoteFile rf;
					if (currentAction == 3) {
						rf = openRemoteFile(remoteName, 0L);
						rf.openLocalFile(localName, overwriteFlag);
						notifyFileEvent(1, rf.getLocalName(), rf.getRemoteName());
					} else {
						long[] length = {0L};
						InputStream fis = null;
						try {
							fis = RemoteFile.openForUpload(localName, length, 0L);
							rf = openRemoteFile(remoteName, 0L);
							rf.setInputStream(localName, fis, true);
							rf.setFileSize(length[0]);
							notifyFileEvent(0, rf.getLocalName(), rf.getRemoteName());
						} catch (ComponentException ioEx) {
							if (fis != null) {
								try {
									fis.close();
								} catch (IOException e) {
								}
							}
							throw ioEx;
						}
					}
					if (rf != null) rfArray.add(rf);
				} catch (ComponentException de) {
					notifyTransferEvent(de.getCode(), de.getMessage(), localName, remoteName);
				}
			}
		}
	}

	/**
	 * Requires version 3 or later. SSH_FXP_READLINK is sent with status 5 accepted, so that
	 * failure returns normally with lastStatusCode 5 and becomes error 1106. Otherwise the name
	 * count is skipped and the first name, the link target, is returned.
	 */
	private String readLink(String linkpath) {
		if (negotiatedVersion < 3) {
			throw new ComponentException(1103, "Not supported for SFTP version " + this.negotiatedVersion);
		}

		SshPacket packet = PacketFactory.newRequest((byte) 19);
		packet.writeEncodedString(linkpath, getEncoding());

		SshPacket response = this.sendRequest(packet, (byte) 104, 5, "Read link.");
		if (this.lastStatusCode == 5) {
			String msg = "Cannot resolve symbol link \"" + linkpath + "\": link target does not exist.";
			throw new ComponentException(1106, msg);
		}
		response.readInt(); // count

		return response.readEncodedString(getEncoding());
	}

	/**
	 * Pipelined download. Each file's state moves from stat (0) to awaiting attributes (2), open
	 * (3), awaiting handle (4), reading (5), close (6), awaiting close (7) and done (10); state 1
	 * marks a file found already closed. Each outer pass refills rfArray from the queue, lets
	 * every file send its next request, pumps events, gives at most one reply to the owner of the
	 * oldest outstanding request, and then drops finished files.
	 */
	private void asyncDownload() {
		Vector rfArray = new Vector();
		boolean throwOnError = false;
		synchronized (this.syncLock) {
			// With an empty queue, the single remoteFile/localFile pair is set up and its errors
			// are thrown rather than only reported. startByte is consumed here, so later transfers
			// start at zero.
			if (transferQueue.size() <= 0) {
				throwOnError = true;
				RemoteFile rf = new RemoteFile(remoteFile, null);
				rf.transferLimit = transferLimit;
				rf.setOffset(startByte);
				rf.setLocalName(localFile);
				rf.setRemoteName(remoteFile);
				rf.transfer.setMaxOutstanding(maxOutstandingPackets);
				// Without stat support the attribute step is skipped and the file is opened
				// straight away, so no size or times come from attributes.
				if (this.useFxpStat) {
					rf.transfer.setState(0);
				} else {
					rf.transfer.setState(3);
				}

				try {
					if (outputStream != null) {
						rf.setOutputStream(outputStream, closeStreamAfterTransfer);
					} else {
						rf.openLocalFile(localFile, overwriteFlag);
					}
				} catch (ComponentException de) {
					try {
						rf.close();
					} catch (ComponentException de2) {
					}
					throw de;
				}
				rfArray.add(rf);
				notifyFileEvent(1, rf.getLocalName(), rf.getRemoteName());
				startByte = 0L;
			}
		}

		if (!isConnected()) {
			throw new ComponentException(32000, "Connection closed unexpectedly.");
		}

		synchronized (this.syncLock) {
			try {
				while (transferQueue.size() > 0 || rfArray.size() > 0) {
					if (transferQueue.size() > 0) {
						// After an interruption no new files are started, and the loop ends once
						// the active ones are gone.
						if (interrupted && rfArray.size() == 0) break;

						while (!interrupted && transferQueue.size() >= 2 && rfArray.size() < simultaneousLimit) {
							if (!isConnected()) {
								throw new ComponentException(32000, "Connection closed unexpectedly.");
							}
							String remoteName = (String) transferQueue.get(0);
							String localName = (String) transferQueue.get(1);
							transferQueue.removeElementAt(0);
							transferQueue.removeElementAt(0);

							try {
								RemoteFile rf = new RemoteFile(remoteName, null);
								rf.setLocalName(localName);
								rf.setRemoteName(remoteName);
								rf.transfer.setMaxOutstanding(maxOutstandingPackets);
								if (this.useFxpStat) {
									rf.transfer.setState(0);
								} else {
									rf.transfer.setState(3);
								}
								rf.openLocalFile(localName, overwriteFlag);
								notifyFileEvent(1, rf.getLocalName(), rf.getRemoteName());

								if (rf != null) rfArray.add(rf);
							} catch (ComponentException de) {
								notifyTransferEvent(de.getCode(), de.getMessage(), localName, remoteName);
							}
						}
					}

					for (int i = 0; i < rfArray.size(); i++) {
						if (!isConnected()) {
							throw new ComponentException(32000, "Connection closed unexpectedly.");
						}
						RemoteFile rf = (RemoteFile) rfArray.get(i);

						if (rf.isClosed()) {
							rf.transfer.setState(1);
							continue;
						}

						// on interruption skip to closing the file
						if (interrupted && !rf.transfer.isBusy()) {
							// Files in states 4 and 5 jump to close so their handle is released,
							// while files not yet open (state 3 or below) finish at once.
							if (3 < rf.transfer.getState() && rf.transfer.getState() < 6) {
								rf.transfer.setState(6);
							} else if (rf.transfer.getState() <= 3) {
								rf.transfer.setState(10);
							}
						}

						// send the next request of this file
						if (rf.transfer.getState() == 0 && !rf.transfer.isBusy()) {
							// State 0 sends SSH_FXP_STAT for the resolved path without waiting and
							// records the request id for routing the reply.
							if (rf.getRemoteName().length() == 0) {
								throw new ComponentException(1107, "You must set RemoteFile before attempting a download or upload.");
							}

							String abspath = rf.getRemoteName();
							if (!abspath.startsWith(PacketFactory.normalizePath(allowBackslashInName, PathConstants.SEPARATOR))) {
								abspath = PacketFactory.joinPath(allowBackslashInName, this.remotePath, rf.getRemoteName());
							}
							SshPacket packet = PacketFactory.newRequest((byte) 17);
							packet.writeEncodedString(abspath, getEncoding());
							if (this.negotiatedVersion >= 4) packet.writeInt(65535);
							this.sendSftpPacket(packet);
							rf.transfer.addRequest(this.requestId);
							rf.transfer.setState(2);
						} else if (rf.transfer.getState() == 3 && !rf.transfer.isBusy()) {
							this.sendSftpPacket(PacketFactory.openRequest(this.remotePath, rf.getRemoteName(),
									this.currentAction, startByte,
									this.negotiatedVersion, this.transferMode,
									overwriteFlag, this.allowBackslashInName,
									PathConstants.SEPARATOR, getEncoding()));
							rf.transfer.addRequest(this.requestId);
							rf.transfer.setState(4);
						} else if (rf.transfer.getState() == 5 && !rf.transfer.isBusy()) {
							// The next read offset skips past the reads already outstanding. With
							// maxFileData 32768, offset 0 and a 100000-byte file, three pending
							// reads put the next one at 98304, which is sent; with four pending it
							// would be 131072, past the end, so nothing is sent. An unknown size
							// of zero, or an offset past the end, still allows a read when none is
							// pending, which is how the end-of-file status is obtained.
							long offset = rf.getOffset() + rf.transfer.getPendingCount() * maxFileData;
							if ((rf.getFileSize() == 0L || offset > rf.getFileSize()) && rf.transfer.getPendingCount() == 0 || offset <= rf.getFileSize()) {
								SshPacket packet = PacketFactory.newRequest((byte) 5);
								packet.writeBlob(rf.getHandle());
								packet.writeLong(offset);
								packet.writeInt(maxFileData);
								this.sendSftpPacket(packet);
								rf.transfer.addRequest(this.requestId);
							}
						} else if (rf.transfer.getState() == 6 && !rf.transfer.isBusy()) {
							SshPacket packet = PacketFactory.newRequest((byte) 4);
							packet.writeBlob(rf.getHandle());
							this.sendSftpPacket(packet);
							rf.transfer.addRequest(this.requestId);
							rf.transfer.setState(7);
						}

						this.doEvents();

						ComponentException error = null;
						try {
							if (this.responsePackets.size() > 0) {
								// the response belongs to the file with the oldest pending request
								int minReqId = this.requestId;
								for (int c = 0; c < rfArray.size(); c++) {
									RemoteFile temp = (RemoteFile) rfArray.get(c);
									if (temp.transfer.getPendingCount() > 0 && temp.transfer.getOldestRequestId() < minReqId) {
										rf = temp;
										minReqId = temp.transfer.getOldestRequestId();
									}
								}

								// In a queued packet byte 0 is the type and bytes 1-4 the id. A
								// head id above minReqId means the awaited reply has not arrived,
								// so the loop moves on without consuming anything.
								if (((SshPacket) this.responsePackets.get(0)).getInt(1) > minReqId) continue;

								// The attributes are kept for the open step, which copies the size
								// and times into the file.
								if (rf.transfer.getState() == 2) {
									SshPacket resp = this.receiveResponse(105, 0, minReqId, "Get file properties");
									rf.transfer.attributes = new FileAttributes(resp, this.negotiatedVersion);
									rf.transfer.removeRequest(minReqId);
									rf.transfer.setState(3);
								} else if (rf.transfer.getState() == 4) {
									rf.setHandle(this.receiveResponse(102, 0, minReqId, "Open remote file").readBlob());
									if (rf.transfer.attributes != null) {
										rf.setFileSize(rf.transfer.attributes.size);
										rf.setModifiedTime(rf.transfer.attributes.modifiedTime);
										rf.setAccessTime(rf.transfer.attributes.accessTime);
										rf.setCreationTime(rf.transfer.attributes.creationTime);
									}
									rf.transfer.removeRequest(minReqId);
									rf.transfer.setState(5);
								} else if (rf.transfer.getState() == 5) {
									// Status 1 is accepted, so an end-of-file status comes back as
									// a packet instead of an error.
									SshPacket resp = this.receiveResponse(103, 1, minReqId, "Read remote file");
									rf.transfer.removeRequest(minReqId);
									if (getMessageType(resp) == 103) {
										boolean aborted = false;
										byte[] contents = resp.readBlob();

										// cut the data at the transfer limit
										if (rf.transferLimit > 0L && contents.length + rf.getBytesReceived() > rf.transferLimit) {
											contents = StringUtil.subArray(contents, 0, (int) (rf.transferLimit - rf.getBytesReceived()));
											aborted = true;
										}
										rf.setOffset(rf.getOffset() + contents.length);
										rf.addBytesReceived(contents.length);
										OutputStream out = rf.getOutputStream();
										if (out != null) {
											// In ASCII mode server line endings are rewritten to
											// local ones as they are written, while the remote
											// offset still advances by the bytes received.
											if (this.transferMode == 1 && PacketFactory.eolsDiffer(localEol, serverEol)) {
												PacketFactory.writeTranslated(out, contents, serverEol, localEol);
											} else {
												out.write(contents);
											}
										}
										// The percentage uses the remote offset: 65536 of 100000
										// bytes gives 65, and an unknown size gives -1. The
										// listener may set the abort flag to end the file early.
										int currentPercent = rf.getFileSize() != 0L ? (int) ((double) rf.getOffset() / rf.getFileSize() * 100.0) : -1;
										boolean[] abortHolder = {aborted};
										notifyProgress(1, rf.getLocalName(), rf.getRemoteName(), rf.getOffset(), currentPercent, contents, abortHolder);
										if (abortHolder[0]) {
											rf.transfer.setState(6);
										}
									} else if (getMessageType(resp) == 101 && lastStatusCode == 1) {
										// end of file
										rf.transfer.setState(6);
									}
								} else if (rf.transfer.getState() == 7) {
									// Status 1 is accepted here as well. The file is done only
									// when the close status has arrived and no requests remain.
									SshPacket resp = this.receiveResponse(103, 1, minReqId, "Close file handle");
									rf.transfer.removeRequest(minReqId);
									if (getMessageType(resp) == 101 && rf.transfer.getPendingCount() == 0) {
										rf.transfer.setState(10);
									}
								}
							}
						} catch (ComponentException de) {
							error = de;
						} catch (IOException ex) {
							String msg = "Cannot write LocalFile: " + ComponentException.describe(ex);
							error = new ComponentException(304, msg);
						}

						boolean isDone = false;
						// A done or failed file is closed locally; a status failure (1103) also
						// deletes the local file.
						if (rf.transfer.getState() == 10 || error != null) {
							rf.close();
							if (error != null && error.getCode() == 1103) {
								new File(rf.getLocalName()).delete();
							}
							isDone = true;
						}
						if (error != null) {
							// For a single file the error is thrown; for queued files it is
							// reported and the loop goes on with the others.
							if (throwOnError) throw error;
							notifyTransferEvent(error.getCode(), error.getMessage(), rf.getLocalName(), rf.getRemoteName());
						} else if (isDone) {
							notifyStatus(1, rf.getLocalName(), rf.getRemoteName());
							if (preserveFileTime) {
								setLocalModifiedTime(rf.getLocalName(), rf.getModifiedTime(), rf.getCreationTime(), rf.getAccessTime());
							}
						}
					}

					// Closed, done or marked-closed files are removed in place; i advances only
					// past the files kept.
					int i = 0;
					while (i < rfArray.size()) {
						RemoteFile rf = (RemoteFile) rfArray.get(i);
						if (!rf.isClosed() && rf.transfer.getState() != 10 && rf.transfer.getState() != 1) {
							i++;
							continue;
						}
						rfArray.removeElementAt(i);
					}
				}
			} finally {
				checkInterruptPoint();
				closeAllHandles(rfArray);
			}
		}
	}

	/**
	 * One read at a time per file: each pass sends SSH_FXP_READ at a file's offset and waits for
	 * the reply before moving on, so queued files get one block each in turn. A file ends on
	 * end-of-file status, the transfer limit, a listener abort or an error, after which its local
	 * side and remote handle are closed. Between passes the queue is refilled, and the loop ends
	 * when no files remain.
	 */
	private void syncDownload() {
		Vector rfArray = new Vector();
		boolean throwOnError = false;
		boolean singleFile = false;

		synchronized (this.syncLock) {
			if (transferQueue.size() > 0) {
				this.queueTransfers(rfArray);
			} else {
				singleFile = true;
				throwOnError = true;
				RemoteFile rf = this.openRemoteFile(remoteFile, startByte);
				rf.transferLimit = transferLimit;
				try {
					if (outputStream != null) {
						rf.setOutputStream(outputStream, closeStreamAfterTransfer);
					} else {
						rf.openLocalFile(localFile, overwriteFlag);
					}
				} catch (ComponentException de) {
					try {
						rf.close();
						closeRemoteHandle(rf.getHandle());
					} catch (ComponentException de2) {
					}
					throw de;
				}

				rfArray.add(rf);
				notifyFileEvent(1, rf.getLocalName(), rf.getRemoteName());
				startByte = 0L;
			}
		}

		if (!isConnected()) {
			throw new ComponentException(32000, "Connection closed unexpectedly.");
		}

		synchronized (this.syncLock) {
			try {
				while (true) {
					boolean finished = false;
					for (int i = 0; i < rfArray.size(); i++) {
						if (!isConnected()) {
							throw new ComponentException(32000, "Connection closed unexpectedly.");
						}

						this.checkInterruptPoint();
						wakeWaiters();

						RemoteFile rf = (RemoteFile) rfArray.get(i);
						if (rf.isClosed()) {
							finished = true;
							continue;
						}

						ComponentException error = null;
						boolean aborted = false;
						try {
							SshPacket outPacket = PacketFactory.newRequest((byte) 5);
							outPacket.writeBlob(rf.getHandle());
							outPacket.writeLong(rf.getOffset());
							outPacket.writeInt(maxFileData);

							SshPacket inPacket = this.sendRequest(outPacket, (byte) 103, 1, "Read remote file");

							if (getMessageType(inPacket) == 103) {
								boolean limitReached = false;
								byte[] contents = inPacket.readBlob();

								// cut the data at the transfer limit
								if (rf.transferLimit > 0L && contents.length + rf.getBytesReceived() > rf.transferLimit) {
									contents = StringUtil.subArray(contents, 0, (int) (rf.transferLimit - rf.getBytesReceived()));
									limitReached = true;
								}
								rf.setOffset(rf.getOffset() + contents.length);
								rf.addBytesReceived(contents.length);
								OutputStream out = rf.getOutputStream();
								if (out != null) {
									if (transferMode == 1 && PacketFactory.eolsDiffer(localEol, serverEol)) {
										PacketFactory.writeTranslated(out, contents, serverEol, localEol);
									} else {
										out.write(contents);
									}
								}

								int currentPercent = rf.getFileSize() != 0L ? (int) ((double) rf.getOffset() / rf.getFileSize() * 100.0) : -1;
								boolean[] abortHolder = {limitReached};
								notifyProgress(1, rf.getLocalName(), rf.getRemoteName(), rf.getOffset(), currentPercent, contents, abortHolder);
								aborted = abortHolder[0];
							} else if (getMessageType(inPacket) == 101) {
								// end of file
								aborted = this.lastStatusCode == 1;
							}
						} catch (ComponentException de) {
							error = de;
						} catch (IOException ex) {
							String msg = "Cannot write LocalFile: " + ComponentException.describe(ex);
							error = new ComponentException(304, msg);
						}

						if (aborted || error != null) {
							finished = true;
							rf.close();
							// The remote close is skipped for error 201. If the close fails, that
							// failure becomes the error when there was none; otherwise it is
							// reported separately.
							if (error == null || error.getCode() != 201) {
								try {
									closeRemoteHandle(rf.getHandle());
								} catch (ComponentException de2) {
									if (error == null) {
										error = de2;
									} else {
										notifyTransferEvent(de2.getCode(), "Failed to close remote file: " + de2.getMessage(), rf.getLocalName(), rf.getRemoteName());
									}
								}
							}
						}

						if (error != null) {
							if (throwOnError) throw error;
							notifyTransferEvent(error.getCode(), error.getMessage(), rf.getLocalName(), rf.getRemoteName());
						} else if (aborted) {
							notifyStatus(1, rf.getLocalName(), rf.getRemoteName());
							if (preserveFileTime) {
								setLocalModifiedTime(rf.getLocalName(), rf.getModifiedTime(), rf.getCreationTime(), rf.getAccessTime());
							}
						}
					}

					int i = 0;
					// Closed files are purged only in a pass in which some file finished.
					while (finished && i < rfArray.size()) {
						if (((RemoteFile) rfArray.get(i)).isClosed()) {
							rfArray.removeElementAt(i);
							continue;
						}
						i++;
					}

					if (!singleFile) {
						// The lock is yielded briefly before the queue is topped up with further
						// pairs.
						this.yieldLock(1);
						this.queueTransfers(rfArray);
					}

					if (rfArray.size() <= 0) break;
					// Once more than one file is active, errors are reported instead of thrown,
					// and this holds for the rest of the action.
					throwOnError = throwOnError && rfArray.size() <= 1;
				}
			} finally {
				closeAllHandles(rfArray);
			}
		}
	}

	/**
	 * Pipelined upload using the download's state numbers plus 8 (send times) and 9 (awaiting
	 * times reply). An upload starts at open (3) and an append at stat (0), so the remote size can
	 * become the write offset. Blocks read from the source are sent as writes without waiting, and
	 * each write packet is kept by request id so a refused one can be sent again.
	 */
	private void asyncUpload() {
		Vector rfArray = new Vector();
		boolean throwOnError = false;
		boolean singleFile = false;
		synchronized (this.syncLock) {
			beginOperation();

			if (transferQueue.size() <= 0) {
				new Vector();
				throwOnError = true;
				singleFile = true;
				long[] length = {0L};
				InputStream fis = null;
				try {
					if (inputStream == null) {
						fis = RemoteFile.openForUpload(localFile, length, startByte);
					}
				} catch (ComponentException ioEx) {
					if (fis != null) {
						try {
							fis.close();
						} catch (IOException e) {
						}
					}
					throw ioEx;
				}

				RemoteFile rf = new RemoteFile(remoteFile, null);
				rf.transferLimit = transferLimit;
				rf.setOffset(startByte);
				rf.setLocalName(localFile);
				rf.setRemoteName(remoteFile);
				rf.transfer.setMaxOutstanding(maxOutstandingPackets);
				if (currentAction == 4) {
					rf.transfer.setState(3);
				} else if (currentAction == 5) {
					rf.transfer.setState(0);
				}

				try {
					if (inputStream != null) {
						try {
							// For a caller stream, startByte bytes are skipped first; a failed
							// skip is only reported. For an upload the size is the available count
							// plus startByte, so with startByte 1000 and 4000 available it is
							// 5000, and since bytesSent starts at 1000 the progress counts the
							// skipped part as sent.
							if (startByte > 0L) inputStream.skip(startByte);
						} catch (IOException ioex) {
							fireError(305, "Failed to skip '" + startByte + "' bytes for upload stream.");
						}
						rf.setInputStream("", inputStream, closeStreamAfterTransfer);
						try {
							rf.setFileSize(inputStream.available() + (currentAction == 4 ? startByte : 0L));
						} catch (Exception ex) {
						}
					} else {
						rf.setInputStream(localFile, fis, true);
						// For a local file the length from openForUpload is used, less startByte
						// for an append.
						rf.setFileSize(length[0] - (currentAction == 4 ? 0L : startByte));
					}

					if (currentAction == 4) rf.addBytesSent(startByte);
				} catch (ComponentException ioEx) {
					try {
						rf.close();
						closeRemoteHandle(rf.getHandle());
					} catch (ComponentException de2) {
					}
					throw ioEx;
				}

				rfArray.add(rf);
				notifyFileEvent(0, rf.getLocalName(), rf.getRemoteName());
			}
		}

		if (!isConnected()) {
			throw new ComponentException(32000, "Connection closed unexpectedly.");
		}

		byte[] buffer = new byte[maxFileData];
		byte[] sentData = null;
		ComponentException error = null;
		synchronized (this.syncLock) {
			try {
				while (transferQueue.size() > 0 || rfArray.size() > 0) {
					if (transferQueue.size() > 0) {
						if (interrupted && rfArray.size() == 0) break;

						while (!interrupted && transferQueue.size() >= 2 && rfArray.size() < simultaneousLimit) {
							if (!isConnected()) {
								throw new ComponentException(32000, "Connection closed unexpectedly.");
							}
							String remoteName = (String) transferQueue.get(0);
							String localName = (String) transferQueue.get(1);
							transferQueue.removeElementAt(0);
							transferQueue.removeElementAt(0);

							try {
								RemoteFile rf = new RemoteFile(remoteName, null);
								rf.setLocalName(localName);
								rf.setRemoteName(remoteName);
								rf.transfer.setMaxOutstanding(maxOutstandingPackets);
								if (currentAction == 4) {
									rf.transfer.setState(3);
								} else if (currentAction == 5) {
									rf.transfer.setState(0);
								}

								long[] length = {0L};
								InputStream fis = null;
								try {
									fis = RemoteFile.openForUpload(localName, length, 0L);
									rf.setInputStream(localName, fis, true);
									rf.setFileSize(length[0]);
									notifyFileEvent(0, rf.getLocalName(), rf.getRemoteName());
								} catch (ComponentException ioEx) {
									if (fis != null) {
										try {
											fis.close();
										} catch (IOException e) {
										}
									}
									throw ioEx;
								}
								if (rf != null) rfArray.add(rf);
							} catch (ComponentException de) {
								notifyTransferEvent(de.getCode(), de.getMessage(), localName, remoteName);
							}
						}
					}

					for (int i = 0; i < rfArray.size(); i++) {
						if (!isConnected()) {
							throw new ComponentException(32000, "Connection closed unexpectedly.");
						}

						RemoteFile rf = (RemoteFile) rfArray.get(i);
						if (rf.isClosed()) {
							rf.transfer.setState(1);
							continue;
						}

						// on interruption skip to closing the file
						if (interrupted && !rf.transfer.isBusy()) {
							if (3 < rf.transfer.getState() && rf.transfer.getState() < 6) {
								rf.transfer.setState(6);
							} else if (rf.transfer.getState() <= 3) {
								rf.transfer.setState(10);
							}
						}

						// send the next request of this file
						if (rf.transfer.getState() == 0 && !rf.transfer.isBusy()) {
							// A plain upload has no stat step, so a file found in state 0 moves
							// straight to open.
							if (currentAction != 5) {
								rf.transfer.setState(3);
								continue;
							}

							if (rf.getRemoteName().length() == 0) {
								throw new ComponentException(1107, "You must set RemoteFile before attempting a download or upload.");
							}
							String abspath = rf.getRemoteName();
							if (!abspath.startsWith(PacketFactory.normalizePath(allowBackslashInName, PathConstants.SEPARATOR))) {
								abspath = PacketFactory.joinPath(allowBackslashInName, remotePath, rf.getRemoteName());
							}

							SshPacket packet = PacketFactory.newRequest((byte) 17);
							packet.writeEncodedString(abspath, getEncoding());
							if (this.negotiatedVersion >= 4) packet.writeInt(65535);
							this.sendSftpPacket(packet);
							rf.transfer.addRequest(this.requestId);
							rf.transfer.setState(2);
						} else if (rf.transfer.getState() == 3 && !rf.transfer.isBusy()) {
							if (rf.getRemoteName().length() == 0) {
								throw new ComponentException(1107, "You must set RemoteFile before attempting a download or upload.");
							}
							this.sendSftpPacket(PacketFactory.openRequest(remotePath, rf.getRemoteName(),
									this.currentAction, startByte,
									this.negotiatedVersion, this.transferMode,
									overwriteFlag, this.allowBackslashInName,
									PathConstants.SEPARATOR, getEncoding()));
							rf.transfer.addRequest(this.requestId);
							rf.transfer.setState(4);
						} else if (rf.transfer.getState() == 5 && !rf.transfer.isBusy() && rf.transfer.refusedWrites.size() > 0) {
							// a write refused while others were outstanding goes again, at its own offset
							SshPacket packet = rf.transfer.refusedWrites.remove(0);
							this.sendSftpPacket(packet);
							rf.transfer.addRequest(this.requestId);
							// The resent packet keeps its original offset and data but receives a
							// new request id when it is sent.
							rf.transfer.writes.put(this.requestId, packet);
						} else if (rf.transfer.getState() == 5 && !rf.transfer.isBusy()) {
							// A real-time upload starts its idle deadline at the first read.
							if (realTimeUpload && rf.getDataDeadline() == null) {
								rf.setDataDeadline(RateLimiter.now().plusSeconds(realTimeAgeLimit));
							}

							try {
								// Each read fills at most one maxFileData buffer. The data is sent
								// without waiting and the offset advanced at once, so several
								// writes can be in flight for one file.
								int l = rf.getInputStream().read(buffer, 0, buffer.length);

								if (l <= 0) {
									// in real-time mode wait for more data
									if (realTimeUpload && rf.getDataDeadline().millisAfter(RateLimiter.now()) > 0) {
										continue;
									}
									// Once the source is exhausted, the file moves to close only
									// after every outstanding write has been acknowledged.
									if (rf.transfer.getPendingCount() == 0) {
										rf.transfer.setState(6);
									}
								} else {
									SshPacket packet = PacketFactory.newRequest((byte) 6);
									packet.writeBlob(rf.getHandle());
									packet.writeLong(rf.getOffset());

									if (transferMode == 1 && PacketFactory.eolsDiffer(localEol, serverEol)) {
										// ASCII mode rewrites local line endings into server ones,
										// and the size estimate grows by the difference so the
										// percentages stay right; a 1000-byte block that becomes
										// 1010 bytes adds 10.
										int ao = l;
										sentData = PacketFactory.translate(buffer, localEol, serverEol, l);
										l = sentData.length;
										packet.writeBlobRange(sentData, 0, l);
										if (!realTimeUpload) {
											rf.setFileSize(rf.getFileSize() + (l - ao));
										}
									} else {
										packet.writeBlobRange(buffer, 0, l);
										// sentData is a copy because buffer is reused by the next
										// read before the progress event for this write fires.
										sentData = new byte[l];
										System.arraycopy(buffer, 0, sentData, 0, l);
									}
									this.sendSftpPacket(packet);
									rf.transfer.addRequest(this.requestId);
									rf.transfer.writes.put(this.requestId, packet);
									rf.setOffset(rf.getOffset() + l);
									rf.addBytesSent(l);
								}
							} catch (ComponentException ex) {
								error = ex;
							} catch (IOException ex) {
								String msg = "Cannot read LocalFile: " + ComponentException.describe(ex);
								error = new ComponentException(305, msg);
							}
						} else if (rf.transfer.getState() == 6 && !rf.transfer.isBusy()) {
							SshPacket packet = PacketFactory.newRequest((byte) 4);
							packet.writeBlob(rf.getHandle());
							this.sendSftpPacket(packet);
							rf.transfer.addRequest(this.requestId);
							rf.transfer.setState(7);
						} else if (rf.transfer.getState() == 8 && !rf.transfer.isBusy()) {
							this.sendSftpPacket(buildTimesRequest(rf));
							rf.transfer.addRequest(this.requestId);
							rf.transfer.setState(9);
						}

						this.doEvents();

						try {
							if (this.responsePackets.size() > 0) {
								// the response belongs to the file with the oldest pending request
								int minReqId = this.requestId;
								for (int c = 0; c < rfArray.size(); c++) {
									RemoteFile temp = (RemoteFile) rfArray.get(c);
									if (temp.transfer.getPendingCount() > 0 && temp.transfer.getOldestRequestId() < minReqId) {
										rf = temp;
										minReqId = temp.transfer.getOldestRequestId();
									}
								}

								if (((SshPacket) this.responsePackets.get(0)).getInt(1) > minReqId) continue;

								if (rf.transfer.getState() == 2) {
									try {
										// A failed stat is ignored because the remote file may not
										// exist yet; the file then keeps its starting offset.
										SshPacket resp = this.receiveResponse(105, 0, minReqId, "Get file properties");
										rf.transfer.attributes = new FileAttributes(resp, this.negotiatedVersion);
									} catch (ComponentException de) {
										// the remote file may not exist yet
									}
									rf.transfer.removeRequest(minReqId);
									rf.transfer.setState(3);
								} else if (rf.transfer.getState() == 4) {
									SshPacket resp;
									// For a single file an open failure is thrown. A queued file
									// that cannot be opened has its input closed, is marked done
									// and reported, and the others continue.
									if (singleFile) {
										resp = this.receiveResponse(102, 0, minReqId, "Open remote file");
									} else {
										try {
											resp = this.receiveResponse(102, 0, minReqId, "Open remote file");
										} catch (ComponentException de) {
											// a queued file that cannot be opened is skipped
											if (rf.getInputStream() != null) {
												try {
													rf.getInputStream().close();
												} catch (IOException ioex) {
												}
											}
											rf.transfer.removeRequest(minReqId);
											rf.transfer.setState(10);
											notifyTransferEvent(de.getCode(), de.getMessage(), rf.getLocalName(), rf.getRemoteName());
											continue;
										}
									}

									if (error == null) {
										rf.setHandle(resp.readBlob());
										if (currentAction == 5 && rf.transfer.attributes != null) {
											rf.setOffset(rf.transfer.attributes.size);
										}
										rf.transfer.setState(5);
									}
									// startByte is consumed after the first open reply, so queued
									// files start at zero.
									startByte = 0L;
									rf.transfer.removeRequest(minReqId);
								} else if (rf.transfer.getState() == 5) {
									try {
										receiveResponse(101, 0, minReqId, "Write remote file");
									} catch (ComponentException de2) {
										// A refused write (1103) while other writes are
										// outstanding lowers this file's cap to the current
										// pending count and queues the packet to be sent again.
										// With no writes outstanding, the refusal is rethrown and
										// ends the file.
										if (de2.getCode() == 1103) {
											SshPacket refused = rf.transfer.writes.get(minReqId);
											rf.transfer.removeRequest(minReqId);
											if (rf.transfer.getPendingCount() > 0) {
												rf.transfer.setMaxOutstanding(rf.transfer.getPendingCount());
												rf.transfer.refusedWrites.add(refused);
												continue;
											}
										}
										throw de2;
									}

									rf.transfer.removeRequest(minReqId);
									// The progress counts acknowledged data against the size;
									// real-time uploads report -1 because their final size is not
									// known.
									int currentPercent = rf.getFileSize() != 0L && !realTimeUpload ? (int) ((double) rf.getBytesSent() / rf.getFileSize() * 100.0) : -1;
									boolean[] abortHolder = {false};
									notifyProgress(0, rf.getLocalName(), rf.getRemoteName(), rf.getBytesSent(), currentPercent, sentData, abortHolder);
									if (abortHolder[0]) {
										rf.transfer.setState(6);
									}
									if (realTimeUpload) {
										rf.setDataDeadline(RateLimiter.now().plusSeconds(realTimeAgeLimit));
									}
								} else if (rf.transfer.getState() == 7) {
									SshPacket resp = receiveResponse(103, 1, minReqId, "Close file handle");
									rf.transfer.removeRequest(minReqId);
									if (getMessageType(resp) == 101 && rf.transfer.getPendingCount() == 0) {
										// File times are set only after a clean close, never after
										// an interruption.
										if (preserveFileTime && !interrupted) {
											rf.transfer.setState(8);
										} else {
											rf.transfer.setState(10);
										}
									}
								} else if (rf.transfer.getState() == 9) {
									SshPacket resp = this.receiveResponse(101, 0, minReqId, "Set file properties");
									rf.transfer.removeRequest(minReqId);
									if (getMessageType(resp) == 101 && rf.transfer.getPendingCount() == 0) {
										rf.transfer.setState(10);
									}
								}
							}
						} catch (ComponentException de) {
							error = de;
						}

						boolean isDone = false;
						if (rf.transfer.getState() == 10 || error != null) {
							rf.close();
							isDone = true;
						}

						if (error != null) {
							if (throwOnError) throw error;
							notifyTransferEvent(error.getCode(), error.getMessage(), rf.getLocalName(), rf.getRemoteName());
							error = null;
						} else if (isDone) {
							notifyStatus(0, rf.getLocalName(), rf.getRemoteName());
						}
					}

					int i = 0;
					while (i < rfArray.size()) {
						RemoteFile rf = (RemoteFile) rfArray.get(i);
						if (!rf.isClosed() && rf.transfer.getState() != 10 && rf.transfer.getState() != 1) {
							i++;
							continue;
						}
						rfArray.removeElementAt(i);
					}
				}
			} finally {
				checkInterruptPoint();
				closeAllHandles(rfArray);
			}
		}
	}

	/**
	 * Non-pipelined upload for a single file or for queued pairs. For a single file,
	 * pendingRequests holds the ids of writes sent but not yet confirmed: each write goes out at
	 * once, replies already queued are read off, and all outstanding ones are collected before the
	 * handle is closed. Queued files use sendRequest and wait for each write's status. The first
	 * write error is kept and reported when the file ends.
	 */
	private void syncUpload() {
		Vector rfArray = new Vector();
		boolean throwOnError = false;
		// ids of write requests whose status has not been read yet; null when writes wait for their status
		Vector pendingRequests = null;
		synchronized (this.syncLock) {
			beginOperation();

			if (transferQueue.size() > 0) {
				this.queueTransfers(rfArray);
			} else {
				pendingRequests = new Vector();
				throwOnError = true;
				long[] length = {0L};
				InputStream fis = null;
				try {
					if (inputStream == null) {
						fis = RemoteFile.openForUpload(localFile, length, startByte);
					}
				} catch (ComponentException ioEx) {
					if (fis != null) {
						try {
							fis.close();
						} catch (IOException e) {
						}
					}
					throw ioEx;
				}

				RemoteFile rf;
				try {
					// If the remote open fails, the local file and, when closeStreamAfterTransfer
					// is set, the caller stream are closed before rethrowing.
					rf = this.openRemoteFile(remoteFile, startByte);
				} catch (ComponentException ioEx) {
					if (fis != null) {
						try {
							fis.close();
						} catch (IOException e) {
						}
					}
					if (inputStream != null && closeStreamAfterTransfer) {
						try {
							inputStream.close();
						} catch (IOException e) {
						}
					}
					throw ioEx;
				}

				try {
					if (inputStream != null) {
						try {
							if (startByte > 0L) inputStream.skip(startByte);
						} catch (IOException ioex) {
							fireError(305, "Failed to skip '" + startByte + "' bytes for upload stream.");
						}
						rf.setInputStream("", inputStream, closeStreamAfterTransfer);
						try {
							rf.setFileSize(inputStream.available() + (currentAction == 4 ? startByte : 0L));
						} catch (IOException ex) {
						}
					} else {
						rf.setInputStream(localFile, fis, true);
						rf.setFileSize(length[0] - (currentAction == 4 ? 0L : startByte));
					}

					if (currentAction == 4) rf.addBytesSent(startByte);
				} catch (ComponentException ioEx) {
					try {
						rf.close();
						closeRemoteHandle(rf.getHandle());
					} catch (ComponentException de2) {
					}
					throw ioEx;
				}

				rfArray.add(rf);
				notifyFileEvent(0, rf.getLocalName(), rf.getRemoteName());
				startByte = 0L;
			}
		}

		if (!isConnected()) {
			throw new ComponentException(32000, "Connection closed unexpectedly.");
		}

		synchronized (this.syncLock) {
			try {
				byte[] buffer = new byte[maxFileData];
				while (true) {
					boolean finished = false;
					for (int i = 0; i < rfArray.size(); i++) {
						if (!isConnected()) {
							throw new ComponentException(32000, "Connection closed unexpectedly.");
						}

						this.checkInterruptPoint();
						wakeWaiters();

						RemoteFile rf = (RemoteFile) rfArray.get(i);
						if (rf.isClosed()) {
							finished = true;
							continue;
						}

						if (realTimeUpload && rf.getDataDeadline() == null) {
							rf.setDataDeadline(RateLimiter.now().plusSeconds(realTimeAgeLimit));
						}

						ComponentException error = null;
						boolean done = false;
						try {
							int l = rf.getInputStream().read(buffer, 0, buffer.length);

							if (l <= 0) {
								// in real-time mode wait for more data
								if (realTimeUpload && rf.getDataDeadline().millisAfter(RateLimiter.now()) > 0) {
									continue;
								}
								done = true;
							}
							if (!done) {
								SshPacket packet = PacketFactory.newRequest((byte) 6);
								packet.writeBlob(rf.getHandle());
								packet.writeLong(rf.getOffset());

								byte[] sentData;
								if (transferMode == 1 && PacketFactory.eolsDiffer(localEol, serverEol)) {
									int ao = l;
									sentData = PacketFactory.translate(buffer, localEol, serverEol, l);
									l = sentData.length;
									packet.writeBlobRange(sentData, 0, l);
									if (!realTimeUpload) {
										rf.setFileSize(rf.getFileSize() + (l - ao));
									}
								} else {
									packet.writeBlobRange(buffer, 0, l);
									sentData = new byte[l];
									System.arraycopy(buffer, 0, sentData, 0, l);
								}

								this.lastStatusCode = 0;
								if (pendingRequests != null) {
									this.sendSftpPacket(packet);
									pendingRequests.addElement(new Integer(this.requestId));
									// Only replies that have already arrived are consumed here, in
									// send order, so the loop does not block on the write just
									// sent.
									while (this.responsePackets.size() > 0) {
										try {
											receiveResponse(101, 0, ((Integer) pendingRequests.elementAt(0)).intValue(), "Write remote file");
										} catch (ComponentException de) {
											if (error == null) {
												error = de;
											}
										} finally {
											// The id is removed even when its status is an error,
											// so the next reply is matched to the next id.
											pendingRequests.removeElementAt(0);
										}
									}
								} else {
									this.sendRequest(packet, (byte) 101, 0, "Write remote file");
								}

								rf.setOffset(rf.getOffset() + l);
								rf.addBytesSent(l);
								int currentPercent = rf.getFileSize() != 0L && !realTimeUpload ? (int) ((double) rf.getBytesSent() / rf.getFileSize() * 100.0) : -1;
								boolean[] abortHolder = {false};
								notifyProgress(0, rf.getLocalName(), rf.getRemoteName(), rf.getBytesSent(), currentPercent, sentData, abortHolder);
								done = abortHolder[0];
								if (realTimeUpload) {
									rf.setDataDeadline(RateLimiter.now().plusSeconds(realTimeAgeLimit));
								}
							}
						} catch (ComponentException ex) {
							error = ex;
						} catch (IOException ex) {
							String msg = "Cannot read LocalFile: " + ComponentException.describe(ex);
							error = new ComponentException(305, msg);
						}

						SshPacket timesRequest = null;
						if (done || error != null) {
							finished = true;
							// The times request is built only after a clean finish with
							// preserveFileTime set, and sent once the file's status has been
							// reported.
							if (error == null && done && preserveFileTime) {
								timesRequest = buildTimesRequest(rf);
							}
							rf.close();
							try {
								// collect the status of all outstanding writes before closing
								while (pendingRequests != null && pendingRequests.size() > 0) {
									try {
										receiveResponse(101, 0, ((Integer) pendingRequests.elementAt(0)).intValue(), "Write remote file");
									} catch (ComponentException de) {
										if (error == null) {
											error = de;
										}
									} finally {
										pendingRequests.removeElementAt(0);
									}
								}
								// Setting it to null also enables the queue polling further down.
								pendingRequests = null;
								closeRemoteHandle(rf.getHandle());
							} catch (ComponentException de2) {
								error = de2;
							}
						}

						if (error != null) {
							if (throwOnError) throw error;
							notifyTransferEvent(error.getCode(), error.getMessage(), rf.getLocalName(), rf.getRemoteName());
						} else if (done) {
							if (timesRequest != null) {
								try {
									sendRequest(timesRequest, (byte) 101, 0, "Set file properties");
								} catch (Exception ex) {
									fireError(1100, "Failed to set remote file times. (" + ComponentException.describe(ex) + ")");
								}
							}
							notifyStatus(0, rf.getLocalName(), rf.getRemoteName());
						}
					}

					int i = 0;
					while (finished && i < rfArray.size()) {
						if (((RemoteFile) rfArray.get(i)).isClosed()) {
							rfArray.removeElementAt(i);
							continue;
						}
						i++;
					}

					// Queued files are drawn only while no single-file pipeline is active.
					if (pendingRequests == null) {
						this.yieldLock(1);
						this.queueTransfers(rfArray);
					}

					if (rfArray.size() <= 0) break;
					throwOnError = throwOnError && rfArray.size() <= 1;
				}
			} finally {
				closeAllHandles(rfArray);
			}
		}
	}

	/**
	 * Builds the request that sets the remote file time from the local file.
	 */
	private SshPacket buildTimesRequest(RemoteFile rf) {
		// Version 4 and later set the times through the file handle with SSH_FXP_FSETSTAT; older
		// versions use SSH_FXP_SETSTAT with the path joined to remotePath. The attributes carry
		// the local file's last-modified time with flags value 56. On failure an error event fires
		// and whatever packet was built, possibly null, is returned.
		SshPacket packet = null;
		try {
			if (negotiatedVersion >= 4) {
				packet = PacketFactory.newRequest((byte) 10);
				packet.writeBlob(rf.getHandle());
			} else {
				String abspath = PacketFactory.joinPath(allowBackslashInName, this.remotePath, rf.getRemoteName());
				packet = PacketFactory.newRequest((byte) 9);
				packet.writeEncodedString(abspath, getEncoding());
			}
			FileAttributes mode = new FileAttributes();
			File inFile = new File(rf.getLocalName());
			mode.setFlags(56);
			mode.setTimes(inFile.lastModified());
			mode.write(packet, negotiatedVersion);
		} catch (Exception ex) {
			fireError(1100, "Failed to set remote file times. (" + ComponentException.describe(ex) + ")");
		}
		return packet;
	}

	/**
	 * Throws when the running transfer was interrupted.
	 */
	private void checkInterruptPoint() {
		// Waits on syncLock with a limit of 1 before testing the flag, and throws 301 if
		// interrupted; when checkInterrupt is off it does nothing.
		if (checkInterrupt) {
			synchronized (syncLock) {
				ChannelRegistry.waitOn(this.syncLock, 1);
				if (interrupted) {
					throw new ComponentException(301, "Interrupted.");
				}
			}
		}
	}

	/**
	 * /home/u becomes /home/u/, while /home/u/, ".", ".." and empty paths are returned unchanged,
	 * as is every path when normalizeRemotePath is off.
	 */
	private String addTrailingSlash(String path) {
		return !StringUtil.isNullOrEmpty(path)
				&& normalizeRemotePath
				&& !path.endsWith("/")
				&& !path.endsWith(".")
				&& !path.endsWith("..") ? path + "/" : path;
	}

	/**
	 * Canonicalizes the given remote path, and returns the new path.
	 */
	private String canonicalizePath(String path) {
		// Sends SSH_FXP_REALPATH with status 2 accepted and turns that status into error 1106.
		// Otherwise it returns the reply's first name with a separator appended if missing, so
		// /home/u comes back as /home/u/.
		SshPacket packet = PacketFactory.newRequest((byte) 16);
		packet.writeEncodedString(path, getEncoding());
		if (this.realPathControl == 2 || this.realPathControl == 3) {
			packet.writeByte((byte) this.realPathControl);
		}
		SshPacket response = sendRequest(packet, (byte) 104, 2, "Canonicalize path");
		if (this.lastStatusCode == 2) {
			String msg = "Cannot resolve path \"" + path + "\": path does not exist.";
			throw new ComponentException(1106, msg);
		}
		response.readInt(); // count
		String fullPath = response.readEncodedString(getEncoding());
		if (!fullPath.endsWith(PathConstants.SEPARATOR)) {
			fullPath += PathConstants.SEPARATOR;
		}
		return fullPath;
	}

	/**
	 * Whether the current remote file exists.
	 */
	public boolean remoteFileExists() {
		return fileExists(this.remoteFile);
	}

	/**
	 * Returns false when not connected. Otherwise it sends SSH_FXP_STAT with status 2 accepted: an
	 * attributes reply or an OK status gives true, status 2 gives false, and any other failure is
	 * thrown as 1103.
	 */
	public boolean fileExists(String path) {
		if (!isConnected()) return false;

		String f = path;
		if (!f.startsWith(PacketFactory.normalizePath(allowBackslashInName, PathConstants.SEPARATOR))) {
			f = PacketFactory.joinPath(allowBackslashInName, remotePath, f);
		}
		SshPacket outPacket = PacketFactory.newRequest((byte) 17);
		outPacket.writeEncodedString(f, getEncoding());
		if (this.negotiatedVersion >= 4) outPacket.writeInt(0);
		SshPacket inPacket = this.sendRequest(outPacket, (byte) 105, 2, "Get file properties");
		if (getMessageType(inPacket) == 101) {
			return this.lastStatusCode != 2;
		}
		return getMessageType(inPacket) == 105;
	}

	public FileAttributes getFileAttributes() {
		// The attributes are fetched lazily and cached. Action 13 sends nothing itself and reaches
		// the attribute fetch at the end of executeAction; under suppressErrors a failure leaves
		// the cache null.
		if (this.fileAttributes == null) {
			if (useChannel) {
				fileAttributes = shellChannel.getFileAttributes(false);
			} else {
				doAction(13);
			}
		}
		return this.fileAttributes;
	}

	/**
	 * Sets the attributes to apply to the remote file.
	 */
	public void setFileAttributes(FileAttributes attributes) {
		this.fileAttributes = attributes;
	}

	public String formatTime(long time) {
		return PacketFactory.formatTime(time, fileTimeFormat, "MM/dd/yyyy HH:mm:ss", useServerFileTime);
	}

	private void setLocalModifiedTime(String file, long modifiedTime, long creationTime, long accessTime) {
		// Only the modified time is applied, and only when it is positive; the creation and access
		// times are accepted but not used.
		File inFile = new File(file);
		if (modifiedTime > 0L) {
			try {
				inFile.setLastModified(modifiedTime);
			} catch (Exception ex) {
				fireError(1100, "Failed to set last modified time. (file: " + file + ")");
			}
		}
	}

	@Override
	public void fireConnected(int tunnelId, String text) {
		if (listener != null) listener.onConnected(tunnelId, text);
	}

	/**
	 * Splits the incoming channel data into length-prefixed SFTP packets.
	 */
	@Override
	protected void onChannelData(ChannelBase channel, SshPacket data) {
		// Rebuilds SFTP packets from channel chunks of any size. The first int of data is the
		// chunk's byte count; state 0 collects the 4-byte length, possibly across several calls,
		// and state 1 copies body bytes until the announced length is reached. One chunk may end
		// mid-packet or hold several packets. Each complete packet has its type byte consumed, is
		// queued for receiveResponse, and the waiters on syncLock are woken.
		int remaining = data.readInt();

		while (remaining > 0) {
			switch (this.parseState) {
			case 0: {
				int count = Math.min(remaining, 4 - this.headerPos);
				data.readInto(this.headerBuffer, this.headerPos, count);
				this.headerPos += count;
				remaining -= count;
				if (this.headerPos < 4) {
					continue;
				}
				this.payloadLength = StringUtil.readInt(this.headerBuffer, 0);
				// A length with the top bit set reads as negative and is rejected, with its
				// unsigned value shown in the message.
				if (this.payloadLength < 0) {
					throw new ComponentException(1105, "Received invalid packet length from server (" + (this.payloadLength & 0xffffffffL) + ").");
				}
				this.payloadPos = 0;
				this.parseState = 1;
				continue;
			}
			default: {
				int count = Math.min(remaining, this.payloadLength - this.payloadPos);
				ensurePayloadCapacity(this.payloadPos + count);
				data.readInto(this.payloadBuffer, this.payloadPos, count);
				this.payloadPos += count;
				remaining -= count;
				if (this.payloadPos == this.payloadLength) {
					SshPacket packet = new SshPacket(this.payloadBuffer, 0, this.payloadLength);
					packet.readByte();
					PacketFactory.enqueue(packet, this.responsePackets);
					headerPos = 0;
					parseState = 0;
					ChannelRegistry.notifyWaiters(syncLock);
				}
				continue;
			}
			}
		}
	}

	/**
	 * Grows the payload buffer as packet data arrives, up to the announced packet length.
	 */
	private void ensurePayloadCapacity(int needed) {
		// Growth doubles the buffer but is capped at the announced length. With a 32768-byte
		// buffer, a 100000-byte packet and 40000 bytes needed, the buffer grows to 65536 and later
		// to 100000; the bytes already received are copied over.
		if (needed <= this.payloadBuffer.length) return;
		int size = (int) Math.min((long) this.payloadLength, Math.max((long) needed, 2L * this.payloadBuffer.length));
		byte[] grown = new byte[size];
		System.arraycopy(this.payloadBuffer, 0, grown, 0, this.payloadPos);
		this.payloadBuffer = grown;
	}

	@Override
	public void fireServerHostKey(String host, int port, String fingerprint, String keyAlgorithm) {
		if (listener != null) listener.onServerHostKey(host, port, fingerprint);
	}

	@Override
	protected void onChannelClosed(ChannelBase channel) {
		// A channel that closes outside a deliberate disconnect takes the whole connection down.
		super.onChannelClosed(channel);
		if (!disconnecting) closeConnection(false, false);
	}

	public void addDirectoryEntry(DirectoryEntry entry) {
		// An entry whose name equals a lower-cased ignore entry is dropped. Kept entries are
		// stored and passed to onDirList, so channel-mode listings end up in the same list as
		// direct ones.
		for (int i = 0; i < ignoreEntries.length; i++) {
			if (entry.getFileName().equals(ignoreEntries[i].toLowerCase())) {
				return;
			}
		}
		directoryEntries.addElement(entry);
		if (listener != null) listener.onDirList(entry.getLongName(), entry.getFileName(),
				entry.isDirectory(), entry.getFileSize(), entry.getFileTime(), entry.isSymlink());
	}

	@Override
	public void fireDisconnected(int tunnelId, String text) {
		if (listener != null) listener.onDisconnected(tunnelId, text);
	}

	public void notifyStatus(int direction, String localName, String remoteName) {
		if (listener != null) listener.onEndTransfer(direction, localName, remoteName);
	}

	@Override
	public void fireError(int code, String message) {
		// Errors without file context reach the listener's onError with empty file names.
		notifyTransferEvent(code, message, "", "");
	}

	public void notifyTransferEvent(int error, String message, String localName, String remoteName) {
		if (listener != null) {
			listener.onError(error, message, localName, remoteName);
		}
	}

	public void notifyFileEvent(int direction, String localName, String remoteName) {
		if (listener != null) listener.onStartTransfer(direction, localName, remoteName);
	}

	public void notifyProgress(int direction,
			String localName,
			String remoteName,
			long bytesTransferred,
			int percentDone,
			byte[] data,
			boolean[] abort) {
		if (listener != null) listener.onTransfer(
				direction, localName, remoteName, bytesTransferred,
				percentDone, data, abort);
	}

	@Override
	public String P() {
		return "";
	}

	/**
	 * The channel callbacks below are relayed to the same listener events that direct mode fires,
	 * so callers see one event stream in either mode.
	 */
	@Override
	public void onChannelError(String channelId, int code, String message, String localName, String remoteName) {
		notifyTransferEvent(code, message, localName, remoteName);
	}

	@Override
	public void onChannelTransfer(String channelId, int direction, String localName, String remoteName, String length,
			long bytesTransferred, int percentDone, byte[] buf, boolean[] abort) {
		notifyProgress(direction, localName, remoteName, bytesTransferred, percentDone, buf, abort);
	}

	@Override
	public void onChannelStartTransfer(String channelId, int direction, String localName, String remoteName, String status, String[] files) {
		notifyFileEvent(direction, localName, remoteName);
	}

	@Override
	public void onChannelEndTransfer(String channelId, int direction, String localName, String remoteName, String status) {
		notifyStatus(direction, localName, remoteName);
	}

	@Override
	public void onChannelDirList(String channelId, DirectoryEntry entry) {
		addDirectoryEntry(entry);
	}

	@Override
	public void a(String channelId, int code, String v1, String v2, String v3, String v4) {}

	@Override
	public void b(String channelId, int code, String v1, String v2, String v3, String v4) {}

	@Override
	public void c(String channelId, int code, String v1, String v2, String v3, String v4) {}

	@Override
	public void c(String channelId, int code, String v1, String v2, String v3) {}

	@Override
	public void d(String channelId, int code, String v1, String v2, String v3) {}

	@Override
	public void b(String channelId, int code, String v1, String v2) {}

	@Override
	public void c(String channelId, int code, String v1, String v2) {}

	@Override
	public void e(String channelId, int code, String v1, String v2, String v3) {}

	@Override
	public void d(String channelId, int code, String v1, String v2, String v3, String v4) {}

	@Override
	public void f(String channelId, int code, String v1, String v2, String v3) {}
}
