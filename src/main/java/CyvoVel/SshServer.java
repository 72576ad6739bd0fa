/*
 * Runs an SSH server on top of TcpServer, holding the algorithm lists, host keys and session
 * settings that each accepted connection gets. createConnection copies the current settings into
 * every new SshServerConnection, so later changes reach only later connections. handleConfig reads
 * and writes these settings by name and passes unknown names to the base class. Connections report
 * channel and authentication events back through the on* methods. Those methods keep a server-wide
 * channel table up to date and forward each event to the listener, if there is one.
 */
package CyvoVel;

import java.net.Socket;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class SshServer extends TcpServer {

	private String[] keyExchangeAlgorithms = AlgorithmNames.DEFAULT_KEX_ALGORITHMS;

	private String[] publicKeyAlgorithms = AlgorithmNames.DEFAULT_PUBLIC_KEY_ALGORITHMS;

	private String[] encryptionAlgorithms = AlgorithmNames.DEFAULT_ENCRYPTION_ALGORITHMS;

	private String[] macAlgorithms = AlgorithmNames.DEFAULT_MAC_ALGORITHMS;

	private String[] compressionAlgorithms = AlgorithmNames.DEFAULT_COMPRESSION_ALGORITHMS;

	private PublicKeyHolder serverCertificate = null;

	/**
	 * Server-wide map from channel id to channel. onChannelOpened adds entries, onChannelClosed
	 * and onDisconnected remove them, and getChannel reads them.
	 */
	private Hashtable channels = new Hashtable();

	/**
	 * The identification string passed to each connection through setSshVersion; the
	 * ServerSSHVersion settings read and write it.
	 */
	private String remoteSshVersion = "";

	private String authMethods = "password,publickey";

	private boolean shutdownChannelOnEof = false;

	/**
	 * 1073741824 bytes is 2^30, i.e. 1 GiB, handed to each connection as its renegotiation
	 * threshold.
	 */
	private long renegotiationThreshold = 1073741824L;

	private Vector pendingClients = new Vector();

	private String serverBanner = "";

	private int gssapiMechanisms = 0;

	private String kerberosSpn = "";

	private boolean logDebug = false;

	/**
	 * Set only when the first constructor argument implements SshServerEvents; every forwarding
	 * method checks it for null, so without it events are dropped.
	 */
	private SshServerEvents listener = null;

	private int maxAuthAttempts = 3;

	private int maxPacketSize = 16384;

	private boolean utf8Auth = true;

	private int keepAliveInterval = 0;

	private int keepAliveCountMax = 5;

	private int logLevel = 1;

	/**
	 * Comma-separated wildcard patterns that setRemoteSshVersion checks new version strings
	 * against.
	 */
	private String sshVersionPattern = "*SSH-1.99-*,*SSH-2.0-*";

	private String pubKeyAuthSigAlgorithms = "ssh-rsa,rsa-sha2-256,rsa-sha2-512,x509v3-sign-rsa,ssh-dss,x509v3-sign-dss,ecdsa-sha2-nistp256,ecdsa-sha2-nistp384,ecdsa-sha2-nistp521,ssh-ed25519";

	private boolean sendExtInfoCReply = true;

	/**
	 * Extra host keys offered next to serverCertificate; they grow through AltSSHCertCount and are
	 * indexed by the AltSSHCert* settings.
	 */
	private Vector altCertificates = new Vector();

	public SshServer(Object obj_, Object obj) {
		super(obj_, obj);

		if (obj_ instanceof SshServerEvents) {
			this.listener = (SshServerEvents) obj_;
		}

		resetDefaults();
	}

	/**
	 * Restores the defaults for construction and reset(); keepAliveInterval, keepAliveCountMax,
	 * maxPacketSize, logDebug, sshVersionPattern, pubKeyAuthSigAlgorithms, sendExtInfoCReply and
	 * altCertificates are not touched here, so they keep their values across reset().
	 */
	private void resetDefaults() {
		this.channels = new Hashtable();
		keyExchangeAlgorithms = AlgorithmNames.DEFAULT_KEX_ALGORITHMS;
		publicKeyAlgorithms = AlgorithmNames.DEFAULT_PUBLIC_KEY_ALGORITHMS;
		encryptionAlgorithms = AlgorithmNames.DEFAULT_ENCRYPTION_ALGORITHMS;
		macAlgorithms = AlgorithmNames.DEFAULT_MAC_ALGORITHMS;
		compressionAlgorithms = AlgorithmNames.DEFAULT_COMPRESSION_ALGORITHMS;
		serverCertificate = null;
		remoteSshVersion = "";
		authMethods = "password,publickey";
		shutdownChannelOnEof = false;
		renegotiationThreshold = 1073741824L;
		pendingClients = new Vector();
		serverBanner = "";
		gssapiMechanisms = 0;
		kerberosSpn = "";
		maxAuthAttempts = 3;
		utf8Auth = true;
		logLevel = 1;

		setLocalPort(22);
		setDefaultTimeout(60);
		// setRemoteSshVersion validates against sshVersionPattern, so this default must match one
		// of its patterns ("*SSH-2.0-*") or construction throws.
		setRemoteSshVersion("SSH-2.0-IPWorks SSH Daemon 2020");
	}

	public boolean isUtf8Auth() {
		return utf8Auth;
	}

	public PublicKeyHolder getServerCertificate() {
		return serverCertificate;
	}

	public Vector getAltCertificates() {
		return altCertificates;
	}

	public String[] getCompressionAlgorithms() {
		return compressionAlgorithms;
	}

	public String[] getEncryptionAlgorithms() {
		return encryptionAlgorithms;
	}

	public String[] getKeyExchangeAlgorithms() {
		return keyExchangeAlgorithms;
	}

	public String[] getMacAlgorithms() {
		return macAlgorithms;
	}

	/**
	 * Offers only the configured public key algorithms that some host key can sign with. Index 0
	 * of the loop is serverCertificate and index i is altCertificates[i-1]. Names are collected
	 * without duplicates in first-seen order, so a raw RSA key adds rsa-sha2-256, rsa-sha2-512 and
	 * ssh-rsa.
	 */
	public String[] getPublicKeyAlgorithms() {
		Vector defaultSigs = new Vector();

		for (int i = 0; i < (this.altCertificates.size() + 1); i++) {
			String[] sigs = this.defaultSigAlgorithms((i == 0) ? this.serverCertificate
					: (PublicKeyHolder) this.altCertificates.get(i - 1));

			if (sigs != null) {
				for (int j = 0; j < sigs.length; j++) {
					if (!defaultSigs.contains(sigs[j])) {
						defaultSigs.add(sigs[j]);
					}
				}
			}
		}

		// With no host key, or none of a recognised type, the configured list is returned
		// unfiltered.
		if (defaultSigs.size() == 0) {
			return this.publicKeyAlgorithms;
		}

		try {
			return AlgorithmNames.intersect(this.publicKeyAlgorithms, "public key",
					(String[]) defaultSigs.toArray(new String[0]));
		} catch (ComponentException ex) {
			// A failed intersection yields an empty list, which createConnection rejects with
			// error 1005.
			return new String[0];
		}
	}

	public String getCompressionAlgorithmsCsv() {
		return StringUtil.joinWith(getCompressionAlgorithms(), ",");
	}

	public String getEncryptionAlgorithmsCsv() {
		return StringUtil.joinWith(getEncryptionAlgorithms(), ",");
	}

	public String getKeyExchangeAlgorithmsCsv() {
		return StringUtil.joinWith(getKeyExchangeAlgorithms(), ",");
	}

	public String getMacAlgorithmsCsv() {
		return StringUtil.joinWith(getMacAlgorithms(), ",");
	}

	public String getPublicKeyAlgorithmsCsv() {
		return StringUtil.joinWith(getPublicKeyAlgorithms(), ",");
	}

	public String getPubKeyAuthSigAlgorithms() {
		return pubKeyAuthSigAlgorithms;
	}

	public boolean isSendExtInfoCReply() {
		return this.sendExtInfoCReply;
	}

	public int getKeepAliveInterval() {
		return this.keepAliveInterval;
	}

	public int getKeepAliveCountMax() {
		return this.keepAliveCountMax;
	}

	public int getMaxPacketSize() {
		return this.maxPacketSize;
	}

	public String getServerBanner() {
		return this.serverBanner;
	}

	public void setServerBanner(String str) {
		this.serverBanner = str != null ? str : "";
	}

	public Vector getPendingClients() {
		return this.pendingClients;
	}

	public int getGssapiMechanisms() {
		return gssapiMechanisms;
	}

	public void setGssapiMechanisms(int mechanisms) {
		this.gssapiMechanisms = mechanisms;
	}

	@Override
	public String getKerberosSpn() {
		return kerberosSpn;
	}

	public void setKerberosSpn(String str) {
		this.kerberosSpn = str;
	}

	@Override
	public int getLogLevel() {
		return logLevel;
	}

	@Override
	public void setLogLevel(int logLevel) {
		this.logLevel = logLevel;
	}

	public boolean isLogDebug() {
		return logDebug;
	}

	public void setRenegotiationThreshold(long bytes) {
		this.renegotiationThreshold = bytes;
	}

	public long getRenegotiationThreshold() {
		return renegotiationThreshold;
	}

	@Override
	public void reset() {
		super.reset();

		resetDefaults();
	}

	@Override
	protected String handleConfig(ConfigProperty prop) {
		if (prop.hasName("ServerSSHVersion")
				|| prop.hasName("ServerSSHVersionString")) {
			if (prop.isGet()) {
				return this.getRemoteSshVersion();
			} else {
				setRemoteSshVersion(prop.getValue());
			}
		} else if (prop.hasName("ShutdownChannelOutputOnEOF")
				|| prop.hasName("ShutdownChannelOnEOF")) {
			if (prop.isGet()) {
				return "" + this.shutdownChannelOnEof;
			} else {
				this.shutdownChannelOnEof = prop.getBoolean();
			}
		} else if (prop.hasName("SSHEncryptionAlgorithms")) {
			if (prop.isGet()) {
				return this.getEncryptionAlgorithmsCsv();
			} else {
				this.setEncryptionAlgorithmsCsv(prop.getValue());
			}
		} else if (prop.hasName("SSHMacAlgorithms")) {
			if (prop.isGet()) {
				return this.getMacAlgorithmsCsv();
			} else {
				this.setMacAlgorithmsCsv(prop.getValue());
			}
		} else if (prop.hasName("SSHCompressionAlgorithms")) {
			if (prop.isGet()) {
				return this.getCompressionAlgorithmsCsv();
			} else {
				this.setCompressionAlgorithmsCsv(prop.getValue());
			}
		} else if (prop.hasName("SSHKeyExchangeAlgorithms")) {
			if (prop.isGet()) {
				return this.getKeyExchangeAlgorithmsCsv();
			} else {
				this.setKeyExchangeAlgorithmsCsv(prop.getValue());
			}
		} else if (prop.hasName("SSHPublicKeyAlgorithms")) {
			if (prop.isGet()) {
				return this.getPublicKeyAlgorithmsCsv();
			} else {
				this.setPublicKeyAlgorithmsCsv(prop.getValue());
			}
		} else if (prop.hasName("GSSAPIMechanisms")) {
			if (prop.isGet()) {
				return "" + this.getGssapiMechanisms();
			} else {
				this.setGssapiMechanisms(prop.getInt());
			}
		} else if (prop.hasName("KerberosSPN")) {
			if (prop.isGet()) {
				return this.getKerberosSpn();
			} else {
				this.setKerberosSpn(prop.getValue());
			}
		} else if (prop.hasName("LogDebug")) {
			if (prop.isGet()) {
				return "" + this.logDebug;
			} else {
				this.logDebug = prop.getBoolean();
			}
		} else if (prop.hasName("LogSSHPackets")) {
			if (prop.isGet()) {
				return "" + (this.logLevel > 1);
			} else {
				// Packet logging maps onto logLevel: true raises it to 3; false caps it at 1, so 3
				// drops to 1 while 0 stays 0. The getter above reports true for any level above 1.
				if (prop.getBoolean()) {
					this.logLevel = 3;
				} else {
					this.logLevel = logLevel < 1 ? logLevel : 1;
				}
			}
		} else if (prop.hasName("LogSSHPacketsBytes")) {
			if (prop.isGet()) {
				return "" + (this.logLevel > 2);
			} else {
				if (prop.getBoolean()) {
					this.logLevel = 3;
				} else {
					// Same scheme one step higher: false caps the level at 2, and the getter
					// reports true only above 2.
					this.logLevel = logLevel < 2 ? logLevel : 2;
				}
			}
		} else if (prop.hasName("KeyRenegotiationThreshold")) {
			if (prop.isGet()) {
				return "" + this.getRenegotiationThreshold();
			} else {
				this.setRenegotiationThreshold(prop.getLong());
			}
		} else if (prop.hasName("MaxAuthAttempts")) {
			if (prop.isGet()) {
				return "" + this.maxAuthAttempts;
			} else {
				this.maxAuthAttempts = prop.getInt();
			}
		} else if (prop.hasName("UserAuthBanner")) {
			// Per-connection setting selected by the index text; for an unknown connection a get
			// returns "" and a set is ignored.
			SshServerConnection conn = (SshServerConnection) this
					.getConnection(prop.getIndexText());
			if (conn != null) {
				if (prop.isGet()) {
					return conn.getAuthBanner();
				} else {
					conn.setAuthBanner(prop.getValue());
				}
			}
		} else if (prop.hasName("KeyboardInteractivePrompts")) {
			SshServerConnection conn = (SshServerConnection) this
					.getConnection(prop.getIndexText());
			if (conn != null) {
				if (prop.isGet()) {
					return conn.serializePrompts();
				} else {
					conn.parsePrompts(prop.getValue());
				}
			}
		} else if (prop.hasName("AcceptData") && !StringUtil.isNullOrEmpty(prop.getIndexText())) {
			if (prop.isGet()) {
				return "" + this.getChannel(prop.getIndexText()).isAcceptData();
			} else {
				this.getChannel(prop.getIndexText()).setAcceptData(prop.getBoolean());
			}
		} else if (prop.hasName("Utf8Auth")) {
			if (prop.isGet()) {
				return "" + this.utf8Auth;
			} else {
				this.utf8Auth = prop.getBoolean();
			}
		} else if (prop.hasName("SSHKeepAliveInterval")) {
			if (prop.isGet()) {
				return "" + this.keepAliveInterval;
			} else {
				this.keepAliveInterval = prop.getInt();
			}
		} else if (prop.hasName("SSHKeepAliveCountMax")) {
			if (prop.isGet()) {
				return "" + this.keepAliveCountMax;
			} else {
				this.keepAliveCountMax = prop.getInt();
			}
		} else if (prop.hasName("LogLevel")) {
			if (prop.isGet()) {
				return "" + this.logLevel;
			} else {
				this.logLevel = prop.getInt();
			}
		} else if (prop.hasName("SSHVersionPattern")) {
			if (prop.isGet()) {
				return this.sshVersionPattern;
			} else {
				this.sshVersionPattern = prop.getValue();
			}
		} else if (prop.hasName("UseFIPSCompliantAPI")) {
			if (prop.isGet()) {
				return "" + this.fipsMode;
			} else {
				// The base handler runs first so that fipsMode holds the new value before the
				// lists are narrowed. The compression list is left as is, and turning the mode off
				// does not restore names removed earlier.
				super.handleConfig(prop);

				if (this.fipsMode) {
					this.keyExchangeAlgorithms = AlgorithmNames
							.filterKexFips(this.keyExchangeAlgorithms);
					this.publicKeyAlgorithms = AlgorithmNames
							.filterPublicKey(this.publicKeyAlgorithms);
					this.encryptionAlgorithms = AlgorithmNames
							.filterEncryption(this.encryptionAlgorithms);
					this.macAlgorithms = AlgorithmNames
							.filterMac(this.macAlgorithms);
				}
			}
		} else if (prop.hasName("SSHPubKeyAuthSigAlgorithms")) {
			if (prop.isGet()) {
				return "" + this.pubKeyAuthSigAlgorithms;
			} else {
				this.pubKeyAuthSigAlgorithms = prop.getValue();
			}
		} else if (prop.hasName("SendExtInfoCReply")) {
			if (prop.isGet()) {
				return "" + this.sendExtInfoCReply;
			} else {
				this.sendExtInfoCReply = prop.getBoolean();
			}
		} else if (prop.hasName("AltSSHCertCount")) {
			if (prop.isGet()) {
				return "" + this.altCertificates.size();
			} else {
				// The list only grows: with 1 entry, a count of 3 adds 2 empty holders, while 0 or
				// any count below the current size changes nothing.
				int len = prop.getInt();

				while (len > 0 && this.altCertificates.size() < len) {
					this.altCertificates.add(new PublicKeyHolder());
				}
			}
		} else if (prop.hasName("AltSSHCertStoreType")) {
			int index = prop.getIndex();

			// An index past the end returns "" for a get and makes a set do nothing; the same
			// check guards the other AltSSHCert* settings below.
			if (index >= this.altCertificates.size()) {
				return "";
			}

			if (prop.isGet()) {
				return "" + ((PublicKeyHolder) this.altCertificates.get(index)).getStoreType();
			} else {
				((PublicKeyHolder) this.altCertificates.get(index))
						.setStoreType(prop.getInt());
			}
		} else if (prop.hasName("AltSSHCertStore")) {
			int index = prop.getIndex();

			if (index >= this.altCertificates.size()) {
				return "";
			}

			if (prop.isGet()) {
				return StringUtil.encodeBytes(((PublicKeyHolder) this.altCertificates
						.get(index)).getStore());
			} else {
				((PublicKeyHolder) this.altCertificates.get(index)).setStore(StringUtil
						.decodeBytes(prop.getValue()));
			}
		} else if (prop.hasName("AltSSHCertStorePassword")) {
			int index = prop.getIndex();

			if (index >= this.altCertificates.size()) {
				return "";
			}

			if (prop.isGet()) {
				return ((PublicKeyHolder) this.altCertificates.get(index))
						.getStorePassword();
			} else {
				((PublicKeyHolder) this.altCertificates.get(index))
						.setStorePassword(prop.getValue());
			}
		} else if (prop.hasName("AltSSHCertSubject")) {
			int index = prop.getIndex();

			if (index >= this.altCertificates.size()) {
				return "";
			}

			if (prop.isGet()) {
				return ((PublicKeyHolder) this.altCertificates.get(index))
						.getSubject();
			} else {
				((PublicKeyHolder) this.altCertificates.get(index)).setSubject(prop
						.getValue());
			}
		} else if (prop.hasName("MaxPacketSize")) {
			if (prop.isGet()) {
				return "" + this.maxPacketSize;
			} else {
				this.maxPacketSize = prop.getInt();
			}
		} else {
			return super.handleConfig(prop);
		}

		return "";
	}

	public String getRemoteSshVersion() {
		return this.remoteSshVersion;
	}

	public void setRemoteSshVersion(String str) {
		// A string matching no pattern raises error 1002 and leaves the previous value. Changing
		// SSHVersionPattern later does not recheck the stored string.
		if (!AbstractSshConnection.matchesPatternList(str, sshVersionPattern)) {
			ComponentException ex = new ComponentException(1002,
					"Unrecognized remote SSH version string format: " + str);
			throw ex;
		}

		this.remoteSshVersion = str;
	}

	public String getAuthMethods() {
		return this.authMethods;
	}

	public void setAuthMethods(String authMethods) {
		this.authMethods = authMethods;
	}

	@Override
	public void setDefaultTimeout(int timeout) {

		// Zero is accepted; only negative values raise error 202.
		if (timeout < 0) {
			throw new ComponentException(202,
					"DefaultTimeout must be a positive value.");
		}

		super.setDefaultTimeout(timeout);
	}

	public void setServerCertificate(PublicKeyHolder cert) {
		this.serverCertificate = cert;
	}

	public void setCompressionAlgorithmsCsv(String csv) {
		// Each CSV setter splits on commas and passes the names through the matching
		// AlgorithmNames filter via the array setter below.
		setCompressionAlgorithms(StringUtil.split(csv, ",", true, false));
	}

	public void setEncryptionAlgorithmsCsv(String csv) {
		setEncryptionAlgorithms(StringUtil.split(csv, ",", true, false));
	}

	public void setKeyExchangeAlgorithmsCsv(String csv) {
		setKeyExchangeAlgorithms(StringUtil.split(csv, ",", true, false));
	}

	public void setMacAlgorithmsCsv(String csv) {
		setMacAlgorithms(StringUtil.split(csv, ",", true, false));
	}

	public void setPublicKeyAlgorithmsCsv(String csv) {
		setPublicKeyAlgorithms(StringUtil.split(csv, ",", true, false));
	}

	public void setCompressionAlgorithms(String[] c) {
		compressionAlgorithms = AlgorithmNames.filterCompression(c);
	}

	public void setEncryptionAlgorithms(String[] c) {
		encryptionAlgorithms = AlgorithmNames.filterEncryption(c);
	}

	public void setKeyExchangeAlgorithms(String[] c) {
		keyExchangeAlgorithms = AlgorithmNames.filterKex(c);
	}

	public void setMacAlgorithms(String[] c) {
		macAlgorithms = AlgorithmNames.filterMac(c);
	}

	public void setPublicKeyAlgorithms(String[] c) {
		publicKeyAlgorithms = AlgorithmNames.filterPublicKey(c);
	}

	@Override
	public void setListening(boolean listening) throws ComponentException {
		// Asking for the current state returns at once, so repeated calls do not reach the base
		// class.
		if (listening == this.isListening()) {
			return;
		}

		// Only starting to listen needs a server certificate with a private key; stopping is never
		// blocked.
		if (listening
				&& (this.serverCertificate == null || !this.serverCertificate
				.hasPrivateKey())) {
			throw new ComponentException(1301,
					"No server certificate specified or no private key found.");
		}

		super.setListening(listening);
	}

	public ChannelBase getChannel(String id) {
		if (!this.channels.containsKey(id)) {
			throw new ComponentException(1021, "Invalid channel id.");
		}

		return (ChannelBase) ChannelRegistry.get(this.channels, id);
	}

	public void closeChannel(String id) {
		ChannelBase chan = this.getChannel(id);

		// The EOF is sent before close so the peer sees end of data first.
		chan.sendEof();
		chan.close();
	}

	public void deleteSession(String id) {
		// An id with no connection is ignored without error.
		SshServerConnection conn = (SshServerConnection) this.getConnection(id);

		if (conn != null) {
			conn.closeConnection(false, false);
		}
	}

	@Override
	protected TcpConnection createConnection(Socket socket, String host) {
		// Snapshots the current settings into the new connection; algorithm lists go through their
		// getters, so the public key list is the filtered one from getPublicKeyAlgorithms.
		SshServerConnection conn = new SshServerConnection(this, socket, host);

		conn.setSshCert(this.serverCertificate);
		conn.setExtraHostKeys(this.altCertificates);
		conn.setCompressionAlgorithmList(this.getCompressionAlgorithms());
		conn.setEncryptionAlgorithmList(this.getEncryptionAlgorithms());
		conn.setKexAlgorithmList(this.getKeyExchangeAlgorithms());
		conn.setMacAlgorithmList(this.getMacAlgorithms());

		String[] algos = this.getPublicKeyAlgorithms();

		// An empty list means no host key can sign with any configured algorithm, so the
		// connection is refused with error 1005 before any further setup.
		if (algos.length == 0) {
			throw new ComponentException(1005,
					"The specified certificate does not support any configured SSHPublicKeyAlgorithms.");
		}

		conn.setPublicKeyAlgorithmList(algos);
		conn.setSignatureAlgorithms(this.getPubKeyAuthSigAlgorithms());
		conn.setServerSigAlgsEnabled(this.isSendExtInfoCReply());
		conn.setSshVersion(this.remoteSshVersion);
		conn.setGssapiMechanisms(this.getGssapiMechanisms());
		conn.setAuthBanner(this.getServerBanner());
		// Debug logging reaches the connection through its own config handler as a "LogDebug=true"
		// or "LogDebug=false" property.
		conn.handleConfig(new ConfigProperty("LogDebug=" + this.isLogDebug()));
		conn.setLogLevel(getLogLevel());
		conn.setAuthMethods(this.getAuthMethods());
		conn.setRenegotiationThreshold(this.getRenegotiationThreshold());
		conn.setMaxAuthAttempts(this.maxAuthAttempts);
		conn.setMaxPacketSize(this.getMaxPacketSize());
		conn.setKeepAliveInterval(this.getKeepAliveInterval());
		conn.setKeepAliveCountMax(this.getKeepAliveCountMax());

		if (this.getLogFile().length() > 0) {
			conn.setLogFile(this.getLogFile() + "_" + host);
		}

		return conn;
	}

	@Override
	void onTimer(int period) throws ComponentException {
		super.onTimer(period);

		// keep-alive handling for the open connections
		if (this.keepAliveInterval > 0) {
			// Iterates a copy of the connection table so connections added or removed during the
			// ticks do not disturb the loop; a connection ticks only when both the server and the
			// connection have a positive interval.
			Hashtable hashtable = (Hashtable) connections.clone();

			Iterator hsItr = ChannelRegistry
					.keys(hashtable);
			while (hsItr.hasNext()) {
				Object entry = hsItr.next();
				SshServerConnection conn = (SshServerConnection) ChannelRegistry
						.get(hashtable, entry);

				if ((conn != null) && (conn.getKeepAliveInterval() > 0)) {
					conn.onTimerTick(period);
				}
			}
		}
	}

	@Override
	protected void beginSession(Object conn) {
		((SshServerConnection) conn).startHandshake();
	}

	/**
	 * Maps a host key to the signature algorithm names it supports. It returns null for no key, or
	 * for an ECDSA or EdDSA key whose curve matches no branch. Any key type other than 1, 3 or 4
	 * is handled as DSS, and keys that are not raw also get their x509v3 names.
	 */
	private String[] defaultSigAlgorithms(PublicKeyHolder cert) {
		if (cert == null) {
			return null;
		}

		if (cert.getKeyType() == 1) {
			// rsa
			if (cert.isRawKey()) {
				return new String[]{"rsa-sha2-256", "rsa-sha2-512",
					"ssh-rsa"};
			} else {
				return new String[]{"rsa-sha2-256", "rsa-sha2-512",
					"ssh-rsa", "x509v3-sign-rsa"};
			}
		} else if (cert.getKeyType() == 3) {
			// ecdsa
			DhKeyPair dhKeyPair = (DhKeyPair) AbstractSshConnection.toKeyParams(cert, false);

			if (dhKeyPair.curve == 0) {
				return new String[]{"ecdsa-sha2-nistp256"};
			} else if (dhKeyPair.curve == 1) {
				return new String[]{"ecdsa-sha2-nistp384"};
			} else if (dhKeyPair.curve == 2) {
				return new String[]{"ecdsa-sha2-nistp521"};
			}
		} else if (cert.getKeyType() == 4) {
			DhKeyPair dhKeyPair = (DhKeyPair) AbstractSshConnection.toKeyParams(cert, false);

			if (dhKeyPair.curve == 3) {
				return new String[]{"ssh-ed25519"};
			} else if (dhKeyPair.curve == 4) {
				return new String[]{"ssh-ed448"};
			}
		} else {
			// dss
			if (cert.isRawKey()) {
				return new String[]{"ssh-dss"};
			} else {
				return new String[]{"ssh-dss", "x509v3-sign-dss"};
			}
		}

		return null;
	}

	@Override
	protected void onConnectionRequest(String address, int port,
			boolean[] accept) {
		if (this.listener != null) {
			this.listener.onConnectionRequest(address, port, accept);
		}
	}

	public void onChannelEof(String connectionId, String channelId) {
		// When enabled, the channel is closed before the listener hears of the EOF; closeChannel
		// throws 1021 if the channel is not in the table.
		if (this.shutdownChannelOnEof) {
			this.closeChannel(channelId);
		}
		if (this.listener != null) {
			this.listener.onChannelEof(connectionId, channelId);
		}
	}

	public void onUserAuthRequest(String connectionId, String user, String service,
			String authMethod, String authParam, boolean[] accept,
			boolean[] partialSuccess, String[] availableMethods, String keyAlgorithm) {
		if (this.listener != null) {
			this.listener.onUserAuthRequest(connectionId, user, service, authMethod, authParam,
					accept, partialSuccess, availableMethods, keyAlgorithm);
		}
	}

	public void onChannelOpenRequest(String connectionId, String channelId, String channelType,
			byte[] parameters, boolean[] accept) {
		if (this.listener != null) {
			this.listener.onChannelOpenRequest(connectionId, channelId, channelType, parameters, accept);
		}
	}

	public void onChannelDataIn(String connectionId, String channelId, byte[] data) {
		if (this.listener != null) {
			this.listener.onChannelDataIn(connectionId, channelId, data);
		}
	}

	public void onChannelRequest(String connectionId, String channelId, String requestType, byte[] packet,
			boolean[] success) {
		if (this.listener != null) {
			this.listener.onChannelRequest(connectionId, channelId, requestType, packet, success);
		}
	}

	public void onChannelRequested(String connectionId, String channelId,
			String requestType, byte[] packet) {
		if (this.listener != null) {
			this.listener.onChannelRequested(connectionId, channelId, requestType, packet);
		}
	}

	public void onServiceRequest(String connectionId,
			String service, boolean[] accept) {
		if (this.listener != null) {
			this.listener.onServiceRequest(connectionId, service, accept);
		}
	}

	public void onChannelReadyToSend(String connectionId, String channelId) {
		if (this.listener != null) {
			this.listener.onChannelReadyToSend(connectionId, channelId);
		}
	}

	public void onSshStatus(String connectionId, String message) {
		if (this.listener != null) {
			this.listener.onSshStatus(connectionId, message);
		}
	}

	public void onLog(String connectionId, int logLevel,
			String message, String logType) {
		if (this.listener != null) {
			this.listener.onLog(connectionId, logLevel, message, logType);
		}
	}

	public void onChannelSizeRequest(String connectionId, String channelId, int[] encryptionAlgorithm,
			boolean[] executobleFile) {
	}

	public void onChannelWindowAdjust(String encryptionAlgorithm, String executobleFile, int zModemRequest) {
	}

	public void onChannelClosed(String connectionId, ChannelBase channel) {
		// Removing the channel from the server table here keeps getChannel from returning closed
		// channels.
		ChannelRegistry.remove(this.channels, channel.getChannelId());

		if (this.listener != null) {
			this.listener.onChannelClosed(connectionId, channel.getChannelId());
		}
	}

	public void onChannelOpened(String connectionId, ChannelBase channel) {
		ChannelRegistry.put(this.channels, channel.getChannelId(), channel);

		if (this.listener != null) {
			this.listener.onChannelOpened(connectionId, channel.getChannelId());
		}
	}

	@Override
	protected void onError(String connectionId, int code, String description) {
		if (this.listener != null) {
			this.listener.onError(connectionId, code, description);
		}
	}

	@Override
	protected void onDisconnected(String id, int disconnectCode, String description) {
		SshServerConnection conn = (SshServerConnection) this.getConnection(id);

		// Drops every channel of the disconnected connection from the server table before the
		// listener is told.
		Iterator entItr = ChannelRegistry
				.elements(conn.getChannels()
						.values());
		while (entItr.hasNext()) {
			ChannelBase chan = (ChannelBase) entItr.next();

			if (chan != null) {
				ChannelRegistry.remove(this.channels, chan.getChannelId());
			}
		}

		if (this.listener != null) {
			this.listener.onDisconnected(id, disconnectCode, description);
		}
	}

	// ---- members the connections call ----

	/** True while the server listens. */
	public boolean isReady() {
		return isListening();
	}

	/** The keyboard-interactive prompts of connections that set none: one hidden password prompt. */
	public Vector getDefaultPrompts() {
		Vector prompts = new Vector();
		prompts.add(new KeyboardPrompt("Password: ", false));
		return prompts;
	}

	/** A request to forward a remote port; forwarding is not offered, so allowed[0] stays false. */
	public void onTcpipForward(String connectionId, String host, int[] port, boolean[] allowed) {
	}

	/** The cancel of a port forwarding, which was never granted. */
	public void onCancelTcpipForward(String connectionId, String host, int port) {
	}
}
