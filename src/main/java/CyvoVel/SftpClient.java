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

	private int protocolVersion = 3;

	/**
	 * The way a file is transferred: 0 for binary, 1 for ASCII (EOL translation).
	 */
	private int transferMode = 0;

	private boolean writeBusy = false;
	private boolean awaitingResponse = false;
	private boolean interrupted = false;
	private int lastStatusCode = 0;
	private int lastResponseId = 0;
	private int currentAction = 0;
	private Channel sessionChannel = null;

	private boolean realPathEnabled = true;

	private String remotePath = "";

	private String remoteFile = "";

	private String targetPath = "";

	/**
	 * The file on the local system that is uploaded or downloaded.
	 */
	private String localFile = "";

	private boolean ignoreMaskCase = true;

	private OutputStream outputStream = null;
	private InputStream inputStream = null;

	/**
	 * The starting byte position for a file upload or download.
	 */
	private long startByte = 0L;

	/**
	 * The number of bytes to transfer during a file download or upload.
	 */
	private long transferLimit = 0L;

	private int maxFileData = 0;

	// incoming packet parsing
	private byte[] headerBuffer = null;
	private int headerPos = 0;
	private int payloadLength = 0;
	private byte[] payloadBuffer = null;
	private int payloadPos = 0;
	private Vector responsePackets = new Vector();
	private int parseState = 0;  /* 0=length, 1=payload */

	private int requestId = 0;
	private byte[] remoteDirHandle = bo_2;
	private FileAttributes fileAttributes = null;
	private String fileTimeFormat = "";

	private Vector directoryEntries = new Vector();
	private boolean overwriteFlag = false;

	private boolean allowBackslashInName = false;

	/**
	 * Whether transfers use several outstanding (asynchronous) packets.
	 */
	private boolean asyncTransfer = true;

	private boolean preserveFileTime = false;
	private int maxOutstandingPackets = 8;
	private SftpEventSink listener = null;
	private byte[] serverEol = ProtocolConstants.bs;
	private byte[] localEol = ProtocolConstants.bv;

	private boolean realTimeUpload = false;
	private boolean checkInterrupt = true;
	private int realTimeAgeLimit = 1;

	// pairs of remote name and local name waiting to be transferred
	private Vector transferQueue = new Vector();
	private int simultaneousLimit = 5;

	private int realPathControl = 1;

	private int channelTimeoutMillis = 2000;

	private String[] ignoreEntries = new String[0];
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

	private SessionChannel shellChannel = null;

	/**
	 * When true, errors of an action are reported but not thrown.
	 */
	private boolean suppressErrors = false;

	private boolean getSymLinkAttrs = false;

	private boolean autoReconnect = true;
	private boolean normalizeRemotePath = true;

	/**
	 * Whether operations are delegated to a session channel.
	 */
	private boolean useChannel = false;

	private DnsException pendingError = null;

	private boolean channelOpening = false;

	private boolean useFxpStat = true;
	private boolean useServerFileTime = false;
	private FileAttributes currentEntry = null;

	/**
	 * Constructs an SFTP client.
	 * @param eventListener receives the events.
	 * @param userData reserved.
	 */
	public SftpClient(Object eventListener, Object userData) {
		super(eventListener, userData);
		if (eventListener instanceof SftpEventSink) listener = (SftpEventSink) eventListener;
		resetState();
		i(false);
	}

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
		this.remoteDirHandle = bo_2;
		this.fileAttributes = null;
		this.fileTimeFormat = "";
		this.directoryEntries = new Vector();
		this.overwriteFlag = false;
		this.allowBackslashInName = false;
		this.asyncTransfer = true;
		this.preserveFileTime = false;
		this.maxOutstandingPackets = 8;
		this.serverEol = ProtocolConstants.bs;
		this.localEol = ProtocolConstants.bv;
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
		o(true);
		n(true);
		setMaxFileData(32768);
		aT("UTF8");
	}

	/**
	 * Assigns the object which receives the events.
	 */
	@Override
	public void a(Object eventListener) {
		if (eventListener instanceof SftpEventSink) this.listener = (SftpEventSink) eventListener;
		super.a(eventListener);
	}

	/**
	 * Performs the given action directly.
	 */
	public void doAction(int action) {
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
		this.maxFileData = Math.max(4096, Math.min(maxPacketData, 131072));
		this.payloadBuffer = new byte[Math.max(maxFileData + 256, 32768)];
	}

	public int getMaxFileData() {
		return this.maxFileData;
	}

	private String getLocalEol() {
		return StringUtil.m(localEol);
	}

	private void setLocalEol(String eol) {
		localEol = StringUtil.k(eol);
	}

	private String getServerEol() {
		return StringUtil.m(serverEol);
	}

	private void setServerEol(String eol) {
		serverEol = StringUtil.k(eol);
	}

	/**
	 * Specifies the transfer mode: 0 for binary, 1 for ASCII.
	 */
	public void setTransferMode(int mode) {
		if (mode != 0 && mode != 1)
			throw new DnsException(202, "TransferMode must be either tmBinary or tmASCII.");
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
		if (shellChannel != null) shellChannel.a(set);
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
		if (this.useChannel) {
			this.shellChannel.d(filename);
		} else {
			this.remoteFile = filename;
		}
		this.fileAttributes = null;
	}

	public String getRemoteFile() {
		if (this.useChannel) return this.shellChannel.e();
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
		if (useChannel) {
			this.shellChannel.i(path);
			return;
		}
		synchronized (this.bH) {
			this.setTargetPath(path);
			executeAction(11);
		}
	}

	public String getRemotePath() {
		if (useChannel) {
			return this.shellChannel.c();
		}
		synchronized (this.bH) {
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
	public void b() {
		super.b();
		resetState();
	}

	/**
	 * Appends the local file to the remote file.
	 */
	public void append() {
		executeAction(5);
	}

	/**
	 * Creates the given remote file.
	 */
	public void createFile(String path) {
		if (useChannel) {
			shellChannel.d(path);
			shellChannel.h(false);
			return;
		}
		this.setTargetPath(path);
		executeAction(14);
	}

	/**
	 * Deletes the given remote file.
	 */
	public void deleteFile(String path) {
		if (useChannel) {
			shellChannel.d(path);
			shellChannel.i(false);
			return;
		}
		this.setTargetPath(path);
		executeAction(6);
	}

	public void download() {
		executeAction(3);
	}

	@Override
	public void ab() throws DnsException {
		executeAction(0);
	}

	/**
	 * Lists the remote directory.
	 */
	public void listDirectory() {
		if (useChannel) {
			shellChannel.l(false);
			return;
		}
		executeAction(8);
	}

	@Override
	protected void m() {
		if (useChannel) {
			super.m();
			bd();
			shellChannel = null;
			openSessionChannel();
			shellChannel.i("");
			return;
		}
		executeAction(1);
	}

	@Override
	public void H() {
		executeAction(26);
	}

	public void makeDirectory(String path) {
		if (useChannel) {
			shellChannel.b(path, false);
			return;
		}
		setTargetPath(path);
		executeAction(9);
	}

	public void removeDirectory(String path) {
		if (useChannel) {
			shellChannel.c(path, false);
			return;
		}
		setTargetPath(path);
		executeAction(10);
	}

	/**
	 * Renames the remote file to the given path.
	 */
	public void renameFile(String path) {
		if (useChannel) {
			shellChannel.a(path, false);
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
		if (useChannel) {
			shellChannel.a(fileAttributes, false);
			return;
		}
		doAction(12);
	}

	/**
	 * Adds a file to the transfer queue.
	 */
	public void addTransfer(String localName, String remoteName) {
		synchronized (this.bH) {
			transferQueue.add(remoteName);
			transferQueue.add(localName);
		}
	}

	/**
	 * Clears the transfer queue.
	 */
	public void clearTransfers() {
		synchronized (this.bH) {
			transferQueue.clear();
		}
	}

	@Override
	protected String a(ConfigProperty prop) {
		if (prop.a("FileTimeFormat")) {
			if (prop.c()) return this.fileTimeFormat;
			this.fileTimeFormat = prop.e();
		} else if (prop.a("TransferMode")) {
			if (prop.c()) return "" + getTransferMode();
			setTransferMode(prop.h());
		} else if (prop.a("DisableRealPath")) {
			if (prop.c()) return "" + !isRealPathEnabled();
			setRealPathEnabled(!prop.g());
		} else if (prop.a("MaxFileData")) {
			if (prop.c()) return "" + getMaxFileData();
			setMaxFileData(prop.h());
		} else if (prop.a("ProtocolVersion")) {
			if (prop.c()) return "" + this.protocolVersion;
			this.protocolVersion = prop.h();
		} else if (prop.a("IgnoreFileMaskCasing")) {
			if (prop.c()) return "" + isIgnoreMaskCase();
			setIgnoreMaskCase(prop.g());
		} else if (prop.a("StartByte")) {
			if (prop.c()) return "" + getStartByte();
			setStartByte(prop.i());
		} else if (prop.a("TransferredDataLimit")) {
			if (prop.c()) return "" + getTransferLimit();
			setTransferLimit(prop.i());
		} else if (prop.a("ResetRemotePath")) {
			if (prop.c()) return remotePath;
			setRemotePath(prop.e());
		} else if (prop.a("LocalEOL")) {
			if (prop.c()) return "" + getLocalEol();
			setLocalEol(prop.e());
		} else if (prop.a("ServerEOL")) {
			if (prop.c()) return "" + getServerEol();
			setServerEol(prop.e());
		} else if (prop.a("RealTimeUpload")) {
			if (prop.c()) return "" + realTimeUpload;
			realTimeUpload = prop.g();
		} else if (prop.a("CheckInterrupt")) {
			if (prop.c()) return "" + checkInterrupt;
			checkInterrupt = prop.g();
		} else if (prop.a("RealTimeUploadAgeLimit")) {
			if (prop.c()) return "" + realTimeAgeLimit;
			realTimeAgeLimit = prop.h();
		} else if (prop.a("IgnoreEntries")) {
			if (prop.c()) return StringUtil.a(ignoreEntries, ",");
			ignoreEntries = StringUtil.a(prop.e(), ",", true, false);
		} else if (prop.a("SimultaneousTransferLimit")) {
			if (prop.c()) return "" + this.simultaneousLimit;
			simultaneousLimit = prop.h();
		} else if (prop.a("NegotiatedProtocolVersion") && prop.c()) {
			return "" + this.negotiatedVersion;
		} else if (prop.a("RealPathControlFlag")) {
			if (prop.c()) return "" + this.realPathControl;
			this.realPathControl = prop.h();
		} else if (prop.a("AllowBackslashInName")) {
			if (prop.c()) return "" + this.allowBackslashInName;
			this.allowBackslashInName = prop.g();
		} else if (prop.a("ReadLink") && !prop.c()) {
			return readLink(prop.e());
		} else if (prop.a("SendSFTPPacket") && !prop.c()) {
			return this.sendRawPacket(prop.e());
		} else if (prop.a("AsyncTransfer")) {
			if (prop.c()) return "" + this.asyncTransfer;
			this.asyncTransfer = prop.g();
		} else if (prop.a("PreserveFileTime")) {
			if (prop.c()) return "" + this.preserveFileTime;
			this.preserveFileTime = prop.g();
		} else if (prop.a("MaxOutstandingPackets")) {
			if (prop.c()) return "" + this.maxOutstandingPackets;
			this.maxOutstandingPackets = prop.h();
		} else if (prop.a("FileMaskDelimiter")) {
			if (prop.c()) return this.fileMaskDelimiter;
			this.fileMaskDelimiter = prop.f();
		} else if (prop.a("ExcludeFileMask")) {
			if (prop.c()) return this.excludeFileMask;
			this.excludeFileMask = prop.f();
		} else if (prop.a("CheckFileHash") && prop.c()) {
			executeAction(15);
			return "True";
		} else if (prop.a("FreeSpace") && prop.c()) {
			return "" + this.freeSpace;
		} else if (prop.a("TotalSpace") && prop.c()) {
			return "" + this.totalSpace;
		} else if (prop.a("GetSpaceInfo") && prop.c()) {
			if (useChannel) {
				shellChannel.m(false);
				this.freeSpace = shellChannel.u();
				this.totalSpace = shellChannel.v();
			} else {
				executeAction(16);
			}
		} else if (prop.a("GetSymLinkAttrs")) {
			if (prop.c()) return "" + this.getSymLinkAttrs;
			if (this.getSymLinkAttrs != prop.g()) {
				this.getSymLinkAttrs = prop.g();
				this.fileAttributes = null;
			}
		} else if (prop.a("NormalizeRemotePath")) {
			if (prop.c()) return "" + this.normalizeRemotePath;
			this.normalizeRemotePath = prop.g();
		} else if (prop.a("AttrAccessTime") && prop.c()) {
			return this.currentEntry == null ? "" : formatTime(this.currentEntry.k);
		} else if (prop.a("AttrCreationTime") && prop.c()) {
			return this.currentEntry == null ? "" : formatTime(this.currentEntry.m);
		} else if (prop.a("AttrFileType") && prop.c()) {
			return this.currentEntry == null ? "-1" : this.currentEntry.c + "";
		} else if (prop.a("AttrGroupId") && prop.c()) {
			return this.currentEntry == null ? "" : this.currentEntry.i;
		} else if (prop.a("AttrLinkCount") && prop.c()) {
			return this.currentEntry == null ? "-1" : this.currentEntry.v + "";
		} else if (prop.a("AttrOwnerId") && prop.c()) {
			return this.currentEntry == null ? "" : this.currentEntry.h;
		} else if (prop.a("AttrPermission") && prop.c()) {
			return this.currentEntry == null ? "-1" : this.currentEntry.j + "";
		} else if (prop.a("SftpServerExec")) {
			if (prop.c()) return this.sftpServerExec;
			this.sftpServerExec = prop.e();
		} else if (prop.a("UseFxpStat")) {
			if (prop.c()) return "" + this.useFxpStat;
			this.useFxpStat = prop.g();
		} else if (prop.a("UseServerFileTime")) {
			if (prop.c()) return "" + this.useServerFileTime;
			this.useServerFileTime = prop.g();
		} else {
			return super.a(prop);
		}
		return "";
	}

	/**
	 * Builds a log line describing an SFTP packet.
	 */
	public static String describePacket(SftpPacket packet, boolean outgoing, boolean hexDump, boolean dumpFileData) {
		StringBuffer sb = new StringBuffer();
		StringBuffer data = new StringBuffer();

		int id = 0;
		String lead = "[SFTP] ";
		sb.append(lead);
		sb.append(outgoing ? "Outgoing" : "Incoming");
		sb.append(" packet type ");
		// outgoing packets still carry the 4-byte length prefix
		int taker = outgoing ? 4 : 0;

		String name = "------";
		id = packet.a(taker) & 0xff;
		sb.append("(" + id + ")");
		sb.append(id >= 100 ? ": " : id >= 10 ? " : " : "  : ");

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

		SftpPacket pkt = new SftpPacket(packet.g());
		pkt.o(taker);

		if (packet.a(taker) != 1 && packet.a(taker) != 2) {
			sb.append(", RequestId: " + packet.c(taker + 1));
		}

		sb.append(", Size: " + (packet.b() - taker));

		long offset = 0L;
		long len = 0L;
		byte[] handle = bo_2;

		switch (packet.a(taker)) {
		case 3: {
			pkt.l();
			pkt.o();
			sb.append(" (Path=" + pkt.c("UTF8") + ")");
			break;
		}
		case 5: {
			pkt.l();
			pkt.o();
			handle = pkt.r();
			offset = pkt.p();
			len = pkt.o() & 0xffffffffL;
			sb.append(" (Offset=" + offset + " Len=" + len + " Handle=" + StringUtil.p(handle) + ")");
			break;
		}
		case 6: {
			pkt.l();
			pkt.o();
			handle = pkt.r();
			offset = pkt.p();
			len = pkt.o() & 0xffffffffL;
			sb.append(" (Offset=" + offset + " Len=" + len + " Handle=" + StringUtil.p(handle) + ")");
			if (!dumpFileData) hexDump = false;
			break;
		}
		case 7: {
			pkt.l();
			pkt.o();
			sb.append(" (Path=" + pkt.c("UTF8") + ")");
			break;
		}
		case 17: {
			pkt.l();
			pkt.o();
			sb.append(" (Path=" + pkt.c("UTF8") + ")");
			break;
		}
		case 102: {
			pkt.l();
			pkt.o();
			handle = pkt.r();
			sb.append(" (Handle=" + StringUtil.p(handle) + ")");
			break;
		}
		case 103: {
			pkt.l();
			pkt.o();
			sb.append(" (Len=" + pkt.o() + ")");
			if (!dumpFileData) hexDump = false;
			break;
		}
		default:
			break;
		}
		if (hexDump) {
			TextBuffer dump = new TextBuffer();
			dump.a("\r\n");
			dump.e(packet.b(taker, packet.b() - taker));
			sb.append(dump.b());
		}
		return sb.toString();
	}

	public void logPacket(SftpPacket pkt, boolean outgoing) {
		if (aH() > 1) {
			a(aH(), describePacket(pkt, outgoing, aH() > 2, U()), "Info");
		}
	}

	private void setRemotePath(String path) {
		remotePath = path;
	}

	private boolean isTransferState() {
		synchronized (this.bH) {
			return this.currentAction == 3 || this.currentAction == 4 || this.currentAction == 8;
		}
	}

	@Override
	void o() {
		if (!this.ac()) return;

		boolean randomInterrupt = !this.isTransferState();
		synchronized (this.bH) {
			if (interrupted) return;
			this.interrupted = true;
			ChannelRegistry.a(this.bH);
		}

		if (randomInterrupt) {
			super.o();
			this.a(false, false);
		} else if (ChannelRegistry.b() != this.aV()) {
			// wait until the running operation ends
			int action = this.currentAction;
			while (this.currentAction == action) {
				bh();
			}
		}
	}

	private void openSessionChannel() {
		synchronized (bH) {
			while (channelOpening) {
				bh();
			}
			if (shellChannel != null) return;
			channelOpening = true;
			try {
				if (shellChannel != null) return;
				// look for a free channel number
				int i = x;
				while (ChannelRegistry.a(w, "" + i) != null) {
					i = (i + 1) % this.aq();
					if (i == x) throw new DnsException(1020, "No channels available.");
				}
				x = i;

				F("Attempting to open \"session\" channel [" + i + "].");
				shellChannel = new SessionChannel(this, "session", "" + i);
				shellChannel.a(i, an(), am());
				ChannelRegistry.a(w, "" + i, shellChannel);
				shellChannel.a(overwriteFlag);
				shellChannel.b(transferMode);
				shellChannel.b(this.allowBackslashInName);
				shellChannel.c(maxFileData);
				shellChannel.a(localEol);
				shellChannel.a(this.protocolVersion);
				shellChannel.f(channelTimeoutMillis);
				shellChannel.e(this.sftpServerExec);
				shellChannel.a(this);
			} finally {
				channelOpening = false;
			}
		}
	}

	private void executeAction(int action) {
		int previousAction = this.currentAction;

		synchronized (this.bH) {
			if (action == 0) {
				o();
				return;
			}

			if (currentAction != 0) {
				throw new DnsException(143, "Busy performing current action.");
			}

			switch (action) {
			case 1:
			case 2:
			case 11:
			case 26:
				break;
			default:
				if (!this.ac()) {
					if (autoReconnect) {
						doAction(1);
						break;
					}
					throw new DnsException(32000, "Connection disconnected.");
				}
				break;
			}

			currentAction = action;
			this.interrupted = false;
		}

		this.bd();

		pendingError = null;
		try {
			String abspath = null;
			RemoteFile rfile = null;

			switch (action) {
			case 1: {
				super.m();
				this.bd();
				shellChannel = null;
				sessionChannel = B("session");
				try {
					if (!StringUtil.r(sftpServerExec)) {
						this.a(sessionChannel, "exec", sftpServerExec);
					} else {
						this.a(sessionChannel, "subsystem", "sftp");
					}
				} catch (DnsException e) {
					F("Request for sftp subsystem failed; attempting fallback.");
					this.a(sessionChannel, "shell", (String) null);
				}

				SftpPacket outPacket = PacketFactory.a((byte) 1);
				outPacket.l(protocolVersion);
				SftpPacket inPacket = this.sendRequest(outPacket, (byte) 2, 0, "FXP initialization");
				int serverProtocolVersion = inPacket.o();
				negotiatedVersion = Math.min(protocolVersion, serverProtocolVersion);

				// newer versions announce extensions, among them the server's newline
				if (negotiatedVersion > 3) {
					while (inPacket.c() < inPacket.b()) {
						String key = inPacket.q();
						String value = inPacket.q();
						if (key.equals("newline")) {
							serverEol = StringUtil.k(value);
							break;
						}
					}
				}
				this.F("Negotiated SFTP protocol draft version: " + this.negotiatedVersion);

				if (realPathEnabled) {
					try {
						remotePath = canonicalizePath(addTrailingSlash(remotePath));
					} catch (DnsException ex) {
						String msg = "Could not resolve initial remote path \"" + remotePath + "\": " + ex.getMessage();
						throw new DnsException(ex.a(), msg);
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
				if (this.targetPath.startsWith(PacketFactory.a(allowBackslashInName, bw))) {
					abspath = this.targetPath;
				} else {
					abspath = PacketFactory.a(allowBackslashInName, remotePath, this.targetPath);
				}
				SftpPacket removePacket = PacketFactory.a((byte) 13);
				removePacket.a(abspath, B_());
				this.sendRequest(removePacket, (byte) 101, 0, "File delete");
				return;
			}

			case 7: {
				String newname = targetPath;
				if (!this.targetPath.startsWith(PacketFactory.a(allowBackslashInName, bw))) {
					newname = PacketFactory.a(allowBackslashInName, remotePath, newname);
				}
				if (negotiatedVersion == 1) {
					String compatmsg = "Server does not support renaming (version " + negotiatedVersion + ").";
					throw new DnsException(1104, compatmsg);
				}
				abspath = PacketFactory.a(allowBackslashInName, remotePath, remoteFile);

				SftpPacket renamePacket = PacketFactory.a((byte) 18);
				renamePacket.a(abspath, B_());
				renamePacket.a(newname, B_());
				this.sendRequest(renamePacket, (byte) 101, 0, "File rename");
				return;
			}

			case 8:
				doListDirectory();
				return;

			case 9: {
				String dir;
				if (this.targetPath.startsWith(PathConstants.b)) {
					dir = "/";
				} else {
					dir = remotePath;
				}
				// create each missing directory of the path in turn
				String[] dlist = StringUtil.b(this.targetPath, PathConstants.b);
				for (int j = 0; j < dlist.length; j++) {
					dir = PacketFactory.a(allowBackslashInName, dir, dlist[j]);
					if (!this.fileExists(dir)) {
						SftpPacket mkdirPacket = PacketFactory.a((byte) 14);
						mkdirPacket.a(dir, B_());
						mkdirPacket.l(0);
						if (negotiatedVersion >= 4) {
							mkdirPacket.i(2);
						}
						this.sendRequest(mkdirPacket, (byte) 101, 0, "Make directory");
					}
				}
				return;
			}

			case 10: {
				if (this.targetPath.startsWith(PathConstants.b)) {
					abspath = this.targetPath;
				} else {
					abspath = PacketFactory.a(allowBackslashInName, remotePath, this.targetPath);
				}
				SftpPacket rmdirPacket = PacketFactory.a((byte) 15);
				rmdirPacket.a(abspath, B_());
				this.sendRequest(rmdirPacket, (byte) 101, 0, "Remove directory");
				return;
			}

			case 11:
				abspath = this.targetPath;
				if (abspath == null || abspath.length() == 0) abspath = ".";
				if (remotePath != null && remotePath.length() > 0 && !abspath.equals(".")) {
					abspath = PacketFactory.a(allowBackslashInName, remotePath, abspath);
				}
				if (ac() && realPathEnabled) abspath = canonicalizePath(addTrailingSlash(abspath));
				remotePath = abspath;
				directoryEntries.clear();
				return;

			case 12: {
				if (fileAttributes == null) {
					throw new DnsException(1100, "FileAttributes must be set to a valid value before attempting to update remote file properties.");
				}
				try {
					if (shellChannel != null) {
						shellChannel.a(remotePath, remoteFile);
					}
					if (negotiatedVersion >= 4) rfile = openRemoteFile(remoteFile, startByte);
					SftpPacket setstatPacket;
					if (rfile != null) {
						setstatPacket = PacketFactory.a((byte) 10);
						setstatPacket.c(rfile.a());
					} else {
						abspath = PacketFactory.a(allowBackslashInName, remotePath, remoteFile);
						setstatPacket = PacketFactory.a((byte) 9);
						setstatPacket.a(abspath, B_());
					}
					fileAttributes.a(setstatPacket, negotiatedVersion);
					this.sendRequest(setstatPacket, (byte) 101, 0, "Set file properties");
				} finally {
					if (negotiatedVersion >= 4 && this.ac() && rfile != null) {
						closeRemoteHandle(rfile.a());
					}
				}
				break;
			}

			case 13:
				break;

			case 14: {
				if (this.targetPath.startsWith(PacketFactory.a(allowBackslashInName, bw))) {
					abspath = this.targetPath;
				} else {
					abspath = PacketFactory.a(allowBackslashInName, remotePath, this.targetPath);
				}
				try {
					rfile = openRemoteFile(abspath, 0L);
				} finally {
					if (rfile != null) {
						closeRemoteHandle(rfile.a());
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
				super.H();
				return;

			default:
				return;
			}

			// reached after setting or requesting the file attributes
			fileAttributes = fetchFileAttributes(remoteFile, getSymLinkAttrs);
		} catch (DnsException error) {
			c(error.a(), error.getMessage());
			pendingError = error;
			return;
		} finally {
			aW();
			synchronized (bH) {
				if (currentAction != 1) {
					targetPath = "";
				}
				this.currentAction = previousAction;
				if (pendingError != null && !this.suppressErrors) {
					throw pendingError;
				}
				eq();
			}
			if (shellChannel != null) {
				shellChannel.p();
			}
		}
	}

	private FileAttributes fetchFileAttributes(String filename, boolean useLstat) {
		String abspath = filename;
		if (!filename.startsWith(PacketFactory.a(allowBackslashInName, bw))) {
			abspath = PacketFactory.a(allowBackslashInName, remotePath, filename);
		}

		if (useFxpStat) {
			SftpPacket outPacket = PacketFactory.a(useLstat ? (byte) 7 : (byte) 17);
			outPacket.a(abspath, B_());
			if (this.negotiatedVersion >= 4) outPacket.l(65535);
			SftpPacket inPacket = this.sendRequest(outPacket, (byte) 105, 0, "Get file properties");
			return new FileAttributes(inPacket, this.negotiatedVersion);
		}

		// otherwise look the file up in the listing of the remote directory
		openDirectory(this.remotePath);

		boolean fin = false;
		try {
			do {
				this.checkInterruptPoint();

				SftpPacket outPacket2 = PacketFactory.a((byte) 12);
				outPacket2.c(this.remoteDirHandle);
				SftpPacket inPacket2 = this.sendRequest(outPacket2, (byte) 104, 1, "Read remote directory");

				if (u(inPacket2) == 104) {
					int count = inPacket2.o();
					for (int i = 0; i < count; i++) {
						String name = inPacket2.c(B_());
						if (negotiatedVersion <= 3) {
							inPacket2.c(B_());
						}
						FileAttributes entry = new FileAttributes(inPacket2, negotiatedVersion);

						if (name.equals(this.remoteFile)) return entry;
					}
				} else if (u(inPacket2) == 101) {
					fin = true;
				}
			} while (!fin);
		} finally {
			closeDirectory();
		}
		return null;
	}

	private void checkFileHash() {
		RemoteFile rf = null;
		try {
			rf = this.openRemoteFile(this.remoteFile, this.startByte);

			SftpPacket outPacket2 = PacketFactory.a((byte) -56);
			outPacket2.b("check-file-handle");
			outPacket2.c(rf.a());
			outPacket2.b(by ? "sha256,sha224,sha384,sha512,sha1" : "sha256,sha224,sha384,sha512,sha1,md5");
			outPacket2.b(0L);
			outPacket2.b(0L);
			outPacket2.l(0);
			SftpPacket inPacket = this.sendRequest(outPacket2, (byte) -55, 0, "Check file hash");

			String algorithm = inPacket.q();
			byte[] rawhash = inPacket.o(inPacket.f());

			ByteBuffer hash = new ByteBuffer();
			try {
				long ilen = new File(this.localFile).length();
				hash.c(PacketFactory.a(localFile, 0L, ilen, algorithm));
			} catch (Exception e) {
				// the local hash stays empty and the comparison fails
			}

			if (hash.d() == rawhash.length) {
				boolean ok = true;
				for (int i = 0; i < rawhash.length; i++) {
					if (hash.d(i) != rawhash[i]) {
						ok = false;
						break;
					}
				}
				if (ok) {
					return;
				}
			}
			throw new DnsException(1109, "Hashes do not match. The remote file is different from the localfile.");
		} finally {
			if (rf != null) {
				this.closeRemoteHandle(rf.a());
			}
		}
	}

	private void readFilesystemStats() {
		SftpPacket outPacket3 = PacketFactory.a((byte) -56);
		outPacket3.b("statvfs@openssh.com");
		outPacket3.b(this.remotePath);

		SftpPacket inPacket3 = new SftpPacket();
		try {
			inPacket3 = this.sendRequest(outPacket3, (byte) -55, 0, "Statvfs");
			long f_bsize = inPacket3.p();
			/* f_frsize */ inPacket3.p();
			long f_blocks = inPacket3.p();
			long f_bfree = inPacket3.p();
			/* f_bavail */ inPacket3.p();
			/* f_files */ inPacket3.p();
			/* f_ffree */ inPacket3.p();
			/* f_favail */ inPacket3.p();
			/* f_fsid */ inPacket3.p();
			/* f_flag */ inPacket3.p();
			/* f_namemax */ inPacket3.p();

			this.freeSpace = f_bfree * f_bsize;
			this.totalSpace = f_blocks * f_bsize;
			return;
		} catch (Exception e) {
			this.totalSpace = 0L;
			this.freeSpace = 0L;
			this.c(e.hashCode(), DnsException.a(e));

			// fall back to the "space-available" extension
			SftpPacket outPacket4 = PacketFactory.a((byte) -56);
			outPacket4.b("space-available");
			outPacket4.b(this.remotePath);

			SftpPacket inPacket4 = new SftpPacket();
			try {
				inPacket4 = this.sendRequest(outPacket4, (byte) -55, 0, "Query avaliable space");
			} catch (Exception e1) {
				this.totalSpace = 0L;
				this.freeSpace = 0L;
				this.c(e1.hashCode(), DnsException.a(e1));
				return;
			}
			try {
				long bytesOnDevice = inPacket4.p();
				long unusedBytesOnDevice = inPacket4.p();
				long bytesAvailableToUser = inPacket4.p();
				long unusedBytesAvailableToUser = inPacket4.p();
				/* bytes per allocation unit */ inPacket4.o();

				this.freeSpace = unusedBytesOnDevice > 0L ? unusedBytesOnDevice : unusedBytesAvailableToUser;
				this.totalSpace = bytesOnDevice > 0L ? bytesOnDevice : bytesAvailableToUser;
			} catch (Exception e1) {
				this.totalSpace = 0L;
				this.freeSpace = 0L;
			}
			return;
		}
	}

	private SftpPacket sendRequest(SftpPacket request, byte responseType, int responseStatus, String operation) {
		try {
			synchronized (this.bH) {
				this.awaitingResponse = true;
				this.lastStatusCode = 0;
			}
			sendPacket(request);
			return receiveResponse(responseType, responseStatus, this.requestId, operation);
		} finally {
			synchronized (this.bH) {
				this.awaitingResponse = false;
				ChannelRegistry.a(this.bH);
			}
		}
	}

	private String sendRawPacket(String data) {
		byte[] data8 = v(data);
		SftpPacket buf = new SftpPacket();
		buf.l(0);
		buf.b(data8);
		return i(sendRequest(buf, (byte) 0, -1, "").g());
	}

	@Override
	protected boolean L() {
		return super.L() && !this.aD;
	}

	private void sendPacket(SftpPacket packet) {
		synchronized (this.bH) {
			while (this.writeBusy) {
				bh();
			}
			if (!this.writeBusy) {
				while (!this.L()) {
					bh();
				}
			}
			this.writeBusy = true;
		}
		try {
			packet.b(0, (long) (packet.b() - 4));
			if (packet.a(4) != 1) packet.b(5, (long) ++requestId);
			sessionChannel.d(packet.h(), 0, packet.b());
		} finally {
			logPacket(packet, true);
			synchronized (this.bH) {
				this.writeBusy = false;
				ChannelRegistry.a(this.bH);
			}
		}
	}

	protected SftpPacket receiveResponse(int type, int status, int id, String operation) {
		synchronized (this.bH) {
			this.awaitingResponse = true;
			try {
				while (this.responsePackets.size() == 0) {
					bh();
					if (!ac()) {
						throw new DnsException(1001, "Encountered error while waiting for packet: server disconnected.");
					}
				}
			} finally {
				this.awaitingResponse = false;
				ChannelRegistry.a(this.bH);
			}
		}

		SftpPacket response = (SftpPacket) this.responsePackets.elementAt(0);
		this.responsePackets.removeElementAt(0);
		int responseType = u(response);
		try {
			if (responseType != 2) {
				this.lastResponseId = response.o();
				if (this.lastResponseId != id) {
					String msg = operation + " failed: received invalid response from server (expected response id "
							+ id + "; received " + this.lastResponseId + ").";
					throw new DnsException(1105, msg);
				}
			}

			if (status != -1) {
				if (responseType == 101) {
					this.lastStatusCode = response.o();
					// a status equal to the expected one is not an error
					if (this.lastStatusCode != 0 && this.lastStatusCode != status) {
						String message;
						if (this.negotiatedVersion > 2) {
							message = response.c(B_());
						} else {
							message = PacketFactory.a(this.lastStatusCode);
						}

						String msg = operation + " failed [" + this.lastStatusCode + "]";
						if (message != null && message.length() > 0) msg += ": " + message;
						if (!msg.endsWith(".")) msg += ".";

						throw new DnsException(1103, msg);
					}
				} else if (responseType != type) {
					String msg = operation + " failed: received invalid response from server (expected response type "
							+ type + "; received " + responseType + ").";
					throw new DnsException(1105, msg);
				}
			}

			while (this.sessionChannel.R() <= 0L) {
				bh();
			}
		} finally {
			logPacket(response, false);
		}
		return response;
	}

	private void closeHandle(byte[] handle) {
		if (!this.ac()) return;
		// the empty handle was never opened
		if (!ByteBuffer.f(handle, bo_2)) {
			SftpPacket outPacket = PacketFactory.a((byte) 4);
			outPacket.c(handle);
			this.sendRequest(outPacket, (byte) 101, 0, "Close file handle");
		}
	}

	private void closeAllHandles(Vector rfArray) {
		for (int i = 0; i < rfArray.size(); i++) {
			RemoteFile rf = (RemoteFile) rfArray.get(i);
			if (!rf.i()) rf.o();
			if (rf.a() != null && rf.a().length > 0 && this.ac()) {
				closeRemoteHandle(rf.a());
			}
		}
	}

	public void openDirectory(String abspath) {
		if (useChannel) {
			shellChannel.k(abspath);
			return;
		}
		SftpPacket outPacket = PacketFactory.a((byte) 11);
		outPacket.a(abspath, B_());
		this.remoteDirHandle = this.sendRequest(outPacket, (byte) 102, 0, "Open remote directory").r();
	}

	/**
	 * Closes the open directory handle.
	 */
	public void closeDirectory() {
		if (useChannel) {
			shellChannel.D();
			return;
		}
		closeHandle(this.remoteDirHandle);
		this.remoteDirHandle = bo_2;
	}

	private void doListDirectory() {
		this.directoryEntries.clear();

		if (this.remotePath == null || this.remotePath.length() == 0)
			throw new DnsException(1106, "You must set RemotePath before attempting to list the directory.");

		openDirectory(remotePath);

		boolean fin = false;
		try {
			notifyFileEvent(1, "", remotePath);
			do {
				this.checkInterruptPoint();

				SftpPacket outPacket = PacketFactory.a((byte) 12);
				outPacket.c(this.remoteDirHandle);
				SftpPacket inPacket = this.sendRequest(outPacket, (byte) 104, 1, "Read remote directory");

				if (u(inPacket) == 104) {
					int count = inPacket.o();
					for (int i = 0; i < count; i++) {
						String name = inPacket.c(B_());
						String longname = name;
						if (negotiatedVersion <= 3) {
							longname = inPacket.c(B_());
						}
						FileAttributes entry = new FileAttributes(inPacket, negotiatedVersion);
						currentEntry = entry;
						DirectoryEntry directoryEntry = new DirectoryEntry(longname, name,
								entry.d, entry.e, entry.f, formatTime(entry.o));

						boolean ok = StringUtil.r(remoteFile) && StringUtil.r(this.excludeFileMask);

						if (!ok) {
							if (!StringUtil.r(fileMaskDelimiter)) {
								// several masks separated by the delimiter
								if (!StringUtil.r(remoteFile)) {
									String[] fileMasks = StringUtil.a(remoteFile, fileMaskDelimiter, true);
									int n = 0;
									while (n < fileMasks.length && !ok) {
										ok = GlobMatcher.a(name, fileMasks[n], ignoreMaskCase);
										n++;
									}
								} else ok = true;

								if (!StringUtil.r(this.excludeFileMask)) {
									String[] fileMasks = StringUtil.a(this.excludeFileMask, fileMaskDelimiter, true);
									boolean excluded = false;
									int n = 0;
									while (n < fileMasks.length && !excluded) {
										excluded = GlobMatcher.a(name, fileMasks[n], ignoreMaskCase);
										n++;
									}
									if (excluded) {
										ok = false;
									}
								}
							} else {
								if (!StringUtil.r(remoteFile)) {
									ok = GlobMatcher.a(name, this.remoteFile, ignoreMaskCase);
								} else ok = true;

								if (!StringUtil.r(excludeFileMask) && GlobMatcher.a(name, this.excludeFileMask, ignoreMaskCase)) {
									ok = false;
								}
							}
						}
						if (ok) addDirectoryEntry(directoryEntry);
						currentEntry = null;
					}
				} else if (u(inPacket) == 101) {
					fin = true;
				}
			} while (!fin);
		} finally {
			closeDirectory();
		}
		notifyStatus(1, "", remotePath);
	}

	private RemoteFile openRemoteFile(String filename, long start) {
		if (filename.length() == 0) {
			throw new DnsException(1107, "You must set RemoteFile before attempting a download or upload.");
		}

		// downloads and appends need the attributes of the existing remote file
		FileAttributes attrs = null;
		if (currentAction == 3 || currentAction == 5 && this.fileExists(filename)) {
			attrs = this.fetchFileAttributes(filename, false);
		}

		SftpPacket outPacket = PacketFactory.a(this.remotePath, filename,
				this.currentAction, start,
				this.negotiatedVersion, this.transferMode, this.overwriteFlag, this.allowBackslashInName,
				bw, B_());
		SftpPacket inPacket = this.sendRequest(outPacket, (byte) 102, 0, "Open remote file");

		RemoteFile rf = new RemoteFile(filename, inPacket.r());
		if (currentAction == 5 && attrs != null) {
			rf.a(attrs.f);
		} else {
			rf.a(start);
		}

		rf.b = transferLimit;

		if (attrs != null) {
			rf.b(attrs.f);
			rf.e(attrs.o);
			rf.c(attrs.k);
			rf.d(attrs.m);
		}
		return rf;
	}

	public void closeRemoteHandle(byte[] handle) throws DnsException {
		if (useChannel) {
			shellChannel.c(handle);
			return;
		}
		closeHandle(handle);
	}

	private void queueTransfers(Vector rfArray) throws DnsException {
		synchronized (this.bH) {
			while (transferQueue.size() >= 2 && rfArray.size() < simultaneousLimit) {
				if (!ac()) {
					throw new DnsException(32000, "Connection closed unexpectedly.");
				}
				String remoteName = (String) transferQueue.get(0);
				String localName = (String) transferQueue.get(1);
				transferQueue.removeElementAt(0);
				transferQueue.removeElementAt(0);

				try {
					RemoteFile rf;
					if (currentAction == 3) {
						rf = openRemoteFile(remoteName, 0L);
						rf.a(localName, overwriteFlag);
						notifyFileEvent(1, rf.n(), rf.m());
					} else {
						long[] length = {0L};
						InputStream fis = null;
						try {
							fis = RemoteFile.a(localName, length, 0L);
							rf = openRemoteFile(remoteName, 0L);
							rf.a(localName, fis, true);
							rf.b(length[0]);
							notifyFileEvent(0, rf.n(), rf.m());
						} catch (DnsException ioEx) {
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
				} catch (DnsException de) {
					notifyTransferEvent(de.a(), de.getMessage(), localName, remoteName);
				}
			}
		}
	}

	private String readLink(String linkpath) {
		if (negotiatedVersion < 3) {
			throw new DnsException(1103, "Not supported for SFTP version " + this.negotiatedVersion);
		}

		SftpPacket packet = PacketFactory.a((byte) 19);
		packet.a(linkpath, B_());

		SftpPacket response = this.sendRequest(packet, (byte) 104, 5, "Read link.");
		if (this.lastStatusCode == 5) {
			String msg = "Cannot resolve symbol link \"" + linkpath + "\": link target does not exist.";
			throw new DnsException(1106, msg);
		}
		response.o(); // count

		return response.c(B_());
	}

	private void asyncDownload() {
		Vector rfArray = new Vector();
		boolean throwOnError = false;
		synchronized (this.bH) {
			if (transferQueue.size() <= 0) {
				throwOnError = true;
				RemoteFile rf = new RemoteFile(remoteFile, null);
				rf.b = transferLimit;
				rf.a(startByte);
				rf.b(localFile);
				rf.a(remoteFile);
				rf.a.d(maxOutstandingPackets);
				if (this.useFxpStat) {
					rf.a.c(0);
				} else {
					rf.a.c(3);
				}

				try {
					if (outputStream != null) {
						rf.a(outputStream, aS);
					} else {
						rf.a(localFile, overwriteFlag);
					}
				} catch (DnsException de) {
					try {
						rf.o();
					} catch (DnsException de2) {
					}
					throw de;
				}
				rfArray.add(rf);
				notifyFileEvent(1, rf.n(), rf.m());
				startByte = 0L;
			}
		}

		if (!ac()) {
			throw new DnsException(32000, "Connection closed unexpectedly.");
		}

		synchronized (this.bH) {
			try {
				while (transferQueue.size() > 0 || rfArray.size() > 0) {
					if (transferQueue.size() > 0) {
						if (interrupted && rfArray.size() == 0) break;

						while (!interrupted && transferQueue.size() >= 2 && rfArray.size() < simultaneousLimit) {
							if (!ac()) {
								throw new DnsException(32000, "Connection closed unexpectedly.");
							}
							String remoteName = (String) transferQueue.get(0);
							String localName = (String) transferQueue.get(1);
							transferQueue.removeElementAt(0);
							transferQueue.removeElementAt(0);

							try {
								RemoteFile rf = new RemoteFile(remoteName, null);
								rf.b(localName);
								rf.a(remoteName);
								rf.a.d(maxOutstandingPackets);
								if (this.useFxpStat) {
									rf.a.c(0);
								} else {
									rf.a.c(3);
								}
								rf.a(localName, overwriteFlag);
								notifyFileEvent(1, rf.n(), rf.m());

								if (rf != null) rfArray.add(rf);
							} catch (DnsException de) {
								notifyTransferEvent(de.a(), de.getMessage(), localName, remoteName);
							}
						}
					}

					for (int i = 0; i < rfArray.size(); i++) {
						if (!ac()) {
							throw new DnsException(32000, "Connection closed unexpectedly.");
						}
						RemoteFile rf = (RemoteFile) rfArray.get(i);

						if (rf.i()) {
							rf.a.c(1);
							continue;
						}

						// on interruption skip to closing the file
						if (interrupted && !rf.a.b()) {
							if (3 < rf.a.d() && rf.a.d() < 6) {
								rf.a.c(6);
							} else if (rf.a.d() <= 3) {
								rf.a.c(10);
							}
						}

						// send the next request of this file
						if (rf.a.d() == 0 && !rf.a.b()) {
							if (rf.m().length() == 0) {
								throw new DnsException(1107, "You must set RemoteFile before attempting a download or upload.");
							}

							String abspath2 = rf.m();
							if (!abspath2.startsWith(PacketFactory.a(allowBackslashInName, bw))) {
								abspath2 = PacketFactory.a(allowBackslashInName, this.remotePath, rf.m());
							}
							SftpPacket packet = PacketFactory.a((byte) 17);
							packet.a(abspath2, B_());
							if (this.negotiatedVersion >= 4) packet.l(65535);
							this.sendPacket(packet);
							rf.a.a(this.requestId);
							rf.a.c(2);
						} else if (rf.a.d() == 3 && !rf.a.b()) {
							this.sendPacket(PacketFactory.a(this.remotePath, rf.m(),
									this.currentAction, startByte,
									this.negotiatedVersion, this.transferMode,
									overwriteFlag, this.allowBackslashInName,
									bw, B_()));
							rf.a.a(this.requestId);
							rf.a.c(4);
						} else if (rf.a.d() == 5 && !rf.a.b()) {
							long offset = rf.b() + rf.a.c() * maxFileData;
							if ((rf.c() == 0L || offset > rf.c()) && rf.a.c() == 0 || offset <= rf.c()) {
								SftpPacket packet = PacketFactory.a((byte) 5);
								packet.c(rf.a());
								packet.b(offset);
								packet.l(maxFileData);
								this.sendPacket(packet);
								rf.a.a(this.requestId);
							}
						} else if (rf.a.d() == 6 && !rf.a.b()) {
							SftpPacket packet = PacketFactory.a((byte) 4);
							packet.c(rf.a());
							this.sendPacket(packet);
							rf.a.a(this.requestId);
							rf.a.c(7);
						}

						this.bh();

						DnsException error = null;
						try {
							if (this.responsePackets.size() > 0) {
								// the response belongs to the file with the oldest pending request
								int minReqId = this.requestId;
								for (int c = 0; c < rfArray.size(); c++) {
									RemoteFile temp = (RemoteFile) rfArray.get(c);
									if (temp.a.c() > 0 && temp.a.a() < minReqId) {
										rf = temp;
										minReqId = temp.a.a();
									}
								}

								if (((SftpPacket) this.responsePackets.get(0)).c(1) > minReqId) continue;

								if (rf.a.d() == 2) {
									SftpPacket resp = this.receiveResponse(105, 0, minReqId, "Get file properties");
									rf.a.a = new FileAttributes(resp, this.negotiatedVersion);
									rf.a.b(minReqId);
									rf.a.c(3);
								} else if (rf.a.d() == 4) {
									rf.a(this.receiveResponse(102, 0, minReqId, "Open remote file").r());
									if (rf.a.a != null) {
										rf.b(rf.a.a.f);
										rf.e(rf.a.a.o);
										rf.c(rf.a.a.k);
										rf.d(rf.a.a.m);
									}
									rf.a.b(minReqId);
									rf.a.c(5);
								} else if (rf.a.d() == 5) {
									SftpPacket resp = this.receiveResponse(103, 1, minReqId, "Read remote file");
									rf.a.b(minReqId);
									if (u(resp) == 103) {
										boolean aborted = false;
										byte[] contents = resp.r();

										// cut the data at the transfer limit
										if (rf.b > 0L && contents.length + rf.l() > rf.b) {
											contents = StringUtil.a(contents, 0, (int) (rf.b - rf.l()));
											aborted = true;
										}
										rf.a(rf.b() + contents.length);
										rf.g(contents.length);
										OutputStream out = rf.g();
										if (out != null) {
											if (this.transferMode == 1 && PacketFactory.a(localEol, serverEol)) {
												PacketFactory.a(out, contents, serverEol, localEol);
											} else {
												out.write(contents);
											}
										}
										int currentPercent = rf.c() != 0L ? (int) ((double) rf.b() / rf.c() * 100.0) : -1;
										boolean[] abortHolder = {aborted};
										notifyProgress(1, rf.n(), rf.m(), rf.b(), currentPercent, contents, abortHolder);
										if (abortHolder[0]) {
											rf.a.c(6);
										}
									} else if (u(resp) == 101 && lastStatusCode == 1) {
										// end of file
										rf.a.c(6);
									}
								} else if (rf.a.d() == 7) {
									SftpPacket resp = this.receiveResponse(103, 1, minReqId, "Close file handle");
									rf.a.b(minReqId);
									if (u(resp) == 101 && rf.a.c() == 0) {
										rf.a.c(10);
									}
								}
							}
						} catch (DnsException de) {
							error = de;
						} catch (IOException ex) {
							String msg = "Cannot write LocalFile: " + DnsException.a(ex);
							error = new DnsException(304, msg);
						}

						boolean isDone = false;
						if (rf.a.d() == 10 || error != null) {
							rf.o();
							if (error != null && error.a() == 1103) {
								new File(rf.n()).delete();
							}
							isDone = true;
						}
						if (error != null) {
							if (throwOnError) throw error;
							notifyTransferEvent(error.a(), error.getMessage(), rf.n(), rf.m());
						} else if (isDone) {
							notifyStatus(1, rf.n(), rf.m());
							if (preserveFileTime) {
								setLocalModifiedTime(rf.n(), rf.f(), rf.d(), rf.e());
							}
						}
					}

					int i = 0;
					while (i < rfArray.size()) {
						RemoteFile rf = (RemoteFile) rfArray.get(i);
						if (!rf.i() && rf.a.d() != 10 && rf.a.d() != 1) {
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

	private void syncDownload() {
		Vector rfArray = new Vector();
		boolean throwOnError = false;
		boolean singleFile = false;

		synchronized (this.bH) {
			if (transferQueue.size() > 0) {
				this.queueTransfers(rfArray);
			} else {
				singleFile = true;
				throwOnError = true;
				RemoteFile rf = this.openRemoteFile(remoteFile, startByte);
				rf.b = transferLimit;
				try {
					if (outputStream != null) {
						rf.a(outputStream, aS);
					} else {
						rf.a(localFile, overwriteFlag);
					}
				} catch (DnsException de) {
					try {
						rf.o();
						closeRemoteHandle(rf.a());
					} catch (DnsException de2) {
					}
					throw de;
				}

				rfArray.add(rf);
				notifyFileEvent(1, rf.n(), rf.m());
				startByte = 0L;
			}
		}

		if (!ac()) {
			throw new DnsException(32000, "Connection closed unexpectedly.");
		}

		synchronized (this.bH) {
			try {
				while (true) {
					boolean finished = false;
					for (int i = 0; i < rfArray.size(); i++) {
						if (!ac()) {
							throw new DnsException(32000, "Connection closed unexpectedly.");
						}

						this.checkInterruptPoint();
						eq();

						RemoteFile rf = (RemoteFile) rfArray.get(i);
						if (rf.i()) {
							finished = true;
							continue;
						}

						DnsException error = null;
						boolean aborted = false;
						try {
							SftpPacket outPacket = PacketFactory.a((byte) 5);
							outPacket.c(rf.a());
							outPacket.b(rf.b());
							outPacket.l(maxFileData);

							SftpPacket inPacket = this.sendRequest(outPacket, (byte) 103, 1, "Read remote file");

							if (u(inPacket) == 103) {
								boolean limitReached = false;
								byte[] contents = inPacket.r();

								// cut the data at the transfer limit
								if (rf.b > 0L && contents.length + rf.l() > rf.b) {
									contents = StringUtil.a(contents, 0, (int) (rf.b - rf.l()));
									limitReached = true;
								}
								rf.a(rf.b() + contents.length);
								rf.g(contents.length);
								OutputStream out = rf.g();
								if (out != null) {
									if (transferMode == 1 && PacketFactory.a(localEol, serverEol)) {
										PacketFactory.a(out, contents, serverEol, localEol);
									} else {
										out.write(contents);
									}
								}

								int currentPercent = rf.c() != 0L ? (int) ((double) rf.b() / rf.c() * 100.0) : -1;
								boolean[] abortHolder = {limitReached};
								notifyProgress(1, rf.n(), rf.m(), rf.b(), currentPercent, contents, abortHolder);
								aborted = abortHolder[0];
							} else if (u(inPacket) == 101) {
								// end of file
								aborted = this.lastStatusCode == 1;
							}
						} catch (DnsException de) {
							error = de;
						} catch (IOException ex) {
							String msg = "Cannot write LocalFile: " + DnsException.a(ex);
							error = new DnsException(304, msg);
						}

						if (aborted || error != null) {
							finished = true;
							rf.o();
							if (error == null || error.a() != 201) {
								try {
									closeRemoteHandle(rf.a());
								} catch (DnsException de2) {
									if (error == null) {
										error = de2;
									} else {
										notifyTransferEvent(de2.a(), "Failed to close remote file: " + de2.getMessage(), rf.n(), rf.m());
									}
								}
							}
						}

						if (error != null) {
							if (throwOnError) throw error;
							notifyTransferEvent(error.a(), error.getMessage(), rf.n(), rf.m());
						} else if (aborted) {
							notifyStatus(1, rf.n(), rf.m());
							if (preserveFileTime) {
								setLocalModifiedTime(rf.n(), rf.f(), rf.d(), rf.e());
							}
						}
					}

					int i = 0;
					while (finished && i < rfArray.size()) {
						if (((RemoteFile) rfArray.get(i)).i()) {
							rfArray.removeElementAt(i);
							continue;
						}
						i++;
					}

					if (!singleFile) {
						this.l_(1);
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

	private void asyncUpload() {
		Vector rfArray = new Vector();
		boolean throwOnError = false;
		boolean singleFile = false;
		synchronized (this.bH) {
			bd();

			if (transferQueue.size() <= 0) {
				new Vector();
				throwOnError = true;
				singleFile = true;
				long[] length = {0L};
				InputStream fis = null;
				try {
					if (inputStream == null) {
						fis = RemoteFile.a(localFile, length, startByte);
					}
				} catch (DnsException ioEx) {
					if (fis != null) {
						try {
							fis.close();
						} catch (IOException e) {
						}
					}
					throw ioEx;
				}

				RemoteFile rf = new RemoteFile(remoteFile, null);
				rf.b = transferLimit;
				rf.a(startByte);
				rf.b(localFile);
				rf.a(remoteFile);
				rf.a.d(maxOutstandingPackets);
				if (currentAction == 4) {
					rf.a.c(3);
				} else if (currentAction == 5) {
					rf.a.c(0);
				}

				try {
					if (inputStream != null) {
						try {
							if (startByte > 0L) inputStream.skip(startByte);
						} catch (IOException ioex) {
							c(305, "Failed to skip '" + startByte + "' bytes for upload stream.");
						}
						rf.a("", inputStream, aS);
						try {
							rf.b(inputStream.available() + (currentAction == 4 ? startByte : 0L));
						} catch (Exception ex) {
						}
					} else {
						rf.a(localFile, fis, true);
						rf.b(length[0] - (currentAction == 4 ? 0L : startByte));
					}

					if (currentAction == 4) rf.f(startByte);
				} catch (DnsException ioEx) {
					try {
						rf.o();
						closeRemoteHandle(rf.a());
					} catch (DnsException de2) {
					}
					throw ioEx;
				}

				rfArray.add(rf);
				notifyFileEvent(0, rf.n(), rf.m());
			}
		}

		if (!ac()) {
			throw new DnsException(32000, "Connection closed unexpectedly.");
		}

		byte[] buffer = new byte[maxFileData];
		byte[] sentData = null;
		DnsException error = null;
		synchronized (this.bH) {
			try {
				while (transferQueue.size() > 0 || rfArray.size() > 0) {
					if (transferQueue.size() > 0) {
						if (interrupted && rfArray.size() == 0) break;

						while (!interrupted && transferQueue.size() >= 2 && rfArray.size() < simultaneousLimit) {
							if (!ac()) {
								throw new DnsException(32000, "Connection closed unexpectedly.");
							}
							String remoteName = (String) transferQueue.get(0);
							String localName = (String) transferQueue.get(1);
							transferQueue.removeElementAt(0);
							transferQueue.removeElementAt(0);

							try {
								RemoteFile rf = new RemoteFile(remoteName, null);
								rf.b(localName);
								rf.a(remoteName);
								rf.a.d(maxOutstandingPackets);
								if (currentAction == 4) {
									rf.a.c(3);
								} else if (currentAction == 5) {
									rf.a.c(0);
								}

								long[] length = {0L};
								InputStream fis = null;
								try {
									fis = RemoteFile.a(localName, length, 0L);
									rf.a(localName, fis, true);
									rf.b(length[0]);
									notifyFileEvent(0, rf.n(), rf.m());
								} catch (DnsException ioEx) {
									if (fis != null) {
										try {
											fis.close();
										} catch (IOException e) {
										}
									}
									throw ioEx;
								}
								if (rf != null) rfArray.add(rf);
							} catch (DnsException de) {
								notifyTransferEvent(de.a(), de.getMessage(), localName, remoteName);
							}
						}
					}

					for (int i = 0; i < rfArray.size(); i++) {
						if (!ac()) {
							throw new DnsException(32000, "Connection closed unexpectedly.");
						}

						RemoteFile rf = (RemoteFile) rfArray.get(i);
						if (rf.i()) {
							rf.a.c(1);
							continue;
						}

						// on interruption skip to closing the file
						if (interrupted && !rf.a.b()) {
							if (3 < rf.a.d() && rf.a.d() < 6) {
								rf.a.c(6);
							} else if (rf.a.d() <= 3) {
								rf.a.c(10);
							}
						}

						// send the next request of this file
						if (rf.a.d() == 0 && !rf.a.b()) {
							if (currentAction != 5) {
								rf.a.c(3);
								continue;
							}

							if (rf.m().length() == 0) {
								throw new DnsException(1107, "You must set RemoteFile before attempting a download or upload.");
							}
							String abspath2 = rf.m();
							if (!abspath2.startsWith(PacketFactory.a(allowBackslashInName, bw))) {
								abspath2 = PacketFactory.a(allowBackslashInName, remotePath, rf.m());
							}

							SftpPacket packet = PacketFactory.a((byte) 17);
							packet.a(abspath2, B_());
							if (this.negotiatedVersion >= 4) packet.l(65535);
							this.sendPacket(packet);
							rf.a.a(this.requestId);
							rf.a.c(2);
						} else if (rf.a.d() == 3 && !rf.a.b()) {
							if (rf.m().length() == 0) {
								throw new DnsException(1107, "You must set RemoteFile before attempting a download or upload.");
							}
							this.sendPacket(PacketFactory.a(remotePath, rf.m(),
									this.currentAction, startByte,
									this.negotiatedVersion, this.transferMode,
									overwriteFlag, this.allowBackslashInName,
									bw, B_()));
							rf.a.a(this.requestId);
							rf.a.c(4);
						} else if (rf.a.d() == 5 && !rf.a.b()) {
							if (realTimeUpload && rf.j() == null) {
								rf.a(new RateLimiter().b(realTimeAgeLimit));
							}

							try {
								int l = rf.h().read(buffer, 0, buffer.length);

								if (l <= 0) {
									// in real-time mode wait for more data
									if (realTimeUpload && rf.j().a(RateLimiter.c()) > 0) {
										continue;
									}
									if (rf.a.c() == 0) {
										rf.a.c(6);
									}
								} else {
									SftpPacket packet = PacketFactory.a((byte) 6);
									packet.c(rf.a());
									packet.b(rf.b());

									if (transferMode == 1 && PacketFactory.a(localEol, serverEol)) {
										int ao = l;
										sentData = PacketFactory.a(buffer, localEol, serverEol, l);
										l = sentData.length;
										packet.c(sentData, 0, l);
										if (!realTimeUpload) {
											rf.b(rf.c() + (l - ao));
										}
									} else {
										packet.c(buffer, 0, l);
										sentData = new byte[l];
										System.arraycopy(buffer, 0, sentData, 0, l);
									}
									this.sendPacket(packet);
									rf.a.a(this.requestId);
									rf.a(rf.b() + l);
									rf.f(l);
								}
							} catch (DnsException ex) {
								error = ex;
							} catch (IOException ex) {
								String msg = "Cannot read LocalFile: " + DnsException.a(ex);
								error = new DnsException(305, msg);
							}
						} else if (rf.a.d() == 6 && !rf.a.b()) {
							SftpPacket packet = PacketFactory.a((byte) 4);
							packet.c(rf.a());
							this.sendPacket(packet);
							rf.a.a(this.requestId);
							rf.a.c(7);
						} else if (rf.a.d() == 8 && !rf.a.b()) {
							this.sendPacket(buildTimesRequest(rf));
							rf.a.a(this.requestId);
							rf.a.c(9);
						}

						this.bh();

						try {
							if (this.responsePackets.size() > 0) {
								// the response belongs to the file with the oldest pending request
								int minReqId = this.requestId;
								for (int c = 0; c < rfArray.size(); c++) {
									RemoteFile temp = (RemoteFile) rfArray.get(c);
									if (temp.a.c() > 0 && temp.a.a() < minReqId) {
										rf = temp;
										minReqId = temp.a.a();
									}
								}

								if (((SftpPacket) this.responsePackets.get(0)).c(1) > minReqId) continue;

								if (rf.a.d() == 2) {
									try {
										SftpPacket resp = this.receiveResponse(105, 0, minReqId, "Get file properties");
										rf.a.a = new FileAttributes(resp, this.negotiatedVersion);
									} catch (DnsException de) {
										// the remote file may not exist yet
									}
									rf.a.b(minReqId);
									rf.a.c(3);
								} else if (rf.a.d() == 4) {
									SftpPacket resp;
									if (singleFile) {
										resp = this.receiveResponse(102, 0, minReqId, "Open remote file");
									} else {
										try {
											resp = this.receiveResponse(102, 0, minReqId, "Open remote file");
										} catch (DnsException de) {
											// a queued file that cannot be opened is skipped
											if (rf.h() != null) {
												try {
													rf.h().close();
												} catch (IOException ioex) {
												}
											}
											rf.a.b(minReqId);
											rf.a.c(10);
											notifyTransferEvent(de.a(), de.getMessage(), rf.n(), rf.m());
											continue;
										}
									}

									if (error == null) {
										rf.a(resp.r());
										if (currentAction == 5 && rf.a.a != null) {
											rf.a(rf.a.a.f);
										}
										rf.a.c(5);
									}
									startByte = 0L;
									rf.a.b(minReqId);
								} else if (rf.a.d() == 5) {
									try {
										receiveResponse(101, 0, minReqId, "Write remote file");
									} catch (DnsException de2) {
										if (de2.a() == 1103) {
											rf.a.b(minReqId);
											if (rf.a.c() > 0) {
												rf.a.d(rf.a.c());
												continue;
											}
										}
										throw de2;
									}

									rf.a.b(minReqId);
									int currentPercent = rf.c() != 0L && !realTimeUpload ? (int) ((double) rf.k() / rf.c() * 100.0) : -1;
									boolean[] abortHolder = {false};
									notifyProgress(0, rf.n(), rf.m(), rf.k(), currentPercent, sentData, abortHolder);
									if (abortHolder[0]) {
										rf.a.c(6);
									}
									if (realTimeUpload) {
										rf.a(new RateLimiter().b(realTimeAgeLimit));
									}
								} else if (rf.a.d() == 7) {
									SftpPacket resp = receiveResponse(103, 1, minReqId, "Close file handle");
									rf.a.b(minReqId);
									if (u(resp) == 101 && rf.a.c() == 0) {
										if (preserveFileTime && !interrupted) {
											rf.a.c(8);
										} else {
											rf.a.c(10);
										}
									}
								} else if (rf.a.d() == 9) {
									SftpPacket resp = this.receiveResponse(101, 0, minReqId, "Set file properties");
									rf.a.b(minReqId);
									if (u(resp) == 101 && rf.a.c() == 0) {
										rf.a.c(10);
									}
								}
							}
						} catch (DnsException de) {
							error = de;
						}

						boolean isDone = false;
						if (rf.a.d() == 10 || error != null) {
							rf.o();
							isDone = true;
						}

						if (error != null) {
							if (throwOnError) throw error;
							notifyTransferEvent(error.a(), error.getMessage(), rf.n(), rf.m());
						} else if (isDone) {
							notifyStatus(1, rf.n(), rf.m());
						}
					}

					int i = 0;
					while (i < rfArray.size()) {
						RemoteFile rf = (RemoteFile) rfArray.get(i);
						if (!rf.i() && rf.a.d() != 10 && rf.a.d() != 1) {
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

	private void syncUpload() {
		Vector rfArray = new Vector();
		boolean throwOnError = false;
		// ids of write requests whose status has not been read yet; null when writes wait for their status
		Vector pendingRequests = null;
		synchronized (this.bH) {
			bd();

			if (transferQueue.size() > 0) {
				this.queueTransfers(rfArray);
			} else {
				pendingRequests = new Vector();
				throwOnError = true;
				long[] length = {0L};
				InputStream fis = null;
				try {
					if (inputStream == null) {
						fis = RemoteFile.a(localFile, length, startByte);
					}
				} catch (DnsException ioEx) {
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
					rf = this.openRemoteFile(remoteFile, startByte);
				} catch (DnsException ioEx) {
					if (fis != null) {
						try {
							fis.close();
						} catch (IOException e) {
						}
					}
					if (inputStream != null && aS) {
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
							c(305, "Failed to skip '" + startByte + "' bytes for upload stream.");
						}
						rf.a("", inputStream, aS);
						try {
							rf.b(inputStream.available() + (currentAction == 4 ? startByte : 0L));
						} catch (IOException ex) {
						}
					} else {
						rf.a(localFile, fis, true);
						rf.b(length[0] - (currentAction == 4 ? 0L : startByte));
					}

					if (currentAction == 4) rf.f(startByte);
				} catch (DnsException ioEx) {
					try {
						rf.o();
						closeRemoteHandle(rf.a());
					} catch (DnsException de2) {
					}
					throw ioEx;
				}

				rfArray.add(rf);
				notifyFileEvent(0, rf.n(), rf.m());
				startByte = 0L;
			}
		}

		if (!ac()) {
			throw new DnsException(32000, "Connection closed unexpectedly.");
		}

		synchronized (this.bH) {
			try {
				byte[] buffer = new byte[maxFileData];
				while (true) {
					boolean finished = false;
					for (int i = 0; i < rfArray.size(); i++) {
						if (!ac()) {
							throw new DnsException(32000, "Connection closed unexpectedly.");
						}

						this.checkInterruptPoint();
						eq();

						RemoteFile rf = (RemoteFile) rfArray.get(i);
						if (rf.i()) {
							finished = true;
							continue;
						}

						if (realTimeUpload && rf.j() == null) {
							rf.a(new RateLimiter().b(realTimeAgeLimit));
						}

						DnsException error = null;
						boolean done = false;
						try {
							int l = rf.h().read(buffer, 0, buffer.length);

							if (l <= 0) {
								// in real-time mode wait for more data
								if (realTimeUpload && rf.j().a(RateLimiter.c()) > 0) {
									continue;
								}
								done = true;
							}
							if (!done) {
								SftpPacket packet = PacketFactory.a((byte) 6);
								packet.c(rf.a());
								packet.b(rf.b());

								byte[] sentData;
								if (transferMode == 1 && PacketFactory.a(localEol, serverEol)) {
									int ao = l;
									sentData = PacketFactory.a(buffer, localEol, serverEol, l);
									l = sentData.length;
									packet.c(sentData, 0, l);
									if (!realTimeUpload) {
										rf.b(rf.c() + (l - ao));
									}
								} else {
									packet.c(buffer, 0, l);
									sentData = new byte[l];
									System.arraycopy(buffer, 0, sentData, 0, l);
								}

								this.lastStatusCode = 0;
								if (pendingRequests != null) {
									this.sendPacket(packet);
									pendingRequests.addElement(new Integer(this.requestId));
									while (this.responsePackets.size() > 0) {
										try {
											receiveResponse(101, 0, ((Integer) pendingRequests.elementAt(0)).intValue(), "Write remote file");
										} catch (DnsException de) {
											if (error == null) {
												error = de;
											}
										} finally {
											pendingRequests.removeElementAt(0);
										}
									}
								} else {
									this.sendRequest(packet, (byte) 101, 0, "Write remote file");
								}

								rf.a(rf.b() + l);
								rf.f(l);
								int currentPercent = rf.c() != 0L && !realTimeUpload ? (int) ((double) rf.k() / rf.c() * 100.0) : -1;
								boolean[] abortHolder = {false};
								notifyProgress(0, rf.n(), rf.m(), rf.k(), currentPercent, sentData, abortHolder);
								done = abortHolder[0];
								if (realTimeUpload) {
									rf.a(new RateLimiter().b(realTimeAgeLimit));
								}
							}
						} catch (DnsException ex) {
							error = ex;
						} catch (IOException ex) {
							String msg = "Cannot read LocalFile: " + DnsException.a(ex);
							error = new DnsException(305, msg);
						}

						SftpPacket timesRequest = null;
						if (done || error != null) {
							finished = true;
							if (error == null && done && preserveFileTime) {
								timesRequest = buildTimesRequest(rf);
							}
							rf.o();
							try {
								// collect the status of all outstanding writes before closing
								while (pendingRequests != null && pendingRequests.size() > 0) {
									try {
										receiveResponse(101, 0, ((Integer) pendingRequests.elementAt(0)).intValue(), "Write remote file");
									} catch (DnsException de) {
										if (error == null) {
											error = de;
										}
									} finally {
										pendingRequests.removeElementAt(0);
									}
								}
								pendingRequests = null;
								closeRemoteHandle(rf.a());
							} catch (DnsException de2) {
								error = de2;
							}
						}

						if (error != null) {
							if (throwOnError) throw error;
							notifyTransferEvent(error.a(), error.getMessage(), rf.n(), rf.m());
						} else if (done) {
							if (timesRequest != null) {
								try {
									sendRequest(timesRequest, (byte) 101, 0, "Set file properties");
								} catch (Exception ex) {
									c(1100, "Failed to set remote file times. (" + DnsException.a(ex) + ")");
								}
							}
							notifyStatus(1, rf.n(), rf.m());
						}
					}

					int i = 0;
					while (finished && i < rfArray.size()) {
						if (((RemoteFile) rfArray.get(i)).i()) {
							rfArray.removeElementAt(i);
							continue;
						}
						i++;
					}

					if (pendingRequests == null) {
						this.l_(1);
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
	private SftpPacket buildTimesRequest(RemoteFile rf) {
		SftpPacket packet = null;
		try {
			if (negotiatedVersion >= 4) {
				packet = PacketFactory.a((byte) 10);
				packet.c(rf.a());
			} else {
				String abspath2 = PacketFactory.a(allowBackslashInName, this.remotePath, rf.m());
				packet = PacketFactory.a((byte) 9);
				packet.a(abspath2, B_());
			}
			FileAttributes mode = new FileAttributes();
			File inFile = new File(rf.n());
			mode.a(56);
			mode.e(inFile.lastModified());
			mode.a(packet, negotiatedVersion);
		} catch (Exception ex) {
			c(1100, "Failed to set remote file times. (" + DnsException.a(ex) + ")");
		}
		return packet;
	}

	/**
	 * Throws when the running transfer was interrupted.
	 */
	private void checkInterruptPoint() {
		if (checkInterrupt) {
			synchronized (bH) {
				ChannelRegistry.a(this.bH, 1);
				if (interrupted) {
					throw new DnsException(301, "Interrupted.");
				}
			}
		}
	}

	private String addTrailingSlash(String path) {
		return !StringUtil.r(path)
				&& normalizeRemotePath
				&& !path.endsWith("/")
				&& !path.endsWith(".")
				&& !path.endsWith("..") ? path + "/" : path;
	}

	/**
	 * Canonicalizes the given remote path, and returns the new path.
	 */
	private String canonicalizePath(String path) {
		SftpPacket packet = PacketFactory.a((byte) 16);
		packet.a(path, B_());
		if (this.realPathControl == 2 || this.realPathControl == 3) {
			packet.a((byte) this.realPathControl);
		}
		SftpPacket response = sendRequest(packet, (byte) 104, 2, "Canonicalize path");
		if (this.lastStatusCode == 2) {
			String msg = "Cannot resolve path \"" + path + "\": path does not exist.";
			throw new DnsException(1106, msg);
		}
		response.o(); // count
		String fullPath = response.c(B_());
		if (!fullPath.endsWith(PathConstants.b)) {
			fullPath += PathConstants.b;
		}
		return fullPath;
	}

	/**
	 * Whether the current remote file exists.
	 */
	public boolean remoteFileExists() {
		return fileExists(this.remoteFile);
	}

	public boolean fileExists(String path) {
		if (!ac()) return false;

		String f = path;
		if (!f.startsWith(PacketFactory.a(allowBackslashInName, bw))) {
			f = PacketFactory.a(allowBackslashInName, remotePath, f);
		}
		SftpPacket outPacket = PacketFactory.a((byte) 17);
		outPacket.a(f, B_());
		if (this.negotiatedVersion >= 4) outPacket.l(0);
		SftpPacket inPacket = this.sendRequest(outPacket, (byte) 105, 2, "Get file properties");
		if (u(inPacket) == 101) {
			return this.lastStatusCode != 2;
		}
		return u(inPacket) == 105;
	}

	public FileAttributes getFileAttributes() {
		if (this.fileAttributes == null) {
			if (useChannel) {
				fileAttributes = shellChannel.k(false);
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
		return PacketFactory.a(time, fileTimeFormat, "MM/dd/yyyy HH:mm:ss", useServerFileTime);
	}

	private void setLocalModifiedTime(String file, long modifiedTime, long creationTime, long accessTime) {
		File inFile = new File(file);
		if (modifiedTime > 0L) {
			try {
				inFile.setLastModified(modifiedTime);
			} catch (Exception ex) {
				c(1100, "Failed to set last modified time. (file: " + file + ")");
			}
		}
	}

	@Override
	public void a(int tunnelId, String text) {
		if (listener != null) listener.a(tunnelId, text);
	}

	/**
	 * Splits the incoming channel data into length-prefixed SFTP packets.
	 */
	@Override
	protected void a(Channel channel, SftpPacket data) {
		int remaining = data.o();

		while (remaining > 0) {
			switch (this.parseState) {
			case 0: {
				int count = Math.min(remaining, 4 - this.headerPos);
				data.e(this.headerBuffer, this.headerPos, count);
				this.headerPos += count;
				remaining -= count;
				if (this.headerPos < 4) {
					continue;
				}
				this.payloadLength = StringUtil.b(this.headerBuffer, 0);
				if (this.payloadLength < 0) {
					throw new DnsException(1105, "Received invalid packet length from server (" + (this.payloadLength & 0xffffffffL) + ").");
				}
				this.payloadPos = 0;
				this.parseState = 1;
				continue;
			}
			default: {
				int count = Math.min(remaining, this.payloadLength - this.payloadPos);
				ensurePayloadCapacity(this.payloadPos + count);
				data.e(this.payloadBuffer, this.payloadPos, count);
				this.payloadPos += count;
				remaining -= count;
				if (this.payloadPos == this.payloadLength) {
					SftpPacket packet = new SftpPacket(this.payloadBuffer, 0, this.payloadLength);
					packet.l();
					PacketFactory.a(packet, this.responsePackets);
					headerPos = 0;
					parseState = 0;
					ChannelRegistry.a(bH);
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
		if (needed <= this.payloadBuffer.length) return;
		int size = (int) Math.min((long) this.payloadLength, Math.max((long) needed, 2L * this.payloadBuffer.length));
		byte[] grown = new byte[size];
		System.arraycopy(this.payloadBuffer, 0, grown, 0, this.payloadPos);
		this.payloadBuffer = grown;
	}

	@Override
	public void a(String host, int port, String cipherInSelected, String macInSelected) {
		if (listener != null) listener.a(host, port, cipherInSelected);
	}

	@Override
	protected void b(Channel channel) {
		super.b(channel);
		if (!bn) a(false, false);
	}

	public void addDirectoryEntry(DirectoryEntry entry) {
		for (int i = 0; i < ignoreEntries.length; i++) {
			if (entry.c().equals(ignoreEntries[i].toLowerCase())) {
				return;
			}
		}
		directoryEntries.addElement(entry);
		if (listener != null) listener.a(entry.b(), entry.c(),
				entry.d(), entry.f(), entry.g(), entry.e());
	}

	@Override
	public void b(int tunnelId, String text) {
		if (listener != null) listener.b(tunnelId, text);
	}

	public void notifyStatus(int direction, String localName, String remoteName) {
		if (listener != null) listener.b(direction, localName, remoteName);
	}

	@Override
	public void c(int code, String message) {
		notifyTransferEvent(code, message, "", "");
	}

	public void notifyTransferEvent(int error, String message, String localName, String remoteName) {
		if (listener != null) {
			listener.a(error, message, localName, remoteName);
		}
	}

	public void notifyFileEvent(int direction, String localName, String remoteName) {
		if (listener != null) listener.c(direction, localName, remoteName);
	}

	public void notifyProgress(int direction,
			String localName,
			String remoteName,
			long bytesTransferred,
			int percentDone,
			byte[] data,
			boolean[] abort) {
		if (listener != null) listener.a(
				direction, localName, remoteName, bytesTransferred,
				percentDone, data, abort);
	}

	@Override
	public String P() {
		return "";
	}

	@Override
	public void a(String s, int code, String message, String localName, String remoteName) {
		notifyTransferEvent(code, message, localName, remoteName);
	}

	@Override
	public void a(String s, int direction, String localName, String remoteName, String curLen,
			long bytesTransferred, int percentDone, byte[] buf, boolean[] abort) {
		notifyProgress(direction, localName, remoteName, bytesTransferred, percentDone, buf, abort);
	}

	@Override
	public void a(String s, int direction, String localName, String remoteName, String u, String[] list) {
		notifyFileEvent(direction, localName, remoteName);
	}

	@Override
	public void b(String s, int direction, String localName, String remoteName, String v) {
		notifyStatus(direction, localName, remoteName);
	}

	@Override
	public void a(String s, DirectoryEntry entry) {
		addDirectoryEntry(entry);
	}

	@Override
	public void a(String s, int a, String v1, String v2, String v3, String v4) {}

	@Override
	public void b(String s, int a, String v1, String v2, String v3, String v4) {}

	@Override
	public void c(String s, int a, String v1, String v2, String v3, String v4) {}

	@Override
	public void c(String s, int a, String v1, String v2, String v3) {}

	@Override
	public void d(String s, int a, String v1, String v2, String v3) {}

	@Override
	public void b(String s, int a, String v1, String v2) {}

	@Override
	public void c(String s, int a, String v1, String v2) {}

	@Override
	public void e(String s, int a, String v1, String v2, String v3) {}

	@Override
	public void d(String s, int a, String v1, String v2, String v3, String v4) {}

	@Override
	public void f(String s, int a, String v1, String v2, String v3) {}
}
