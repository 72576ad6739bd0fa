/*
 * Frames, protects and routes SSH messages for one connection. Received bytes go to onDataIn,
 * which assembles, decrypts, checks the MAC of and inflates one packet at a time and gives it to
 * handlePacket. Packets that handlePacket does not take wait in pendingPackets, where readPacket,
 * waitForPacket and processQueuedPackets pick them up. Messages built with createPacket and sent
 * through sendPacket end in writePacket, which waits for a usable transport and then compresses,
 * pads, MACs and encrypts them. startHandshake must run first: it resets the counters, then runs
 * the version exchange and the first key exchange, with kexState tracking progress from KEXINIT to
 * NEWKEYS.
 */
package CyvoVel;

import java.math.BigInteger;
import java.net.Socket;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.EdECPrivateKey;
import java.security.interfaces.EdECPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * SSH transport and connection layer over a socket. It covers version exchange, key exchange and
 * rekeying, packet framing with cipher, MAC and compression, and channel multiplexing. Subclasses
 * supply the side-specific exchange steps, algorithm selection and channel callbacks. Shared state
 * is guarded by syncLock, and packet sends are further serialised by packetSendInProgress.
 */
abstract class AbstractSshConnection extends TcpConnection {

    /**
     * Two-byte zlib stream header that writePacket puts once in front of the first compressed
     * outbound payload; the inbound parser checks the same kind of header once per stream.
     */
    private static final byte[] ZLIB_HEADER = { (byte) 0x78, (byte) 0x9C };

    /**
     * Decoded packets that handlePacket did not take, oldest first; readPacket and
     * processQueuedPackets always work on index 0.
     */
    private Vector pendingPackets = new Vector();
    protected boolean failOnBadSshVersion = true;
    protected String localVersion = null;
    protected String kexName = "";
    protected String hostKeyName = "";
    /**
     * Maps each local channel id, written as a decimal string, to its ChannelBase; incoming
     * channel messages find their channel by turning the recipient number they carry into that
     * string.
     */
    protected Hashtable channels = new Hashtable();
    /**
     * Where the search for a free local channel id starts. newChannel and acceptChannelOpen set it
     * to the id they pick, and the next search skips that id because it is registered by then.
     */
    protected int nextChannelId = 0;
    /**
     * Local receive window offered on channels this side opens, and the level adjustWindow refills
     * to; it also enters the limit checkPacketLength puts on inbound packet lengths.
     */
    private int maxWindowSize = 1048576;
    /**
     * Largest chunk of channel data sent per packet and offered to the peer on channels this side
     * opens; with maxWindowSize it bounds acceptable inbound packet lengths.
     */
    private int maxPacketSize = 32768;
    // 4 means the key exchange is complete and the transport is usable
    protected int kexState = 0;
    /**
     * When true, the peer's NEWKEYS also switches the outbound keys inside handlePacket; when
     * false, handlePacket switches only the inbound keys.
     */
    protected boolean sendLocalKeysAfterRemoteKeys = false;
    /**
     * Set by readKexInit when the peer announced a guessed first kex packet but its first kex or
     * host key entry differs from the negotiated choice.
     */
    protected boolean kexGuessWrong = false;
    /**
     * Byte count since the last completed key exchange at which onDataIn starts a rekey; 1024 ×
     * 1024 × 1024 = 1073741824 by default, and zero or less turns automatic rekeying off.
     */
    private long renegotiationThreshold = 1024L * 1024L * 1024L;
    /**
     * Sum of sent packet sizes and received packet lengths while kexState is 4; NEWKEYS sets it
     * back to zero.
     */
    private long bytesSinceKex = 0L;
    private boolean logDebug = false;
    private boolean puttyCompatible = true;
    private boolean openSshCompatible = true;
    private String[] kexAlgorithms = AlgorithmNames.DEFAULT_KEX_ALGORITHMS;
    private String[] hostKeyAlgorithms = AlgorithmNames.DEFAULT_PUBLIC_KEY_ALGORITHMS;
    private String[] encryptionAlgorithms = AlgorithmNames.DEFAULT_ENCRYPTION_ALGORITHMS;
    private String[] macAlgorithms = AlgorithmNames.DEFAULT_MAC_ALGORITHMS;
    private String[] compressionAlgorithms = AlgorithmNames.DEFAULT_COMPRESSION_ALGORITHMS;
    /**
     * Key this side signs with in writeSignature; selectHostKey may replace it with one of
     * extraHostKeys that fits the negotiated host key algorithm.
     */
    private PublicKeyHolder hostKey = null;
    protected BigInteger dhPrime = null;
    protected BigInteger dhGenerator = null;
    protected BigInteger dhPrivateKey = null;
    protected BigInteger sharedSecret = null;
    protected BigInteger dhLocalPublic = null;
    protected BigInteger dhRemotePublic = null;
    protected BigInteger dhAuxValue = null;
    /**
     * Group exchange sizes that computeExchangeHash writes into the hash; when dhFixedGroup is set
     * only gexPreferredBits is written.
     */
    protected int gexPreferredBits = 0;
    protected int gexMinBits = 1024;
    protected int gexMaxBits = 8192;
    protected boolean dhFixedGroup = false;
    protected DigestBase exchangeHashAlgorithm = null;
    /**
     * exchangeHash holds the latest H; sessionId keeps the first H for the life of the connection
     * because computeExchangeHash assigns it only while it is null.
     */
    protected byte[] exchangeHash = null;
    protected byte[] sessionId = null;
    protected String clientIdent = "";
    protected String serverIdent = "";
    /**
     * KEXINIT payloads of both sides as they enter the exchange hash, starting at the message type
     * byte.
     */
    protected byte[] clientKexInit = null;
    protected byte[] serverKexInit = null;
    protected byte[] serverHostKey = null;
    private boolean packetSendInProgress = false;
    private boolean awaitingResponse = false;
    protected boolean disconnecting = false;
    protected String clientCipher = null;
    protected byte[] clientEncKey = null;
    protected byte[] clientIv = null;
    protected String clientMac = null;
    protected byte[] clientMacKey = null;
    /**
     * Per-direction nonce state: the CTR counter block, a copy of the AES-GCM IV, or the chacha20
     * sequence bytes; null for ciphers that keep their own chaining state.
     */
    protected byte[] inboundNonce = null;
    protected byte[] outboundNonce = null;
    public String clientCompression = null;
    protected String serverCipher = null;
    protected byte[] serverEncKey = null;
    protected byte[] serverIv = null;
    protected String serverMac = null;
    protected byte[] serverMacKey = null;
    protected DhKeyPair hostKeyEc = null;
    /**
     * The two curve exchange public values; computeExchangeHash writes kexPublicB before
     * kexPublicA, so the side that fills each must match that order.
     */
    protected byte[] kexPublicA = DEFAULT_BYTES;
    protected byte[] kexPublicB = DEFAULT_BYTES;
    public String serverCompression = null;
    private CipherTransform outboundCipher = null;
    private int outboundBlockSize = 0;
    private CipherTransform inboundCipher = null;
    private int inboundBlockSize = 0;
    /**
     * Holds the packet being assembled: length field, padding length, payload, padding and, for
     * AEAD ciphers, the tag; it is grown or replaced when a longer packet is announced.
     */
    private byte[] inputBuffer = new byte[65536];
    private int readState = 0;
    /**
     * Size of the current packet without its MAC: the length field value plus the 4 bytes of the
     * field itself.
     */
    private int packetLength = 0;
    /**
     * bytesRead counts bytes of the current packet copied into inputBuffer and bytesDecrypted
     * those already decrypted; the two differ while a partial cipher block waits for more input.
     */
    private int bytesRead = 0;
    private int bytesDecrypted = 0;
    private HmacTransform outboundMac = null;
    private HmacTransform inboundMac = null;
    private boolean outboundEtm = false;
    private boolean inboundEtm = false;
    private int outboundMacLength = 0;
    private int inboundMacLength = 0;
    /**
     * Collects the received MAC bytes of the current packet until inboundMacLength of them have
     * arrived, inboundMacIndex being how many have.
     */
    private byte[] inboundMacBuffer = DEFAULT_BYTES;
    private int inboundMacIndex = 0;
    /**
     * Sequence numbers fed to the MACs and nonces; each counts every packet in its direction and
     * is reset by startHandshake and resetFields, not by NEWKEYS.
     */
    private int outboundSeq = 0;
    private int inboundSeq = 0;
    /**
     * Outbound zlib state; outboundCompressInit records whether the stream header has been written
     * yet.
     */
    private Deflater outboundCompressor = null;
    private byte[] outboundCompressBuffer = DEFAULT_BYTES;
    private boolean outboundCompressInit = false;
    private Inflater inboundDecompressor = null;
    private byte[] inboundDecompressBuffer = DEFAULT_BYTES;
    private boolean inboundCompressInit = false;
    private boolean expectRawSignature = false;
    /**
     * Passed to CipherInfo.macKeyLength when deriveKeys sizes the MAC keys.
     */
    private boolean useBugCompatibleHmac = false;
    protected boolean rekeying = false;
    protected boolean authenticated = false;
    private boolean sendEofBeforeClose = true;
    /**
     * When set, channelFromPacket returns null for an unknown channel number, and callers drop the
     * packet, instead of raising error 1023.
     */
    private boolean ignoreInvalidPackets = false;
    /**
     * Seconds between keep-alive checks, zero turning them off in onTimerTick; keepAliveCountMax
     * is how many unanswered checks are tolerated, zero meaning no limit.
     */
    private int keepAliveInterval = 0;
    private int keepAliveCountMax = 5;
    /**
     * Time in milliseconds when the next keep-alive is due; every packet handlePacket sees pushes
     * it forward and clears keepAliveMissed.
     */
    protected long keepAliveDeadline = 0L;
    protected int keepAliveMissed = 0;
    private boolean keepAliveInProgress = false;
    private int maxChannels = 1024;
    private int defaultChannelIdleTimeout = 0;
    private boolean logChannelData = true;
    private boolean logSftpFileData = false;
    private int logLevel = 1;
    /**
     * Tail of an outbound packet the socket did not take in non-blocking mode; flushHeldOutput
     * writes it before the next packet so the peer receives packets whole and in order.
     */
    private ByteBuffer heldInboundData = new ByteBuffer();
    /**
     * Received bytes that followed USERAUTH_SUCCESS under delayed compression;
     * enableDelayedCompression replays them through onDataIn once the decompressor exists.
     */
    private ByteBuffer pendingOutbound = new ByteBuffer();
    /**
     * Comma-separated glob patterns that both the local and the remote identification must match;
     * the default accepts lines containing SSH-1.99- or SSH-2.0-.
     */
    private String versionPattern = "*SSH-1.99-*,*SSH-2.0-*";
    protected String remoteServerSigAlgs = "";
    /**
     * Signature algorithm list that logAlgorithms prints together with the local algorithm lists.
     */
    protected String localPublicKeyAlgs = "ssh-rsa,rsa-sha2-256,rsa-sha2-512," +
            "ssh-dss,ecdsa-sha2-nistp256,ecdsa-sha2-nistp384,ecdsa-sha2-nistp521," +
            "ssh-ed25519";
    protected boolean remoteSupportsExtInfo = false;
    protected boolean extInfoEnabled = true;
    protected boolean serverSigAlgsEnabled = true;
    /**
     * Further host keys selectHostKey may switch to, tried in order after hostKey.
     */
    private Vector extraHostKeys = new Vector();

    /**
     * True when value matches any of the comma-separated glob patterns; for example
     * SSH-2.0-Example fails *SSH-1.99-* and then matches *SSH-2.0-* in the default list.
     */
    public static boolean matchesPatternList(final String value,
                                             final String patterns) {
        final String[] names = StringUtil.split(patterns, ",", true, false);
        for (int i = 0; i < names.length; i++) {
            if (GlobMatcher.matches(value, names[i]))
                return true;
        }
        return false;
    }

    public AbstractSshConnection(Object owner, Object context) {
        this(owner, null, context);
    }

    /**
     * Only the text of context reaches the base. resetFields runs after the base constructor so
     * the socket settings it applies land on a built base, and onCreate runs last so subclass
     * setup sees the defaults.
     */
    public AbstractSshConnection(Object owner, Socket socket, Object context) {
        super(owner, socket, null, context == null ? "" : context.toString());
        resetFields();
        onCreate();
    }

    /**
     * Restores every transport default and reapplies the socket settings: no TCP keep-alive, a
     * 65536-byte input buffer, data acceptance off, linger on and a timeout of 60. Settings not
     * assigned here, such as versionPattern, extraHostKeys, extInfoEnabled, serverSigAlgsEnabled
     * and the channel and SFTP data logging switches, keep their values across reinitialise.
     */
    private void resetFields() {
        pendingPackets = new Vector();
        failOnBadSshVersion = true;
        localVersion = null;
        kexName = "";
        hostKeyName = "";
        channels = new Hashtable();
        nextChannelId = 0;
        maxWindowSize = 1048576;
        maxPacketSize = 32768;
        kexState = 0;
        sendLocalKeysAfterRemoteKeys = false;
        kexGuessWrong = false;
        renegotiationThreshold = 1024L * 1024L * 1024L;
        bytesSinceKex = 0L;
        logDebug = false;
        puttyCompatible = true;
        openSshCompatible = true;
        kexAlgorithms = AlgorithmNames.DEFAULT_KEX_ALGORITHMS;
        hostKeyAlgorithms = AlgorithmNames.DEFAULT_PUBLIC_KEY_ALGORITHMS;
        encryptionAlgorithms = AlgorithmNames.DEFAULT_ENCRYPTION_ALGORITHMS;
        macAlgorithms = AlgorithmNames.DEFAULT_MAC_ALGORITHMS;
        compressionAlgorithms = AlgorithmNames.DEFAULT_COMPRESSION_ALGORITHMS;
        localPublicKeyAlgs = "ssh-rsa,rsa-sha2-256,rsa-sha2-512," +
                "ssh-dss,ecdsa-sha2-nistp256,ecdsa-sha2-nistp384,ecdsa-sha2-nistp521," +
                "ssh-ed25519";
        hostKey = null;
        dhPrime = null;
        dhGenerator = null;
        dhPrivateKey = null;
        sharedSecret = null;
        dhLocalPublic = null;
        dhRemotePublic = null;
        dhAuxValue = null;
        gexPreferredBits = 0;
        gexMinBits = 1024;
        gexMaxBits = 8192;
        dhFixedGroup = false;
        exchangeHashAlgorithm = null;
        exchangeHash = null;
        sessionId = null;
        clientIdent = "";
        serverIdent = "";
        clientKexInit = null;
        serverKexInit = null;
        serverHostKey = null;
        packetSendInProgress = false;
        awaitingResponse = false;
        disconnecting = false;
        clientCipher = null;
        clientEncKey = null;
        clientIv = null;
        clientMac = null;
        clientMacKey = null;
        inboundNonce = null;
        outboundNonce = null;
        clientCompression = null;
        serverCipher = null;
        serverEncKey = null;
        serverIv = null;
        kexPublicA = DEFAULT_BYTES;
        kexPublicB = DEFAULT_BYTES;
        serverMac = null;
        serverMacKey = null;
        serverCompression = null;
        outboundCipher = null;
        outboundBlockSize = 0;
        inboundCipher = null;
        inboundBlockSize = 0;
        inputBuffer = new byte[65536];
        readState = 0;
        packetLength = 0;
        bytesRead = 0;
        bytesDecrypted = 0;
        outboundMac = null;
        inboundMac = null;
        outboundEtm = false;
        inboundEtm = false;
        outboundMacLength = 0;
        inboundMacLength = 0;
        inboundMacBuffer = DEFAULT_BYTES;
        inboundMacIndex = 0;
        outboundSeq = 0;
        inboundSeq = 0;
        outboundCompressor = null;
        outboundCompressBuffer = DEFAULT_BYTES;
        outboundCompressInit = false;
        inboundDecompressor = null;
        inboundDecompressBuffer = DEFAULT_BYTES;
        inboundCompressInit = false;
        expectRawSignature = false;
        useBugCompatibleHmac = false;
        rekeying = false;
        sendEofBeforeClose = true;
        ignoreInvalidPackets = false;
        setKeepAlive(false);
        setInBufferSize(65536);
        // startKeyExchange turns data acceptance back on once KEXINIT has been sent.
        setAcceptData(false);
        setLinger(true);
        setTimeout(60);
        keepAliveDeadline = 0L;
        keepAliveInterval = 0;
        keepAliveCountMax = 5;
        keepAliveMissed = 0;
        keepAliveInProgress = false;
        maxChannels = 1024;
        defaultChannelIdleTimeout = 0;
        logLevel = 1;
        authenticated = false;
    }

    public int getKeepAliveInterval() {
        return keepAliveInterval;
    }

    public int getKeepAliveCountMax() {
        return keepAliveCountMax;
    }

    public String getRemoteHost() {
        return super.getRemoteHost();
    }

    public int getRemotePort() {
        return super.getRemotePort();
    }

    @Override
    public int getLogLevel() {
        return logLevel;
    }

    public boolean isLogSftpFileData() {
        return logSftpFileData;
    }

    public String getCompressionAlgorithms() {
        return StringUtil.joinWith(compressionAlgorithms, ",");
    }

    public String getEncryptionAlgorithms() {
        return StringUtil.joinWith(encryptionAlgorithms, ",");
    }

    public String getKexAlgorithms() {
        return StringUtil.joinWith(kexAlgorithms, ",");
    }

    public String getMacAlgorithms() {
        return StringUtil.joinWith(macAlgorithms, ",");
    }

    public String getPublicKeyAlgorithms() {
        return StringUtil.joinWith(hostKeyAlgorithms, ",");
    }

    /**
     * Returns the live array, so changes to its elements change what the next KEXINIT offers.
     */
    public String[] getPublicKeyAlgorithmList() {
        return hostKeyAlgorithms;
    }

    public PublicKeyHolder getSshCert() {
        return hostKey;
    }

    public String getSshVersion() {
        return localVersion;
    }

    /**
     * Returns the live table; callers that change it change the connection's channel set.
     */
    public Hashtable getChannels() {
        return channels;
    }

    public int getMaxPacketSize() {
        return maxPacketSize;
    }

    public int getMaxWindowSize() {
        return maxWindowSize;
    }

    public boolean isOpenSshCompatible() {
        return openSshCompatible;
    }

    /**
     * True while writePacket holds the send slot, from the readiness wait until the bytes are
     * written.
     */
    public boolean isSending() {
        return packetSendInProgress;
    }

    public int getMaxChannelCount() {
        return maxChannels;
    }

    public int getDefaultChannelIdleTimeout() {
        return defaultChannelIdleTimeout;
    }

    public void setMaxPacketSize(final int size) {
        this.maxPacketSize = size;
    }

    public void setKeepAliveInterval(final int seconds) {
        this.keepAliveInterval = seconds;
    }

    public void setKeepAliveCountMax(final int count) {
        this.keepAliveCountMax = count;
    }

    public void setRemoteHost(final String host) {
        super.setRemoteHost(host);
    }

    public void setRemotePort(final int port) {
        super.setRemotePort(port);
    }

    @Override
    public void setLogLevel(final int level) {
        this.logLevel = level;
    }

    public void setLogChannelData(final boolean flag) {
        this.logChannelData = flag;
    }

    /**
     * Each list setter splits on commas and passes the names through an AlgorithmNames filter;
     * whatever the filter returns becomes the list offered in KEXINIT.
     */
    public void setCompressionAlgorithms(final String list) {
        setCompressionAlgorithmList(StringUtil.split(list, ",", true, false));
    }

    public void setEncryptionAlgorithms(final String list) {
        setEncryptionAlgorithmList(StringUtil.split(list, ",", true, false));
    }

    public void setKexAlgorithms(final String list) {
        setKexAlgorithmList(StringUtil.split(list, ",", true, false));
    }

    public void setMacAlgorithms(final String list) {
        setMacAlgorithmList(StringUtil.split(list, ",", true, false));
    }

    public void setPublicKeyAlgorithms(final String list) {
        setPublicKeyAlgorithmList(StringUtil.split(list, ",", true, false));
    }

    public void setCompressionAlgorithmList(final String[] names) {
        compressionAlgorithms = AlgorithmNames.filterCompression(names);
    }

    public void setEncryptionAlgorithmList(final String[] names) {
        encryptionAlgorithms = AlgorithmNames.filterEncryption(names);
    }

    public void setKexAlgorithmList(final String[] names) {
        kexAlgorithms = AlgorithmNames.filterKex(names);
    }

    public void setMacAlgorithmList(final String[] names) {
        macAlgorithms = AlgorithmNames.filterMac(names);
    }

    public void setPublicKeyAlgorithmList(final String[] names) {
        hostKeyAlgorithms = AlgorithmNames.filterPublicKey(names);
    }

    /**
     * Within this class the value is used only by logAlgorithms.
     */
    public void setSignatureAlgorithms(final String algorithms) {
        this.localPublicKeyAlgs = algorithms;
    }

    public void setServerSigAlgsEnabled(final boolean flag) {
        this.serverSigAlgsEnabled = flag;
    }

    /**
     * A key without its private half is refused with error 223 because writeSignature must sign
     * with it; null is accepted.
     */
    public void setSshCert(final PublicKeyHolder cert) {
        if (cert != null && !cert.hasPrivateKey()) {
            throw new TransportException(223, "SSHCert must have a private key.");
        }
        this.hostKey = cert;
    }

    /**
     * Stores a clone, so later changes to the caller's vector do not change the candidate set; a
     * null argument fails with NullPointerException.
     */
    public void setExtraHostKeys(final Vector keys) {
        extraHostKeys = (Vector) keys.clone();
    }

    /**
     * The local identification must pass the same versionPattern check as the remote one or error
     * 1002 is raised; exchangeVersions sends it exactly as stored.
     */
    public void setSshVersion(final String version) {
        if (!matchesPatternList(version, versionPattern)) {
            String message = "Unrecognized remote SSH version string format: " + version;
            throw new TransportException(1002, message);
        }
        this.localVersion = version;
    }

    public boolean isRekeying() {
        return rekeying;
    }

    /**
     * Base state is reset first, then resetFields restores this class's defaults and reapplies its
     * socket settings.
     */
    @Override
    public void reinitialise() {
        super.reinitialise();
        resetFields();
    }

    @Override
    void onTimerTick(int tick) throws TransportException {
        super.onTimerTick(tick);
        if (isTransportReady() && isConnected()) {
            if (getKeepAliveInterval() > 0) {
                synchronized (syncLock) {
                    checkKeepAlive();
                }
            }
            synchronized (syncLock) {
                Iterator keys = ChannelRegistry.keys(channels);
                Vector expired = new Vector();
                long now = System.currentTimeMillis();
                while (keys.hasNext()) {
                    ChannelBase channel = (ChannelBase) ChannelRegistry.get(channels, keys.next());
                    // A deadline of zero means none was set, so only channels with both a timeout
                    // and a set deadline can expire.
                    if (channel != null && channel.getIdleTimeout() > 0 && channel.getIdleDeadline() > 0L
                            && now > channel.getIdleDeadline()) {
                        expired.add(channel);
                    }
                }
                for (int i = 0; i < expired.size(); i++) {
                    try {
                        closeChannel((ChannelBase) expired.get(i));
                    } catch (TransportException ex) {
                        handleError(ex);
                    }
                }
            }
        }
    }

    public void sendKeepAlive(final boolean wantReply) {
        SshPacket packet = createPacket((byte) 80);
        packet.writeString("keepalive@openssh.com");
        packet.writeBoolean(wantReply);
        sendPacket(packet);
    }

    /**
     * Acts at most once per interval: the deadline moves first, then the miss counter rises. Since
     * every inbound packet zeroes keepAliveMissed, with keepAliveCountMax 5 and a silent peer the
     * first five due checks send keep-alives and the sixth reports error 1039 and closes. A count
     * maximum of 0 keeps sending. keepAliveInProgress stops a second round from starting while one
     * runs.
     */
    private void checkKeepAlive() {
        if (!keepAliveInProgress && System.currentTimeMillis() > keepAliveDeadline) {
            keepAliveDeadline = System.currentTimeMillis() + getKeepAliveInterval() * 1000;
            keepAliveInProgress = true;
            keepAliveMissed++;
            try {
                if (getKeepAliveCountMax() > 0 && keepAliveMissed > getKeepAliveCountMax()) {
                    reportError(1039, "SSH keep alive limit reached.");
                    closeConnection(false, false);
                } else {
                    sendKeepAlive(true);
                }
            } catch (Exception e) {
                // Send failures are reported as error events rather than thrown into the timer,
                // and the finally block still clears the in-progress flag.
                reportError(TransportException.codeOf(e), TransportException.describe(e));
            } finally {
                keepAliveInProgress = false;
            }
        }
    }

    @Override
    protected String handleConfig(ConfigProperty request) throws TransportException {
        if (request.hasName("X")) {
            if (request.isGet()) {
                return getPrivateExponentHex();
            }
            setPrivateExponentHex(request.getValue());
        } else if (request.hasName("SendLocalKeysAfterRemoteKeys")) {
            if (request.isGet()) {
                return "" + isSendLocalKeysAfterRemoteKeys();
            }
            setSendLocalKeysAfterRemoteKeys(request.getBoolean());
        } else if (request.hasName("FailOnBadSSHVersion")) {
            if (request.isGet()) {
                return "" + failOnBadSshVersion;
            }
            failOnBadSshVersion = request.getBoolean();
        } else if (request.hasName("SSHVersion")) {
            if (request.isGet()) {
                return getSshVersion();
            }
            setSshVersion(request.getValue());
        } else if (request.hasName("KeyRenegotiationThreshold")) {
            if (request.isGet()) {
                return "" + getRenegotiationThreshold();
            }
            setRenegotiationThreshold(request.getLong());
        } else if (request.hasName("MaxWindowSize")) {
            if (request.isGet()) {
                return "" + maxWindowSize;
            }
            maxWindowSize = request.getInt();
        } else if (request.hasName("MaxPacketSize")) {
            if (request.isGet()) {
                return "" + maxPacketSize;
            }
            maxPacketSize = request.getInt();
        } else if (request.hasName("SSHKeyRenegotiate") && request.isGet()) {
            startKeyExchange();
        } else if (request.hasName("SSHEncryptionAlgorithms")) {
            if (request.isGet()) {
                return getEncryptionAlgorithms();
            }
            setEncryptionAlgorithms(request.getValue());
        } else if (request.hasName("SSHMacAlgorithms")) {
            if (request.isGet()) {
                return getMacAlgorithms();
            }
            setMacAlgorithms(request.getValue());
        } else if (request.hasName("SSHCompressionAlgorithms")) {
            if (request.isGet()) {
                return getCompressionAlgorithms();
            }
            setCompressionAlgorithms(request.getValue());
        } else if (request.hasName("SSHKeyExchangeAlgorithms")) {
            if (request.isGet()) {
                return getKexAlgorithms();
            }
            setKexAlgorithms(request.getValue());
        } else if (request.hasName("SSHPublicKeyAlgorithms")) {
            if (request.isGet()) {
                return getPublicKeyAlgorithms();
            }
            setPublicKeyAlgorithms(request.getValue());
        } else if (request.hasName("PuttyCompatible")) {
            if (request.isGet()) {
                return "" + puttyCompatible;
            }
            puttyCompatible = request.getBoolean();
        } else if (request.hasName("OpenSSHCompatible")) {
            if (request.isGet()) {
                return "" + openSshCompatible;
            }
            openSshCompatible = request.getBoolean();
        } else if (request.hasName("LogSSHPackets")) {
            if (request.isGet()) {
                return "" + (logLevel > 1);
            }
            if (request.getBoolean()) {
                logLevel = 3;
            } else {
                logLevel = logLevel < 1 ? logLevel : 1;
            }
        } else if (request.hasName("LogSSHPacketsBytes")) {
            if (request.isGet()) {
                return "" + (logLevel > 2);
            }
            // Turning byte logging off caps the level at 2, which keeps packet names but drops hex
            // dumps.
            if (request.getBoolean()) {
                logLevel = 3;
            } else {
                logLevel = logLevel < 2 ? logLevel : 2;
            }
        } else if (request.hasName("LogSFTPPackets")) {
            if (request.isGet()) {
                return "" + (logLevel > 1);
            }
            if (request.getBoolean()) {
                logLevel = 3;
            } else {
                logLevel = logLevel < 1 ? logLevel : 1;
            }
        } else if (request.hasName("LogSFTPFileData")) {
            if (request.isGet()) {
                return "" + logSftpFileData;
            }
            logSftpFileData = request.getBoolean();
        } else if (request.hasName("LogDebug")) {
            if (request.isGet()) {
                return "" + logDebug;
            }
            logDebug = request.getBoolean();
        } else if (request.hasName("ExpectRawSignature")) {
            if (request.isGet()) {
                return "" + expectRawSignature;
            }
            expectRawSignature = request.getBoolean();
        } else if (request.hasName("UseBugCompatibleHMAC")) {
            if (request.isGet()) {
                return "" + useBugCompatibleHmac;
            }
            useBugCompatibleHmac = request.getBoolean();
        } else {
            if (request.hasName("SSHHostIP") && request.isGet()) {
                return getRemoteHost();
            }
            if (request.hasName("SendEOFBeforeCloseChannel")) {
                if (request.isGet()) {
                    return "" + sendEofBeforeClose;
                }
                sendEofBeforeClose = request.getBoolean();
            } else if (request.hasName("IgnoreInvalidPackets")) {
                if (request.isGet()) {
                    return "" + ignoreInvalidPackets;
                }
                ignoreInvalidPackets = request.getBoolean();
            } else if (request.hasName("SSHKeepAliveInterval")) {
                if (request.isGet()) {
                    return "" + keepAliveInterval;
                }
                keepAliveInterval = request.getInt();
            } else if (request.hasName("SSHKeepAliveCountMax")) {
                if (request.isGet()) {
                    return "" + keepAliveCountMax;
                }
                keepAliveCountMax = request.getInt();
            } else if (request.hasName("MaxChannelCount")) {
                if (request.isGet()) {
                    return "" + maxChannels;
                }
                maxChannels = request.getInt();
            } else if (request.hasName("DefaultChannelIdleTimeout")) {
                if (request.isGet()) {
                    return "" + defaultChannelIdleTimeout;
                }
                defaultChannelIdleTimeout = request.getInt();
            } else if (request.hasName("LogLevel")) {
                if (request.isGet()) {
                    return "" + logLevel;
                }
                logLevel = request.getInt();
            } else if (request.hasName("AcceptData") && !StringUtil.isNullOrEmpty(request.getIndexText())) {
                if (request.isGet()) {
                    return "" + getChannel(request.getIndexText()).isAcceptData();
                }
                getChannel(request.getIndexText()).setAcceptData(request.getBoolean());
            } else if (request.hasName("SSHVersionPattern")) {
                if (request.isGet()) {
                    return versionPattern;
                }
                versionPattern = request.getValue();
            } else {
                // After the base handles the request, a true useFips cuts the kex list to its FIPS
                // subset and refilters the host key, cipher and MAC lists at once rather than at
                // the next handshake.
                if (!request.hasName("UseFIPSCompliantAPI")) {
                    return super.handleConfig(request);
                }
                if (request.isGet()) {
                    return "" + useFips;
                }
                super.handleConfig(request);
                if (useFips) {
                    kexAlgorithms = AlgorithmNames.filterKexFips(kexAlgorithms);
                    hostKeyAlgorithms = AlgorithmNames.filterPublicKey(hostKeyAlgorithms);
                    encryptionAlgorithms = AlgorithmNames.filterEncryption(encryptionAlgorithms);
                    macAlgorithms = AlgorithmNames.filterMac(macAlgorithms);
                }
            }
        }
        return "";
    }

    /**
     * With a timeout set the call waits for window space; with timeout 0 it takes the non-blocking
     * path, which throws code 135 when it cannot go on.
     */
    public void sendChannelData(final String channelId, final byte[] data) {
        ChannelBase channel = getChannel(channelId);
        if (getTimeout() > 0) {
            sendBlocking(channel, data);
        } else {
            sendNonBlocking(channel, data);
        }
    }

    public void closeChannelById(final String channelId) {
        closeChannel(getChannel(channelId));
    }

    public byte[] encodeBytes(final byte[] data, final String charset) {
        return SshCodec.encode(data, charset);
    }

    public String decodeBytes(final byte[] data, final String charset) {
        return SshCodec.decode(data, charset);
    }

    public byte[] convertBytes(final byte[] data, final String fromCharset, final String toCharset) {
        return SshCodec.convert(data, fromCharset, toCharset);
    }

    public String bytesToText(final byte[] data) {
        return SshCodec.toText(data);
    }

    public byte[] textToBytes(final String text) {
        return SshCodec.toBytes(text);
    }

    /**
     * Builds a message of the given type; a non-empty channel id writes the peer's channel number
     * (remote id) before the raw payload, and an empty id sends the payload alone.
     */
    public void sendChannelMessage(final String channelId, final int type, final byte[] payload) {
        SshPacket packet = createPacket((byte) type);
        if (!channelId.equals("")) {
            packet.writeInt(getChannel(channelId).getRemoteId());
        }
        packet.writeRaw(payload);
        sendPacket(packet);
    }

    public static SshPacket createPacket(final byte type) {
        return SshCodec.createPacket(type);
    }

    /**
     * Hook run at the end of construction, after resetFields; the base does nothing.
     */
    protected void onCreate() {}

    protected void sendPacket(final SshPacket packet) {
        sendPacketWithMode(packet, false);
    }

    /**
     * ignoreKexState lets a packet out before keys are ready, which sendKexInit needs; every other
     * packet waits for kexState 4 and no rekey in progress.
     */
    protected void sendPacketWithMode(final SshPacket packet, final boolean ignoreKexState) {
        writePacket(packet, ignoreKexState, false);
    }

    /**
     * A locally started rekey leaves kexState at 4 until the peer's KEXINIT arrives, which is why
     * writePacket also checks the rekeying flag.
     */
    protected boolean isTransportReady() {
        return kexState == 4;
    }

    /**
     * Serialises sends: under syncLock it waits for the previous send and, unless ignoreKexState,
     * for a usable transport, then claims packetSendInProgress. Compression, padding, MAC and
     * encryption run outside the lock on this call's own buffer, and the write and sequence
     * increment run under the lock again. In non-blocking mode a key exchange raises 1133 instead
     * of waiting, and a socket that takes only part of the bytes raises 135 after the packet has
     * counted as sent.
     */
    protected void writePacket(SshPacket packet, boolean ignoreKexState, boolean nonBlocking) {
        synchronized (syncLock) {
            while (packetSendInProgress) {
                doEvents();
            }
            if (!ignoreKexState) {
                while (!isTransportReady() || rekeying) {
                    if (nonBlocking) {
                        throw new TransportException(1133, "would block, reason: key reExchange");
                    }
                    doEvents();
                }
            }
            packetSendInProgress = true;
        }
        // Bytes held from an earlier partial write go first so packets reach the peer in order; if
        // that fails the send slot is released before the error is rethrown.
        try {
            flushHeldOutput(nonBlocking);
        } catch (TransportException ex) {
            packetSendInProgress = false;
            throw ex;
        }
        logPacket(packet, true);
        int length = packet.getLength();
        int total;
        byte[] out;
        try {
            if (outboundCompressor != null) {
                int compressed = 0;
                // Only the first compressed packet of the stream carries the zlib header, at the
                // start of the buffer; later packets start compressed output at offset 0.
                if (!outboundCompressInit) {
                    System.arraycopy(ZLIB_HEADER, 0, outboundCompressBuffer, 0, ZLIB_HEADER.length);
                    compressed += ZLIB_HEADER.length;
                    outboundCompressInit = true;
                }
                byte[] payload = packet.getBuffer();
                int chunk;
                // the payload follows the 4-byte length and 1-byte padding length
                for (int pos = 5; pos < length; pos += chunk) {
                    outboundCompressor.startPacket();
                    // Input is fed in slices of at most 65530 bytes. The output buffer grows by
                    // 65536 bytes whenever deflate has filled it, and each slice ends with a flush
                    // call whose output is appended.
                    chunk = length - pos < 65530 ? length - pos : 65530;
                    outboundCompressor.setInput(payload, pos, chunk);
                    do {
                        if (outboundCompressBuffer.length == compressed) {
                            byte[] grown = new byte[compressed + 65536];
                            System.arraycopy(outboundCompressBuffer, 0, grown, 0, compressed);
                            outboundCompressBuffer = grown;
                        }
                        outboundCompressor.prepareOutput();
                        compressed += outboundCompressor.deflate(outboundCompressBuffer, compressed,
                                outboundCompressBuffer.length - compressed);
                    } while (!outboundCompressor.needsInput());
                    compressed += outboundCompressor.flush(outboundCompressBuffer, compressed,
                            outboundCompressBuffer.length - compressed);
                }
                // The compressed bytes replace the payload behind the 5 header bytes, so length
                // becomes 5 plus the compressed size.
                length = 5 + compressed;
            }
            if (isOutboundAead()) {
                // AEAD layout: 4-byte length, then padding length, payload and padding rounded to
                // the block size, then a 16-byte tag. With length 25 (20 payload bytes) and block
                // size 16, max(29, 16) = 29 rounds to 32, total is 52, padding is 11 and the
                // length field holds 32.
                total = 4 + StringUtil.roundUp(Math.max(length + 4, 16), outboundBlockSize) + 16;
                int padding = total - length - 16;
                out = new byte[total];
                StringUtil.writeNumber((long) (total - 4 - 16), out, 0, 4);
                out[4] = (byte) padding;
                if (outboundCompressor != null) {
                    System.arraycopy(outboundCompressBuffer, 0, out, 5, length - 5);
                } else {
                    packet.copyTo(5, length - 5, out, 5);
                }
                CryptoUtil.fillRandom(out, total - padding - 16, padding);
                ((AeadCipher) outboundCipher).processPacket(outboundNonce, out, 0, out.length, out, 0);
            } else {
                if (outboundEtm) {
                    // Encrypt-then-MAC leaves the length field in clear, so only the part after it
                    // is rounded: length 25 and block size 16 give max(25, 12) = 25, rounded to
                    // 32, total 36, padding 11 and a length field of 32.
                    total = StringUtil.roundUp(Math.max(length - 4 + 4, 12), outboundBlockSize) + 4;
                } else {
                    // The plain layout rounds the whole packet including its length field: length
                    // 25 and block size 8 give max(29, 16) = 29, rounded to 32, padding 7 and a
                    // length field of 28. Adding 4 before rounding keeps the padding at 4 bytes or
                    // more.
                    total = StringUtil.roundUp(Math.max(length + 4, 16), outboundBlockSize);
                }
                int padding = total - length;
                out = new byte[total + outboundMacLength];
                StringUtil.writeNumber((long) (total - 4), out, 0, 4);
                out[4] = (byte) padding;
                if (outboundCompressor != null) {
                    System.arraycopy(outboundCompressBuffer, 0, out, 5, length - 5);
                } else {
                    packet.copyTo(5, length - 5, out, 5);
                }
                // Random bytes fill the padding that follows the payload.
                CryptoUtil.fillRandom(out, total - padding, padding);
                // With encrypt-then-MAC the body is encrypted first so the MAC below covers the
                // ciphertext; otherwise the MAC covers the plaintext and the whole packet is
                // encrypted after it.
                if (outboundCipher != null && outboundEtm) {
                    applyCipher(outboundCipher, outboundNonce, out, 4, total - 4, out, 4);
                }
                // The MAC input is the sequence number followed by the packet without MAC; only
                // the first outboundMacLength bytes of the hash are appended, which is how the -96
                // variants are truncated.
                if (outboundMac != null) {
                    outboundMac.initialize();
                    byte[] seq = StringUtil.intToBytes(outboundSeq);
                    outboundMac.transformBlock(seq, 0, seq.length, seq, 0);
                    outboundMac.transformBlock(out, 0, total, out, 0);
                    outboundMac.transformFinalBlock(new byte[0], 0, 0);
                    System.arraycopy(CryptoUtil.getHash(outboundMac), 0, out, total, outboundMacLength);
                }
                if (outboundCipher != null && !outboundEtm) {
                    applyCipher(outboundCipher, outboundNonce, out, 0, total, out, 0);
                }
            }
        } catch (Exception e) {
            String message = "Error encrypting packet: " + TransportException.describe(e);
            try {
                closeConnection(false, false);
            } finally {
                synchronized (syncLock) {
                    packetSendInProgress = false;
                    ChannelRegistry.notifyWaiters(syncLock);
                }
            }
            throw new TransportException(e, 1014, message);
        }
        synchronized (syncLock) {
            TransportException deferred = null;
            try {
                if (nonBlocking) {
                    writeNonBlockingPacket(out, total + outboundMacLength);
                } else {
                    writeData(out, 0, total + outboundMacLength, 1);
                }
            } catch (Exception e) {
                // Code 135 means the socket took part of the packet and the rest is held, so the
                // packet still counts as sent: the error is raised only after the sequence number
                // advances and the slot is freed. Other errors close the connection and surface as
                // 1000.
                if (!(e instanceof TransportException) || ((TransportException) e).getCode() != 135) {
                    try {
                        closeConnection(false, false);
                    } finally {
                        packetSendInProgress = false;
                    }
                    String message = "Error sending packet: " + TransportException.describe(e);
                    throw new TransportException(e, 1000, message);
                }
                deferred = (TransportException) e;
            }
            // The sequence number advances once per packet, a partly written one included, so it
            // keeps matching the peer's count.
            outboundSeq++;
            packetSendInProgress = false;
            if (kexState == 4) {
                bytesSinceKex += (long) total;
            }
            if (deferred != null) {
                throw deferred;
            }
            ChannelRegistry.notifyWaiters(syncLock);
        }
    }

    @Override
    void shutdown() {
        if (!isConnected()) {
            return;
        }
        synchronized (syncLock) {
            if (!disconnecting) {
                disconnecting = true;
                while (packetSendInProgress || awaitingResponse) {
                    doEvents();
                }
            }
            super.shutdown();
            disconnecting = false;
            ChannelRegistry.notifyWaiters(syncLock);
        }
    }

    /**
     * Blocks, calling doEvents, until a packet is queued, and raises 1001 if the connection drops
     * meanwhile. The head is removed in finally, so it leaves the queue even when reading it
     * fails.
     */
    protected SshPacket readPacket() {
        SshPacket packet;
        synchronized (syncLock) {
            while (pendingPackets.size() == 0) {
                doEvents();
                if (!isConnected()) {
                    throw new TransportException(1001, "Encountered error while waiting for packet: remote end disconnected.");
                }
            }
            try {
                packet = (SshPacket) pendingPackets.elementAt(0);
            } finally {
                pendingPackets.removeElementAt(0);
            }
        }
        return packet;
    }

    /**
     * Builds SSH_MSG_DISCONNECT with the reason code, the description and an empty language tag.
     */
    protected void sendDisconnect(final int reason, final String message) {
        log("Disconnecting: [" + reason + "] " + message);
        SshPacket packet = createPacket((byte) 1);
        packet.writeInt(reason);
        packet.writeString(message);
        packet.writeString("");
        sendPacket(packet);
    }

    /**
     * The disconnect message is sent before the socket is closed.
     */
    protected void disconnectWith(final int reason, final String message) {
        sendDisconnect(reason, message);
        closeConnection(false, false);
    }

    /**
     * Unless expectRawSignature is set, the blob holds the algorithm name and then the signature
     * as SSH strings, and a name other than the expected one raises 1010; an empty expected name
     * skips that check. The hash follows the algorithm for RSA and the curve for EC keys, Edwards
     * keys get null, and ECDSA signatures are rebuilt as fixed-width r followed by s before
     * CryptoUtil.verify.
     */
    protected boolean verifySignature(PublicKeyHolder key, String algorithm, byte[] signatureBlob, byte[] data) {
        SshPacket packet = new SshPacket(signatureBlob);
        byte[] signature;
        if (expectRawSignature) {
            signature = signatureBlob;
        } else {
            String found = packet.readString();
            if (algorithm.length() > 0 && !algorithm.equals(found)) {
                String message = "Cannot verify signature: found public key algorithm \"" + found
                        + "\" while parsing signature blob; expected \"" + algorithm + "\".";
                throw new TransportException(1010, message);
            }
            signature = packet.readBlob();
        }
        Object params = toKeyParams(key, true);
        // SHA1 is the fallback used for ssh-rsa and ssh-dss.
        String hash = "SHA1";
        if (algorithm.equals("rsa-sha2-256")) {
            hash = "SHA256";
        } else if (algorithm.equals("rsa-sha2-512")) {
            hash = "SHA512";
        }
        if (params instanceof DhKeyPair) {
            DhKeyPair ecKey = (DhKeyPair) params;
            // Curves 0, 1 and 2 pair with SHA256, SHA384 and SHA512, the same mapping
            // writeSignature uses.
            if (ecKey.curve == 0) {
                hash = "SHA256";
            } else if (ecKey.curve == 1) {
                hash = "SHA384";
            } else if (ecKey.curve == 2) {
                hash = "SHA512";
            }
            if (ecKey.isEdwards()) {
                hash = null;
            } else {
                // ECDSA signatures carry r and s as two mpints
                SshPacket parts = new SshPacket(signature);
                ByteBuffer raw = new ByteBuffer();
                raw.append(DhKeyPair.padToLength(parts.readBlob(), ecKey.getFieldSize()));
                raw.append(DhKeyPair.padToLength(parts.readBlob(), ecKey.getFieldSize()));
                signature = raw.toByteArray();
            }
        }
        return CryptoUtil.verify(params, signature, data, hash);
    }

    /**
     * BigInteger.toByteArray adds a leading zero byte when the top bit is set; it is dropped here,
     * so 255 becomes [0xFF] instead of [0x00, 0xFF]. Null passes through as null.
     */
    private static byte[] toUnsignedBytes(BigInteger value) {
        if (value == null) {
            return null;
        }
        byte[] bytes = value.toByteArray();
        if (bytes[0] == 0) {
            bytes = StringUtil.subArray(bytes, 1, bytes.length - 1);
        }
        return bytes;
    }

    /**
     * Turns a JCA key holder into the parameter objects CryptoUtil works with, by key type: 1 is
     * RSA, 3 EC, 4 Edwards and any other value DSA. With publicOnly the private key is never read.
     * Returns null when neither half is present.
     */
    public static Object toKeyParams(PublicKeyHolder holder, boolean publicOnly) {
        if (holder.getKeyType() == 1) {
            RSAPrivateKey privateKey = null;
            if (!publicOnly) {
                privateKey = (RSAPrivateKey) holder.getPrivateKey();
            }
            RSAPublicKey publicKey = (RSAPublicKey) holder.getPublicKey();
            if (privateKey == null && publicKey == null) {
                return null;
            }
            RsaKeyParams rsa = new RsaKeyParams();
            if (publicKey != null) {
                rsa.modulus = toUnsignedBytes(publicKey.getModulus());
                rsa.publicExponent = toUnsignedBytes(publicKey.getPublicExponent());
            }
            if (privateKey != null) {
                // A private key supplies the modulus as well, overriding the public one, and a CRT
                // key also fills the public exponent and the CRT values.
                rsa.modulus = toUnsignedBytes(privateKey.getModulus());
                rsa.privateExponent = toUnsignedBytes(privateKey.getPrivateExponent());
                if (privateKey instanceof RSAPrivateCrtKey) {
                    RSAPrivateCrtKey crtKey = (RSAPrivateCrtKey) privateKey;
                    rsa.publicExponent = toUnsignedBytes(crtKey.getPublicExponent());
                    rsa.primeP = toUnsignedBytes(crtKey.getPrimeP());
                    rsa.primeQ = toUnsignedBytes(crtKey.getPrimeQ());
                    rsa.primeExponentP = toUnsignedBytes(crtKey.getPrimeExponentP());
                    rsa.primeExponentQ = toUnsignedBytes(crtKey.getPrimeExponentQ());
                    rsa.crtCoefficient = toUnsignedBytes(crtKey.getCrtCoefficient());
                }
            }
            return rsa;
        }
        if (holder.getKeyType() == 3) {
            ECPrivateKey privateKey = null;
            if (!publicOnly) {
                privateKey = (ECPrivateKey) holder.getPrivateKey();
            }
            ECPublicKey publicKey = (ECPublicKey) holder.getPublicKey();
            if (privateKey == null && publicKey == null) {
                return null;
            }
            return KeyConverter.fromEc(privateKey, publicKey);
        }
        if (holder.getKeyType() == 4) {
            EdECPrivateKey edPrivate = null;
            if (!publicOnly) {
                edPrivate = (EdECPrivateKey) holder.getPrivateKey();
            }
            EdECPublicKey edPublic = (EdECPublicKey) holder.getPublicKey();
            if (edPrivate == null && edPublic == null) {
                return null;
            }
            return KeyConverter.fromEd(edPrivate, edPublic);
        }
        DSAPrivateKey privateKey = null;
        if (!publicOnly) {
            privateKey = (DSAPrivateKey) holder.getPrivateKey();
        }
        DSAPublicKey publicKey = (DSAPublicKey) holder.getPublicKey();
        if (privateKey == null && publicKey == null) {
            return null;
        }
        DsaKeyParams dsa = new DsaKeyParams();
        DSAParams params = null;
        if (publicKey != null) {
            dsa.y = toUnsignedBytes(publicKey.getY());
            params = publicKey.getParams();
        }
        if (privateKey != null) {
            dsa.x = toUnsignedBytes(privateKey.getX());
            // Domain parameters come from the public key when it is present and from the private
            // key otherwise.
            if (publicKey == null) {
                params = privateKey.getParams();
            }
        }
        if (params != null) {
            dsa.p = toUnsignedBytes(params.getP());
            dsa.g = toUnsignedBytes(params.getG());
            dsa.q = toUnsignedBytes(params.getQ());
        }
        return dsa;
    }

    /**
     * Signs data with hostKey and appends a uint32 total, then the algorithm name and the
     * signature as SSH strings. The total is name length + signature length + 8 for the two length
     * fields: ssh-ed25519 (11 characters) with a 64-byte signature gives 83. Certificate names are
     * mapped to their plain RSA names, and signing failures raise 1013.
     */
    protected void writeSignature(SshPacket packet, byte[] data, String algorithm) {
        try {
            String hash = "SHA1";
            Object params = toKeyParams(this.hostKey, false);
            if (params instanceof DhKeyPair) {
                DhKeyPair ecKey = (DhKeyPair) params;
                if (ecKey.curve == 0) {
                    hash = "SHA256";
                } else if (ecKey.curve == 1) {
                    hash = "SHA384";
                } else if (ecKey.curve == 2) {
                    hash = "SHA512";
                } else if (ecKey.isEdwards()) {
                    hash = null;
                }
            }
            // For RSA the name sets the hash: the -256 names select SHA256 and the -512 names
            // SHA512, while ssh-rsa and its certificate name keep SHA1; other names keep the hash
            // chosen from the curve above.
            if (algorithm.equals("ssh-rsa-cert-v01@openssh.com")) {
                algorithm = "ssh-rsa";
            } else if (!algorithm.equals("rsa-sha2-256-cert-v01@openssh.com") && !algorithm.equals("rsa-sha2-256")) {
                if (algorithm.equals("rsa-sha2-512-cert-v01@openssh.com") || algorithm.equals("rsa-sha2-512")) {
                    hash = "SHA512";
                    algorithm = "rsa-sha2-512";
                }
            } else {
                hash = "SHA256";
                algorithm = "rsa-sha2-256";
            }
            byte[] signature = CryptoUtil.sign(params, data, hash);
            if (params instanceof DhKeyPair && !((DhKeyPair) params).isEdwards()) {
                // ECDSA: split the raw r||s signature into two mpints
                SshPacket parts = new SshPacket();
                // For example a 64-byte P-256 signature splits into two 32-byte halves, each
                // written as an mpint blob.
                int half = signature.length / 2;
                parts.writeBlob(CryptoUtil.toMpint(StringUtil.subArray(signature, 0, half)));
                parts.writeBlob(CryptoUtil.toMpint(StringUtil.subArray(signature, half, half)));
                signature = parts.toByteArray();
            }
            // The written name comes from the curve for EC and Edwards keys, from the algorithm
            // for RSA and DSA when one is given, and otherwise defaults to ssh-rsa or ssh-dss.
            String name = "";
            if (params instanceof RsaKeyParams) {
                if (!StringUtil.isNullOrEmpty(algorithm)) {
                    name = algorithm;
                } else {
                    name = "ssh-rsa";
                }
            } else if (params instanceof DhKeyPair) {
                DhKeyPair ecKey = (DhKeyPair) params;
                if (ecKey.curve == 0) {
                    name = "ecdsa-sha2-nistp256";
                } else if (ecKey.curve == 1) {
                    name = "ecdsa-sha2-nistp384";
                } else if (ecKey.curve == 2) {
                    name = "ecdsa-sha2-nistp521";
                } else if (ecKey.curve == 3) {
                    name = "ssh-ed25519";
                } else if (ecKey.curve == 4) {
                    name = "ssh-ed448";
                }
            } else if (!StringUtil.isNullOrEmpty(algorithm)) {
                name = algorithm;
            } else {
                name = "ssh-dss";
            }
            packet.writeInt(name.length() + signature.length + 8);
            packet.writeString(name);
            packet.writeBlob(signature);
        } catch (CryptoException ex) {
            String message = "Cannot sign data: " + TransportException.describe(ex);
            throw new TransportException(1013, message);
        }
    }

    /**
     * Sends one SSH_MSG_CHANNEL_DATA and charges the peer's window with length, so callers must
     * already have sized length to fit the window and packet limit. A channel with an idle timeout
     * has its deadline pushed forward.
     */
    protected void sendDataPacket(ChannelBase channel, byte[] data, int offset, int length) {
        SshPacket packet = createPacket((byte) 94);
        packet.writeInt(channel.getRemoteId());
        packet.writeBlobRange(data, offset, length);
        sendPacket(packet);
        channel.consumeRemoteWindow(length);
        if (channel.getIdleTimeout() > 0) {
            channel.setIdleDeadline(System.currentTimeMillis() + channel.getIdleTimeout() * timeUnitMillis);
        }
    }

    /**
     * Loops until every byte is out, calling doEvents while the peer's window is zero and raising
     * 1001 if the connection or the channel closes meanwhile. Each chunk is sized by
     * getSendableLength from the bytes left and maxPacketSize, and sent under syncLock.
     */
    protected void sendDataBlocking(ChannelBase channel, byte[] data, int offset, int length) {
        int sent = 0;
        while (sent < length) {
            while (channel.getRemoteWindow() == 0L) {
                doEvents();
                if (!isConnected() || channel.isRemoteClosed()) {
                    throw new TransportException(1001, "Cannot send channel data: remote end disconnected before adjusting window.");
                }
            }
            synchronized (syncLock) {
                int chunk = channel.getSendableLength(length - sent, maxPacketSize);
                sendDataPacket(channel, data, offset + sent, chunk);
                sent += chunk;
            }
        }
    }

    protected void sendBlocking(ChannelBase channel, byte[] data) {
        sendDataBlocking(channel, data, 0, data.length);
    }

    protected void sendNonBlocking(ChannelBase channel, byte[] data) {
        sendDataNonBlocking(channel, data, 0, data.length);
    }

    // channel flags: 1 = remote window empty, 2 = key re-exchange, 4 = socket would block
    protected void sendDataNonBlocking(ChannelBase channel, byte[] data, int offset, int length) {
        // sentCount records progress, so a caller that gets code 135 can tell how many bytes
        // already went out.
        channel.setSentCount(0);
        // When canSend is false nothing is sent and 135 is raised at once.
        if (!channel.canSend()) {
            throw new TransportException(135, "The channel is blocked. Please try to send later.");
        }
        while (channel.getSentCount() < length) {
            // Flag 2 for a key exchange and flag 1 for an empty window record why the channel
            // stopped; resumeChannels and onWindowAdjust clear them later.
            if (!isTransportReady()) {
                channel.setFlags(channel.getFlags() | 2);
                throw new TransportException(135, "The channel key-reexchange is started. Please try to send later.");
            }
            if (channel.getRemoteWindow() == 0L) {
                channel.setFlags(channel.getFlags() | 1);
                throw new TransportException(135, "The channel's remote window is 0. Please try to send later.");
            }
            int chunk = channel.getSendableLength(length - channel.getSentCount(), maxPacketSize);
            SshPacket packet = createPacket((byte) 94);
            packet.writeInt(channel.getRemoteId());
            packet.writeBlobRange(data, offset + channel.getSentCount(), chunk);
            try {
                writePacket(packet, false, true);
            } catch (TransportException ex) {
                // 135 from writePacket means the packet left partly and its remainder is held, so
                // it is counted as sent before flag 4 is set and the error rethrown.
                if (ex.getCode() == 135) {
                    channel.consumeRemoteWindow(chunk);
                    channel.setSentCount(channel.getSentCount() + chunk);
                    channel.setFlags(channel.getFlags() | 4);
                } else {
                    // 1133 signals a key exchange seen by writePacket and 1130 held bytes that are
                    // still blocked; both reach the caller as 135, with flag 2 or flag 4 set.
                    if (ex.getCode() == 1133) {
                        channel.setFlags(channel.getFlags() | 2);
                        throw new TransportException(135, "Operation would block");
                    }
                    if (ex.getCode() == 1130) {
                        channel.setFlags(channel.getFlags() | 4);
                        throw new TransportException(135, "Operation would block.");
                    }
                }
                throw ex;
            }
            channel.consumeRemoteWindow(chunk);
            channel.setSentCount(channel.getSentCount() + chunk);
        }
    }

    /**
     * Writes without blocking; on 135 every channel gets flag 4 and the bytes after
     * getBytesWritten are held, so with 100 bytes and 60 written the last 40 go first on the next
     * send.
     */
    protected void writeNonBlockingPacket(byte[] data, int length) {
        try {
            writeDirect(data, 0, length);
        } catch (TransportException ex) {
            if (ex.getCode() == 135) {
                Iterator keys = ChannelRegistry.keys(channels);
                while (keys.hasNext()) {
                    ChannelBase channel = (ChannelBase) ChannelRegistry.get(channels, keys.next());
                    channel.setFlags(channel.getFlags() | 4);
                }
                // keep the unsent remainder for the next send
                heldInboundData.write(data, getBytesWritten(), length - getBytesWritten());
            }
            throw ex;
        }
    }

    /**
     * Reads queued packets until one whose type is in types arrives and returns it; an empty array
     * accepts the first packet. Non-matching packets go to handlePacket and are dropped if it does
     * not take them. While awaitingResponse is set, shutdown waits and processQueuedPackets leaves
     * packets queued; finally clears it and wakes waiters.
     */
    protected SshPacket waitForPacket(byte[] types) {
        awaitingResponse = true;
        SshPacket packet = null;
        synchronized (syncLock) {
            try {
                while (awaitingResponse) {
                    packet = readPacket();
                    if (packet != null) {
                        // The loop stops at the first matching type, which leaves awaitingResponse
                        // false.
                        for (int i = 0; i < types.length && awaitingResponse; i++) {
                            awaitingResponse = getMessageType(packet) != types[i];
                        }
                        if (types.length == 0) {
                            awaitingResponse = false;
                        }
                        if (awaitingResponse) {
                            handlePacket(packet);
                        }
                    }
                }
            } finally {
                awaitingResponse = false;
                ChannelRegistry.notifyWaiters(syncLock);
            }
        }
        return packet;
    }

    protected SshPacket waitForMessage(byte type) {
        return waitForPacket(new byte[]{type});
    }

    protected SshPacket requestResponse(SshPacket packet, byte type) {
        return requestResponseAny(packet, new byte[]{type});
    }

    /**
     * Sends and then waits while holding syncLock for both steps.
     */
    protected SshPacket requestResponseAny(SshPacket packet, byte[] types) {
        SshPacket reply;
        synchronized (syncLock) {
            sendPacket(packet);
            reply = waitForPacket(types);
        }
        return reply;
    }

    /**
     * Starts or restarts a session: filters the algorithm lists (to the FIPS kex set when
     * useFips), zeroes sequence numbers, drops ciphers, MACs, compressors and kex values, clears
     * channels and queued packets, then runs prepareConnection, the version exchange and the first
     * key exchange in that order. Block sizes start at 8, so the parser reads an 8-byte first
     * chunk while no cipher is set.
     */
    protected void startHandshake() {
        authenticated = false;
        if (useFips) {
            kexAlgorithms = AlgorithmNames.filterKexFips(kexAlgorithms);
            log("Using FIPS compliant API (BCFIPS provider).");
        } else {
            kexAlgorithms = AlgorithmNames.filterKex(kexAlgorithms);
        }
        hostKeyAlgorithms = AlgorithmNames.filterPublicKey(hostKeyAlgorithms);
        encryptionAlgorithms = AlgorithmNames.filterEncryption(encryptionAlgorithms);
        macAlgorithms = AlgorithmNames.filterMac(macAlgorithms);
        compressionAlgorithms = AlgorithmNames.filterCompression(compressionAlgorithms);
        outboundSeq = 0;
        inboundSeq = 0;
        outboundCipher = null;
        inboundCipher = null;
        outboundMac = null;
        inboundMac = null;
        inboundEtm = false;
        outboundEtm = false;
        outboundMacLength = 0;
        inboundMacLength = 0;
        inboundMacIndex = 0;
        outboundCompressBuffer = DEFAULT_BYTES;
        inboundDecompressBuffer = DEFAULT_BYTES;
        inboundMacBuffer = DEFAULT_BYTES;
        outboundCompressor = null;
        inboundDecompressor = null;
        outboundCompressInit = false;
        inboundCompressInit = false;
        readState = 0;
        packetLength = 0;
        bytesRead = 0;
        bytesDecrypted = 0;
        outboundBlockSize = 8;
        inboundBlockSize = 8;
        dhPrime = null;
        dhGenerator = null;
        dhPrivateKey = null;
        dhLocalPublic = null;
        dhRemotePublic = null;
        sharedSecret = null;
        exchangeHashAlgorithm = null;
        exchangeHash = null;
        sessionId = null;
        clientIdent = "";
        serverIdent = "";
        clientKexInit = null;
        serverKexInit = null;
        serverHostKey = null;
        nextChannelId = 0;
        channels.clear();
        pendingPackets.clear();
        remoteServerSigAlgs = "";
        remoteSupportsExtInfo = false;
        prepareConnection();
        exchangeVersions();
        startKeyExchange();
    }

    /**
     * Sends the local identification, then reads lines of up to 1024 characters until one starts
     * with SSH- or 65536 characters have gathered. Earlier lines stay, joined with CRLF, in the
     * text passed to setRemoteIdent; stripToVersion removes them before hashing. A line outside
     * versionPattern raises 1002, or only goes to handleError when failOnBadSshVersion is false.
     */
    protected void exchangeVersions() {
        setLocalIdent(localVersion);
        log("Sending local version: \"" + localVersion + "\".");
        sendLine(localVersion);
        // Line mode with CRLF endings holds while identification lines are read and is switched
        // off after, so onDataIn, which returns early in line mode, starts parsing binary packets.
        setEol(crlf);
        setSingleLineMode(true);
        String preamble = "";
        String line;
        String received;
        // servers may send other lines before the version line
        while (true) {
            line = readLine(1024);
            received = preamble + line;
            if (line.startsWith("SSH-") || received.length() >= 65536) {
                break;
            }
            preamble = received + "\r\n";
        }
        if (!matchesPatternList(line, versionPattern)) {
            String message = "Unrecognized remote SSH version string format: " + line;
            TransportException ex = new TransportException(1002, message);
            if (failOnBadSshVersion) {
                throw ex;
            }
            handleError(ex);
        }
        log("Read remote version string: \"" + line + "\".");
        setRemoteIdent(received);
        setSingleLineMode(false);
        setEol(DEFAULT_BYTES);
    }

    /**
     * Builds SSH_MSG_KEXINIT: 16 random cookie bytes, the ten name lists with the same local list
     * for both directions and empty language lists, first_kex_packet_follows false, then
     * DEFAULT_BYTES as the last field. A client with extInfoEnabled adds ext-info-c to the kex
     * list. The payload from offset 5, past the length and padding bytes, is kept for the exchange
     * hash, kexState drops to 0, and the send skips the readiness wait.
     */
    protected void sendKexInit() {
        log("Preparing algorithm negotiation.");
        String kexList = StringUtil.joinWith(kexAlgorithms, ",") + (isClient() && extInfoEnabled ? ",ext-info-c" : "");
        SshPacket packet = createPacket((byte) 20);
        packet.writeRandom(16);
        packet.writeString(kexList);
        packet.writeString(StringUtil.joinWith(hostKeyAlgorithms, ","));
        packet.writeString(StringUtil.joinWith(encryptionAlgorithms, ","));
        packet.writeString(StringUtil.joinWith(encryptionAlgorithms, ","));
        packet.writeString(StringUtil.joinWith(macAlgorithms, ","));
        packet.writeString(StringUtil.joinWith(macAlgorithms, ","));
        packet.writeString(StringUtil.joinWith(compressionAlgorithms, ","));
        packet.writeString(StringUtil.joinWith(compressionAlgorithms, ","));
        packet.writeString("");
        packet.writeString("");
        packet.writeBoolean(false);
        packet.writeBlob(DEFAULT_BYTES);
        setLocalKexInit(packet.toByteArrayFrom(5));
        kexState = 0;
        log("Sending local enabled algorithm list.");
        logAlgorithms(true, StringUtil.split(kexList, ",", true, false), hostKeyAlgorithms, encryptionAlgorithms,
                macAlgorithms, compressionAlgorithms);
        sendPacketWithMode(packet, true);
    }

    /**
     * Receives g^x mod p from setPrivateExponent.
     */
    public abstract void setLocalPublic(BigInteger value);

    public abstract void setLocalIdent(String ident);

    public abstract void setRemoteIdent(String ident);

    public abstract void setLocalKexInit(byte[] payload);

    public abstract void setRemoteKexInit(byte[] payload);

    /**
     * computeExchangeHash calls this before it reads the idents, KEXINIT payloads and kex values.
     */
    public abstract void prepareExchangeHash();

    public void setServerHostKey(byte[] key) {
        serverHostKey = key;
    }

    public BigInteger getLocalPublic() {
        return dhLocalPublic;
    }

    public BigInteger getRemotePublic() {
        return dhRemotePublic;
    }

    /**
     * Parses hex into the private exponent and recomputes the public value; dhGenerator and
     * dhPrime must already be set, or setPrivateExponent fails.
     */
    public void setPrivateExponentHex(String hex) {
        setPrivateExponent(new BigInteger(hex, 16));
    }

    public String getPrivateExponentHex() {
        return dhPrivateKey != null ? dhPrivateKey.toString(16) : "";
    }

    /**
     * Picks the prime and generator for kexName and sets exchangeHashAlgorithm to the hash the
     * name implies, then draws bits / 8 random bytes as an unsigned private exponent and derives
     * the public value from it; a 2048-bit group gives a 256-byte exponent. Hash creation failures
     * raise 1006.
     */
    public void generateDhKey() {
        int bits = 0;
        try {
            if (kexName.equals(AlgorithmNames.KEX_DH_GROUP1_SHA1)) {
                dhPrime = new BigInteger("FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE65381FFFFFFFFFFFFFFFF",
                        16);
                dhGenerator = new BigInteger("2", 10);
                bits = 1024;
                exchangeHashAlgorithm = CryptoUtil.createHash("SHA1");
            } else if (kexName.equals(AlgorithmNames.KEX_DH_GROUP14_SHA1)) {
                dhPrime = new BigInteger("FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3BE39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA051015728E5A8AACAA68FFFFFFFFFFFFFFFF",
                        16);
                dhGenerator = new BigInteger("2", 10);
                bits = 2048;
                exchangeHashAlgorithm = CryptoUtil.createHash("SHA1");
            } else if (kexName.equals(AlgorithmNames.KEX_DH_GROUP14_SHA256)) {
                dhPrime = new BigInteger("FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3BE39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA051015728E5A8AACAA68FFFFFFFFFFFFFFFF",
                        16);
                dhGenerator = new BigInteger("2", 10);
                bits = 2048;
                exchangeHashAlgorithm = CryptoUtil.createHash("SHA256");
            } else if (kexName.equals(AlgorithmNames.KEX_DH_GROUP16_SHA512)) {
                dhPrime = new BigInteger("FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3BE39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA051015728E5A8AAAC42DAD33170D04507A33A85521ABDF1CBA64ECFB850458DBEF0A8AEA71575D060C7DB3970F85A6E1E4C7ABF5AE8CDB0933D71E8C94E04A25619DCEE3D2261AD2EE6BF12FFA06D98A0864D87602733EC86A64521F2B18177B200CBBE117577A615D6C770988C0BAD946E208E24FA074E5AB3143DB5BFCE0FD108E4B82D120A92108011A723C12A787E6D788719A10BDBA5B2699C327186AF4E23C1A946834B6150BDA2583E9CA2AD44CE8DBBBC2DB04DE8EF92E8EFC141FBECAA6287C59474E6BC05D99B2964FA090C3A2233BA186515BE7ED1F612970CEE2D7AFB81BDD762170481CD0069127D5B05AA993B4EA988D8FDDC186FFB7DC90A6C08F4DF435C934063199FFFFFFFFFFFFFFFF",
                        16);
                dhGenerator = new BigInteger("2", 10);
                bits = 4096;
                exchangeHashAlgorithm = CryptoUtil.createHash("SHA512");
            } else if (kexName.equals(AlgorithmNames.KEX_DH_GROUP18_SHA512)) {
                dhPrime = new BigInteger("FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3BE39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA051015728E5A8AAAC42DAD33170D04507A33A85521ABDF1CBA64ECFB850458DBEF0A8AEA71575D060C7DB3970F85A6E1E4C7ABF5AE8CDB0933D71E8C94E04A25619DCEE3D2261AD2EE6BF12FFA06D98A0864D87602733EC86A64521F2B18177B200CBBE117577A615D6C770988C0BAD946E208E24FA074E5AB3143DB5BFCE0FD108E4B82D120A92108011A723C12A787E6D788719A10BDBA5B2699C327186AF4E23C1A946834B6150BDA2583E9CA2AD44CE8DBBBC2DB04DE8EF92E8EFC141FBECAA6287C59474E6BC05D99B2964FA090C3A2233BA186515BE7ED1F612970CEE2D7AFB81BDD762170481CD0069127D5B05AA993B4EA988D8FDDC186FFB7DC90A6C08F4DF435C93402849236C3FAB4D27C7026C1D4DCB2602646DEC9751E763DBA37BDF8FF9406AD9E530EE5DB382F413001AEB06A53ED9027D831179727B0865A8918DA3EDBEBCF9B14ED44CE6CBACED4BB1BDB7F1447E6CC254B332051512BD7AF426FB8F401378CD2BF5983CA01C64B92ECF032EA15D1721D03F482D7CE6E74FEF6D55E702F46980C82B5A84031900B1C9E59E7C97FBEC7E8F323A97A7E36CC88BE0F1D45B7FF585AC54BD407B22B4154AACC8F6D7EBF48E1D814CC5ED20F8037E0A79715EEF29BE32806A1D58BB7C5DA76F550AA3D8A1FBFF0EB19CCB1A313D55CDA56C9EC2EF29632387FE8D76E3C0468043E8F663F4860EE12BF2D5B0B7474D6E694F91E6DBE115974A3926F12FEE5E438777CB6A932DF8CD8BEC4D073B931BA3BC832B68D9DD300741FA7BF8AFC47ED2576F6936BA424663AAB639C5AE4F5683423B4742BF1C978238F16CBE39D652DE3FDB8BEFC848AD922222E04A4037C0713EB57A81A23F0C73473FC646CEA306B4BCBC8862F8385DDFA9D4B7FA2C087E879683303ED5BDD3A062B3CF5B3A278A66D2A13F83F44F82DDF310EE074AB6A364597E899A0255DC164F31CC50846851DF9AB48195DED7EA1B1D510BD7EE74D73FAF36BC31ECFA268359046F4EB879F924009438B481C6CD7889A002ED5EE382BC9190DA6FC026E479558E4475677E9AA9E3050E2765694DFC81F56E880B96E7160C980DD98EDD3DFFFFFFFFFFFFFFFFF",
                        16);
                dhGenerator = new BigInteger("2", 10);
                bits = 8192;
                exchangeHashAlgorithm = CryptoUtil.createHash("SHA512");
            } else if (kexName.equals(AlgorithmNames.KEX_DH_GEX_SHA1) || kexName.equals(AlgorithmNames.KEX_DH_GEX_SHA256)) {
                // For group exchange the first listed modulus size of at least gexPreferredBits is
                // chosen; if none is large enough the last entry is used, unless the preference is
                // below 1024, which picks the first. If the table held 2048 and 4096, a preference
                // of 3072 would pick 4096. The bit count then comes from the chosen prime.
                int index = -1;
                for (int i = 0; i < AlgorithmNames.GEX_MODULUS_SIZES.length; i++) {
                    if (AlgorithmNames.GEX_MODULUS_SIZES[i] >= gexPreferredBits) {
                        index = i;
                        break;
                    }
                }
                if (index < 0) {
                    if (gexPreferredBits < 1024) {
                        index = 0;
                    } else {
                        index = AlgorithmNames.GEX_MODULUS_SIZES.length - 1;
                    }
                }
                dhPrime = new BigInteger(AlgorithmNames.GEX_MODULI[index], 16);
                dhGenerator = new BigInteger("2", 10);
                bits = dhPrime.bitLength();
                try {
                    if (kexName.equals(AlgorithmNames.KEX_DH_GEX_SHA256)) {
                        exchangeHashAlgorithm = CryptoUtil.createHash("SHA256");
                    } else {
                        exchangeHashAlgorithm = CryptoUtil.createHash("SHA1");
                    }
                } catch (CryptoException ex) {
                    String message = "Cannot set diffie-hellman group: " + TransportException.describe(ex);
                    throw new TransportException(1034, message);
                }
            }
        } catch (CryptoException ex) {
            String message = "Cannot generate X: " + TransportException.describe(ex);
            throw new TransportException(1006, message);
        }
        setPrivateExponent(new BigInteger(1, CryptoUtil.randomBytes(bits / 8)));
    }

    /**
     * Stores x and hands g^x mod p to setLocalPublic.
     */
    public void setPrivateExponent(BigInteger exponent) {
        dhPrivateKey = exponent;
        setLocalPublic(dhGenerator.modPow(dhPrivateKey, dhPrime));
    }

    /**
     * Records the peer's KEXINIT payload for the hash, skips the 16-byte cookie and reads the
     * eight algorithm lists; the two language lists are read and ignored. Each choice comes from
     * selectAlgorithm through negotiate, which raises 1003 when nothing overlaps. AEAD ciphers
     * carry their own integrity, so the MAC for that direction is set to none without negotiation.
     */
    protected void readKexInit(SshPacket packet) {
        log("Reading remote enabled algorithm list.");
        setRemoteKexInit(packet.toByteArray());
        packet.skip(16);
        String[] kex = StringUtil.split(packet.readString(), ",");
        String[] hostKeys = StringUtil.split(packet.readString(), ",");
        String[] encClientToServer = StringUtil.split(packet.readString(), ",");
        String[] encServerToClient = StringUtil.split(packet.readString(), ",");
        String[] macClientToServer = StringUtil.split(packet.readString(), ",");
        String[] macServerToClient = StringUtil.split(packet.readString(), ",");
        String[] compClientToServer = StringUtil.split(packet.readString(), ",");
        String[] compServerToClient = StringUtil.split(packet.readString(), ",");
        logAlgorithms(false, kex, hostKeys, encClientToServer, macClientToServer, compClientToServer);
        // ext-info-c in the peer's kex list means it accepts SSH_MSG_EXT_INFO.
        remoteSupportsExtInfo = StringUtil.contains(kex, "ext-info-c");
        kexName = negotiate(kexAlgorithms, kex, "key exchange");
        hostKeyName = negotiate(hostKeyAlgorithms, hostKeys, "server host key");
        clientCipher = negotiate(encryptionAlgorithms, encClientToServer, "client encryption");
        serverCipher = negotiate(encryptionAlgorithms, encServerToClient, "server encryption");
        if (isAeadCipher(clientCipher)) {
            clientMac = "none";
        } else {
            clientMac = negotiate(macAlgorithms, macClientToServer, "client MAC");
        }
        if (isAeadCipher(serverCipher)) {
            serverMac = "none";
        } else {
            serverMac = negotiate(macAlgorithms, macServerToClient, "server MAC");
        }
        clientCompression = negotiate(compressionAlgorithms, compClientToServer, "client compression");
        serverCompression = negotiate(compressionAlgorithms, compServerToClient, "server compression");
        packet.readString();
        packet.readString();
        kexGuessWrong = false;
        // With first_kex_packet_follows set, the guess counts as wrong when the negotiated kex or
        // host key algorithm differs, ignoring case, from the peer's first entry.
        if (packet.readBoolean() && (!StringCompare.equalsIgnoreCase(kexName, kex[0]) || !StringCompare.equalsIgnoreCase(hostKeyName, hostKeys[0]))) {
            kexGuessWrong = true;
        }
        log("Algorithm negotiation complete.");
    }

    public void setSendLocalKeysAfterRemoteKeys(final boolean flag) {
        this.sendLocalKeysAfterRemoteKeys = flag;
    }

    public boolean isSendLocalKeysAfterRemoteKeys() {
        return sendLocalKeysAfterRemoteKeys;
    }

    public void setRenegotiationThreshold(final long bytes) {
        renegotiationThreshold = bytes;
    }

    public long getRenegotiationThreshold() {
        return renegotiationThreshold;
    }

    /**
     * Sends KEXINIT, turns data acceptance on and calls doEvents until kexState reaches 4, raising
     * 1001 if the peer drops; syncLock is held throughout, so the exchange is driven from this
     * thread's event calls.
     */
    protected void startKeyExchange() {
        if (!isConnected()) {
            throw new TransportException(1001, "Action impossible while not connected.");
        }
        synchronized (syncLock) {
            log("Beginning key exchange.");
            sendKexInit();
            setAcceptData(true);
            while (kexState != 4) {
                if (!isConnected()) {
                    throw new TransportException(1001, "Other end disconnected during key negotiation.");
                }
                doEvents();
            }
        }
    }

    /**
     * Removes any text before the first SSH- (matched in any case), so an identification with
     * preamble lines hashes as its version line alone; text that starts with SSH- is returned
     * unchanged.
     */
    private String stripToVersion(String ident) {
        int indexOf = ident.toUpperCase().indexOf("SSH-");
        if (indexOf > 0) {
            return ident.substring(indexOf);
        }
        return ident;
    }

    /**
     * Builds the exchange hash input in a fixed order: both idents, clientKexInit, serverKexInit,
     * serverHostKey, then values specific to the kex and finally K. The order must match the
     * peer's computation or the host signature will not verify.
     */
    protected void computeExchangeHash() {
        prepareExchangeHash();
        SshPacket packet = new SshPacket();
        packet.writeString(stripToVersion(clientIdent));
        packet.writeString(stripToVersion(serverIdent));
        packet.writeBlob(clientKexInit);
        packet.writeBlob(serverKexInit);
        packet.writeBlob(serverHostKey);
        if (AlgorithmNames.isGroupExchange(kexName)) {
            // With dhFixedGroup only the preferred size is hashed; otherwise minimum, preferred
            // and maximum are, in that order.
            if (!dhFixedGroup) {
                packet.writeInt(gexMinBits);
            }
            packet.writeInt(gexPreferredBits);
            if (!dhFixedGroup) {
                packet.writeInt(gexMaxBits);
            }
            // toByteArray gives the two's-complement form with a leading zero byte when the top
            // bit is set, which is the mpint encoding the hash input needs.
            packet.writeBlob(dhPrime.toByteArray());
            packet.writeBlob(dhGenerator.toByteArray());
            packet.writeBlob(dhLocalPublic.toByteArray());
            packet.writeBlob(dhRemotePublic.toByteArray());
            packet.writeBlob(sharedSecret.toByteArray());
        } else if (AlgorithmNames.isCurveExchange(kexName)) {
            packet.writeBlob(kexPublicB);
            packet.writeBlob(kexPublicA);
            packet.writeBlob(sharedSecret.toByteArray());
        } else {
            packet.writeBlob(dhLocalPublic.toByteArray());
            packet.writeBlob(dhRemotePublic.toByteArray());
            packet.writeBlob(sharedSecret.toByteArray());
        }
        try {
            exchangeHash = exchangeHashAlgorithm.digest(packet.toByteArray());
        } catch (CryptoException ex) {
            String message = "Failed to generate exchange hash: " + TransportException.describe(ex);
            throw new TransportException(1011, message);
        }
        if (sessionId == null) {
            sessionId = exchangeHash;
        }
    }

    /**
     * Computes the hash on first use; later calls return the stored value until
     * computeExchangeHash runs again.
     */
    public byte[] getExchangeHash() {
        if (exchangeHash == null) {
            computeExchangeHash();
        }
        return exchangeHash;
    }

    public byte[] getSessionId() {
        if (sessionId == null) {
            computeExchangeHash();
        }
        return sessionId;
    }

    /**
     * Derives per-direction material with the letters A to F: A and B are the initial IVs, C and D
     * the encryption keys, E and F the MAC keys, client to server first in each pair. AEAD ciphers
     * need no MAC key, so E or F is skipped for them, and lengths come from CipherInfo for the
     * negotiated names.
     */
    protected void deriveKeys() {
        clientIv = deriveKey('A', CipherInfo.ivLength(clientCipher));
        clientEncKey = deriveKey('C', CipherInfo.keyLength(clientCipher));
        if (!isAeadCipher(clientCipher)) {
            clientMacKey = deriveKey('E', CipherInfo.macKeyLength(clientMac, useBugCompatibleHmac));
        }
        serverIv = deriveKey('B', CipherInfo.ivLength(serverCipher));
        serverEncKey = deriveKey('D', CipherInfo.keyLength(serverCipher));
        if (!isAeadCipher(serverCipher)) {
            serverMacKey = deriveKey('F', CipherInfo.macKeyLength(serverMac, useBugCompatibleHmac));
        }
    }

    /**
     * Computes HASH(K || H || letter || session_id), with K as an mpint, and extends it while too
     * short. With SHA256 (32 bytes) a 64-byte key takes the first digest and one extension, while
     * a 16-byte key is the first 16 bytes of the first digest. Hash failures raise 1012.
     */
    public byte[] deriveKey(char letter, int length) throws TransportException {
        try {
            byte[] key = new byte[length];
            byte[] hash = getExchangeHash();
            byte[] secret = sharedSecret.toByteArray();
            SshPacket packet = new SshPacket();
            packet.writeBlob(secret);
            packet.writeRaw(hash);
            packet.writeByte((byte) letter);
            packet.writeRaw(sessionId);
            byte[] digest = exchangeHashAlgorithm.digest(packet.toByteArray());
            int filled = Math.min(digest.length, length);
            System.arraycopy(digest, 0, key, 0, filled);
            byte[] more;
            // extend the key with HASH(K || H || key so far) until long enough
            for (; filled < key.length; filled += more.length) {
                SshPacket next = new SshPacket();
                next.writeBlob(secret);
                next.writeRaw(hash);
                next.writeRawRange(key, 0, filled);
                more = exchangeHashAlgorithm.digest(next.toByteArray());
                System.arraycopy(more, 0, key, filled, Math.min(length - filled, more.length));
            }
            return key;
        } catch (CryptoException ex) {
            String message = "Failed to calculate key '" + letter + "': " + TransportException.describe(ex);
            throw new TransportException(1012, message);
        }
    }

    protected abstract void applyOutboundKeys() throws TransportException;

    /**
     * Replaces the outbound cipher, MAC and compressor at once, so every later packet uses the new
     * keyset. Failures creating the cipher or MAC raise 1006.
     */
    protected void setupEncryption(String cipher, byte[] iv, byte[] key, String mac, byte[] macKey, String compression) throws TransportException {
        try {
            outboundNonce = null;
            outboundCipher = createCipher(cipher, 1, key, iv);
            outboundBlockSize = CryptoUtil.blockSizeOf(outboundCipher);
            if (cipher.equals("arcfour128") || cipher.equals("arcfour256")) {
                try {
                    // arcfour128/256 discard the first 1536 bytes of keystream
                    outboundCipher.transformBlock(new byte[1536], 0, 1536, new byte[1536], 0);
                } catch (Exception e) {}
            }
            if (mac.equals("none")) {
                outboundMac = null;
                outboundMacLength = 0;
            } else {
                String[] parts = StringUtil.split(mac, "-");
                String macName = StringUtil.joinRange("", parts, 0, 2);
                if (macName.equals("hmacsha2")) {
                    if (parts.length >= 3 && !parts[2].equals("256")) {
                        macName = "hmacsha" + parts[2];
                    } else {
                        macName = "hmacsha256";
                    }
                }
                outboundEtm = parts[parts.length - 1].equals("etm@openssh.com");
                outboundMac = null;
                // The platform provider gets a first attempt with failures swallowed; the same
                // call is then made outside the try so its error surfaces.
                if (CryptoProviders.current() instanceof PlatformProvider) {
                    try {
                        outboundMac = CryptoUtil.createHmac(macName);
                    } catch (Exception e) {}
                }
                if (outboundMac == null) {
                    outboundMac = CryptoUtil.createHmac(macName);
                }
                CryptoUtil.setHmacKey(outboundMac, macKey);
                outboundMacLength = CryptoUtil.macBitLength(outboundMac);
                if (mac.indexOf("-96") > -1) {
                    outboundMacLength = 96;
                }
                outboundMacLength /= 8;
            }
            if (compression.equals("zlib")) {
                outboundCompressor = new Deflater();
                outboundCompressBuffer = new byte[65536];
            } else {
                outboundCompressor = null;
                outboundCompressBuffer = null;
            }
            outboundCompressInit = false;
        } catch (CryptoException ex) {
            String message = "Error calculating encryption keyset: " + TransportException.describe(ex);
            throw new TransportException(1006, message);
        }
    }

    // direction 0 creates the inbound cipher, any other value the outbound one
    protected CipherTransform createCipher(String cipher, int direction, byte[] key, byte[] iv) throws CryptoException {
        CipherEngineBase blockCipher = null;
        boolean counterMode = false;
        byte[] cipherIv = iv;
        // AES-GCM keeps a copy of the IV as this direction's nonce and returns before any block
        // cipher is built.
        if (cipher.endsWith("-gcm@openssh.com") && cipher.startsWith("aes")) {
            if (direction == 0) {
                inboundNonce = iv.clone();
            } else {
                outboundNonce = iv.clone();
            }
            return new AeadCipher(key, cipherIv, 128, direction != 0, false);
        }
        // chacha20-poly1305 is refused in FIPS mode with error 702; its nonce starts as the
        // current sequence number written into 8 bytes.
        if (cipher.toLowerCase().equals("chacha20-poly1305@openssh.com")) {
            if (useFips) {
                throw new TransportException(702, "Could not create symmetric algorithm: " + cipher + ". Not supported in FIPS mode.");
            }
            if (direction == 0) {
                inboundNonce = StringUtil.longToBytes((long) (inboundSeq & ~0));
            } else {
                outboundNonce = StringUtil.longToBytes((long) (outboundSeq & ~0));
            }
            return new AeadCipher(key, cipherIv, 128, direction != 0, true);
        }
        // CTR names drop the -ctr suffix to find the block cipher, which is then built with no IV:
        // the IV becomes the counter that applyCipher encrypts and advances itself.
        if (cipher.endsWith("-ctr")) {
            String baseName = cipher.substring(0, cipher.length() - 4);
            if (blockCipher == null) {
                blockCipher = CryptoUtil.createBlockCipher(baseName);
            }
            CryptoUtil.setMode(blockCipher, 2);
            cipherIv = null;
            counterMode = true;
        } else {
            if (blockCipher == null) {
                blockCipher = CryptoUtil.createBlockCipher(cipher);
            }
            CryptoUtil.setMode(blockCipher, 1);
        }
        CryptoUtil.setPadding(blockCipher, 1);
        if (direction == 0) {
            // In counter mode the inbound side also gets an encryptor, because decrypting CTR data
            // means encrypting counter blocks and XORing them with the ciphertext.
            if (counterMode) {
                inboundNonce = iv.clone();
                return blockCipher.createEncryptor(key, cipherIv);
            }
            inboundNonce = null;
            return blockCipher.createDecryptor(key, cipherIv);
        }
        if (counterMode) {
            outboundNonce = iv.clone();
        } else {
            outboundNonce = null;
        }
        return blockCipher.createEncryptor(key, cipherIv);
    }

    protected abstract void applyInboundKeys() throws TransportException;

    /**
     * Mirror of setupEncryption for received packets; it also sizes inboundMacBuffer to the MAC
     * length so onDataIn can collect the tag, and resets the zlib header check.
     */
    protected void setupDecryption(String cipher, byte[] iv, byte[] key, String mac, byte[] macKey, String compression) throws TransportException {
        try {
            inboundNonce = null;
            inboundCipher = createCipher(cipher, 0, key, iv);
            inboundBlockSize = CryptoUtil.blockSizeOf(inboundCipher);
            if (cipher.equals("arcfour128") || cipher.equals("arcfour256")) {
                try {
                    inboundCipher.transformBlock(new byte[1536], 0, 1536, new byte[1536], 0);
                } catch (Exception e) {}
            }
            if (mac.equals("none")) {
                inboundMac = null;
                inboundMacLength = 0;
            } else {
                String[] parts = StringUtil.split(mac, "-");
                String macName = StringUtil.joinRange("", parts, 0, 2);
                if (macName.equals("hmacsha2")) {
                    if (parts.length >= 3 && !parts[2].equals("256")) {
                        macName = "hmacsha" + parts[2];
                    } else {
                        macName = "hmacsha256";
                    }
                }
                inboundEtm = parts[parts.length - 1].equals("etm@openssh.com");
                inboundMac = null;
                if (CryptoProviders.current() instanceof PlatformProvider) {
                    try {
                        inboundMac = CryptoUtil.createHmac(macName);
                    } catch (Exception e) {}
                }
                if (inboundMac == null) {
                    inboundMac = CryptoUtil.createHmac(macName);
                }
                CryptoUtil.setHmacKey(inboundMac, macKey);
                inboundMacLength = CryptoUtil.macBitLength(inboundMac);
                if (mac.indexOf("-96") > -1) {
                    inboundMacLength = 96;
                }
                inboundMacLength /= 8;
            }
            inboundMacBuffer = new byte[inboundMacLength];
            if (compression.equals("zlib")) {
                inboundDecompressor = new Inflater();
                inboundDecompressBuffer = new byte[65536];
            } else {
                inboundDecompressor = null;
                inboundDecompressBuffer = null;
            }
            inboundCompressInit = false;
        } catch (CryptoException ex) {
            String message = "Error calculating decryption keyset: " + TransportException.describe(ex);
            throw new TransportException(1006, message);
        }
    }

    // with a counter the cipher encrypts counter blocks that are XORed with the data (CTR mode)
    protected int applyCipher(CipherTransform cipher, byte[] counter, byte[] in, int inOffset, int length, byte[] out, int outOffset) throws Exception {
        if (counter != null) {
            // Example: 40 bytes with a 16-byte counter need 3 blocks, so 48 keystream bytes are
            // made and the counter advances three times while only 40 are used; callers pass whole
            // blocks to keep counter and data aligned.
            int blocks = (length + counter.length - 1) / counter.length;
            byte[] keystream = new byte[blocks * counter.length];
            for (int i = 0; i < blocks; i++) {
                System.arraycopy(counter, 0, keystream, counter.length * i, counter.length);
                incrementCounter(counter);
            }
            cipher.transformBlock(keystream, 0, keystream.length, keystream, 0);
            for (int i = 0; i < length; i++) {
                out[outOffset + i] = (byte) (keystream[i] ^ in[inOffset + i]);
            }
            return length;
        }
        return cipher.transformBlock(in, inOffset, length, out, outOffset);
    }

    /**
     * Adds one to the counter as a big-endian number with carry: [0x01, 0xFF] becomes [0x02,
     * 0x00], and all 0xFF bytes wrap round to all zeros.
     */
    public static void incrementCounter(byte[] counter) {
        for (int i = counter.length - 1; i >= 0; i--) {
            if ((counter[i] & 0xff) != 255) {
                counter[i]++;
                break;
            }
            counter[i] = 0;
        }
    }

    /**
     * Type of hostKey when it can sign, otherwise 0.
     */
    protected int getSshCertType() {
        if (hostKey != null && hostKey.hasPrivateKey()) {
            return hostKey.getKeyType();
        }
        return 0;
    }

    /**
     * Encodes a public key in SSH wire form: ssh-rsa with e then n, ssh-dss with p, q, g and y,
     * ssh-ed25519 or ssh-ed448 with the raw key, or ecdsa-sha2-<curve> with the curve name and the
     * encoded point. BigInteger(1, bytes).toByteArray puts back the sign byte that toUnsignedBytes
     * removed, giving valid mpints.
     */
    protected byte[] encodePublicKey(PublicKeyHolder key) {
        SshPacket packet = new SshPacket();
        Object params = toKeyParams(key, true);
        if (params instanceof RsaKeyParams) {
            RsaKeyParams rsa = (RsaKeyParams) params;
            packet.writeString("ssh-rsa");
            packet.writeBlob(new BigInteger(1, rsa.publicExponent).toByteArray());
            packet.writeBlob(new BigInteger(1, rsa.modulus).toByteArray());
        } else if (params instanceof DhKeyPair) {
            if (((DhKeyPair) params).isEdwards()) {
                DhKeyPair edKey = (DhKeyPair) params;
                packet.writeString(edKey.curve == 3 ? "ssh-ed25519" : "ssh-ed448");
                packet.writeBlob(edKey.edPublicKey);
            } else {
                DhKeyPair ecKey = (DhKeyPair) params;
                String curveName = CurveNames.sshName(ecKey.curve);
                packet.writeString("ecdsa-sha2-" + curveName);
                packet.writeString(curveName);
                packet.writeBlob(ecKey.getEncodedPublicKey(false));
            }
        } else {
            DsaKeyParams dsa = (DsaKeyParams) params;
            packet.writeString("ssh-dss");
            packet.writeBlob(new BigInteger(1, dsa.p).toByteArray());
            packet.writeBlob(new BigInteger(1, dsa.q).toByteArray());
            packet.writeBlob(new BigInteger(1, dsa.g).toByteArray());
            packet.writeBlob(new BigInteger(1, dsa.y).toByteArray());
        }
        return packet.toByteArray();
    }

    /**
     * Tries hostKey, then each extra key, and keeps the first whose type fits the algorithm: RSA
     * for ssh-rsa, rsa-sha2-256 and rsa-sha2-512 (or x509v3-sign-rsa when not a raw key), EC for
     * the three ecdsa names, type 4 for the Edwards names, DSA otherwise. The match becomes
     * hostKey, so later signatures use it.
     */
    protected byte[] selectHostKey(String algorithm) {
        PublicKeyHolder candidate = null;
        for (int i = 0; i < extraHostKeys.size() + 1; i++) {
            candidate = i == 0 ? hostKey : (PublicKeyHolder) extraHostKeys.get(i - 1);
            if (candidate.getKeyType() == 1
                    ? algorithm.equals("ssh-rsa") || algorithm.equals("rsa-sha2-256") || algorithm.equals("rsa-sha2-512")
                    || !candidate.isRawKey() && algorithm.equals("x509v3-sign-rsa")
                    : candidate.getKeyType() == 3
                    ? algorithm.equals("ecdsa-sha2-nistp256") || algorithm.equals("ecdsa-sha2-nistp384")
                    || algorithm.equals("ecdsa-sha2-nistp521")
                    : candidate.getKeyType() == 4 ? algorithm.equals("ssh-ed25519") || algorithm.equals("ssh-ed448")
                    : algorithm.equals("ssh-dss") || !candidate.isRawKey() && algorithm.equals("x509v3-sign-dss")) {
                break;
            }
            candidate = null;
        }
        if (candidate != null) {
            hostKey = candidate;
        }
        // Names outside the plain RSA and DSS ones return the holder's own blob unless the key is
        // EC or Edwards: x509v3-sign-rsa with an RSA certificate returns getPublicKeyBlob, while
        // rsa-sha2-256 returns the ssh-rsa encoding.
        if (!StringCompare.equalsIgnoreCase("ssh-rsa", algorithm) && !StringCompare.equalsIgnoreCase("rsa-sha2-256", algorithm)
                && !StringCompare.equalsIgnoreCase("rsa-sha2-512", algorithm)
                && !StringCompare.equalsIgnoreCase("rsa-sha2-256-cert-v01@openssh.com", algorithm)
                && !StringCompare.equalsIgnoreCase("rsa-sha2-512-cert-v01@openssh.com", algorithm)
                && !StringCompare.equalsIgnoreCase("ssh-dss", algorithm) && getSshCertType() != 3 && getSshCertType() != 4) {
            return getSshCert().getPublicKeyBlob();
        }
        return encodePublicKey(hostKey);
    }

    /**
     * Creates a direct-tcpip channel and opens it to host and port, naming the originator address
     * and port.
     */
    public ChannelBase openTcpChannel(String host, int port, String originHost, int originPort) {
        ChannelBase channel = newTcpChannel();
        openTcpChannelOn(channel, host, port, originHost, originPort);
        return channel;
    }

    public void openTcpChannelOn(ChannelBase channel, String host, int port, String originHost, int originPort) {
        sendChannelOpen(channel, new Object[]{host, new Integer(port), originHost, new Integer(originPort)});
    }

    protected ChannelBase openChannel(String type) {
        return openChannelWith(type, (Object[]) null);
    }

    protected ChannelBase openChannelWith(String type, Object[] arguments) {
        ChannelBase channel = newChannel(type);
        sendChannelOpen(channel, arguments);
        return channel;
    }

    /**
     * Sends SSH_MSG_CHANNEL_OPEN with the channel's local id, window and packet size and waits for
     * confirmation (91) or failure (92). On confirmation the peer's id, window and packet size are
     * stored before the opened and ready callbacks run; on failure the channel is removed and 1020
     * raised. Not being connected raises 1001.
     */
    public void sendChannelOpen(ChannelBase channel, Object[] arguments) {
        if (!isConnected()) {
            throw new TransportException(1001, "Action impossible while not connected.");
        }
        String type = channel.getChannelType();
        SshPacket packet = createPacket((byte) 90);
        packet.writeString(type);
        packet.writeInt(channel.getLocalId());
        packet.writeInt(channel.getLocalWindow());
        packet.writeInt(channel.getLocalMaxPacket());
        // For these two types arguments must hold host, Integer port, originator host and Integer
        // originator port, in that order.
        if (type.equalsIgnoreCase("direct-tcpip") || type.equalsIgnoreCase("forwarded-tcpip")) {
            packet.writeString((String) arguments[0]);
            packet.writeInt(((Integer) arguments[1]).intValue());
            packet.writeString((String) arguments[2]);
            packet.writeInt(((Integer) arguments[3]).intValue());
        }
        SshPacket reply = requestResponseAny(packet, new byte[]{91, 92});
        switch (getMessageType(reply)) {
            case 91:
                {
                    ChannelBase opened = channelFromPacket(reply, false);
                    if (opened == null) {
                        break;
                    }
                    opened.setRemoteParams(reply.readInt(), reply.readNumber(4), reply.readInt());
                    log("Successfully opened \"" + opened.getChannelType() + "\" channel [" + opened.getChannelId() + "].");
                    onChannelOpened(opened);
                    onChannelReady(opened);
                    break;
                }
            case 92:
                {
                    ChannelBase failed = channelFromPacket(reply, false);
                    if (failed == null) {
                        break;
                    }
                    channels.remove(failed.getChannelId());
                    throw new TransportException(1020, "Could not open channel.");
                }
            default:
                break;
        }
    }

    public ChannelBase newTcpChannel() {
        return newChannel("direct-tcpip");
    }

    /**
     * Finds a free local id from nextChannelId upwards, wrapping modulo getMaxChannelCount; with
     * 1024 slots and id 1023 taken, the search goes on at 0. Coming back to the start means every
     * id is used and raises 1020. The channel is registered before the open is sent, so the reply
     * can find it.
     */
    public ChannelBase newChannel(String type) {
        int id = this.nextChannelId;
        while (ChannelRegistry.get(channels, "" + id) != null) {
            id = (id + 1) % getMaxChannelCount();
            if (id == this.nextChannelId) {
                throw new TransportException(1020, "No channels available.");
            }
        }
        this.nextChannelId = id;
        log("Attempting to open \"" + type + "\" channel [" + id + "].");
        ChannelBase channel = createChannel(this, type, "" + id);
        channel.setLocalParams(id, maxWindowSize, maxPacketSize);
        ChannelRegistry.put(channels, "" + id, channel);
        return channel;
    }

    /**
     * Handles a peer's CHANNEL_OPEN: picks a free id as newChannel does, reads type, sender id,
     * initial window as unsigned and maximum packet, and hands the rest as extra data to
     * onChannelOpenRequest, which sets accepted[0]. A refusal answers 92 with reason 2 and a text;
     * an accepted channel is registered with a 1048576 window and 16384 packet size and answered
     * with 91.
     */
    protected void acceptChannelOpen(SshPacket packet) {
        int id = this.nextChannelId;
        while (ChannelRegistry.get(channels, "" + id) != null) {
            id = (id + 1) % getMaxChannelCount();
            if (id == this.nextChannelId) {
                throw new TransportException(1020, "No channels available.");
            }
        }
        this.nextChannelId = id;
        String type = packet.readString();
        int senderChannel = packet.readInt();
        long initialWindow = packet.readInt() & 0xFFFFFFFFL;
        int maxPacket = packet.readInt();
        byte[] extra = packet.getBytes(packet.getPosition(), packet.getLength() - packet.getPosition());
        boolean[] accepted = {false};
        onChannelOpenRequest("" + id, type, extra, accepted);
        SshPacket reply;
        if (!accepted[0]) {
            reply = createPacket((byte) 92);
            reply.writeInt(senderChannel);
            reply.writeInt(2);
            reply.writeString("Connection denied by software.");
            reply.writeString("");
        } else {
            ChannelBase channel = createChannel(this, type, "" + id);
            channel.setLocalParams(this.nextChannelId, 1048576, 16384);
            channel.setRemoteParams(senderChannel, initialWindow, maxPacket);
            ChannelRegistry.put(channels, "" + id, channel);
            reply = createPacket((byte) 91);
            reply.writeInt(channel.getRemoteId());
            reply.writeInt(channel.getLocalId());
            reply.writeInt(channel.getLocalWindow());
            reply.writeInt(channel.getLocalMaxPacket());
            onChannelOpened(channel);
        }
        sendPacket(reply);
    }

    protected ChannelBase createChannel(AbstractSshConnection connection, String type, String id) {
        return new ChannelBase(connection, type, "" + id);
    }

    /**
     * containsKey is checked first so an unknown id raises 1021 instead of returning null.
     */
    protected ChannelBase getChannel(String channelId) {
        if (!channels.containsKey(channelId)) {
            throw new TransportException(1021, "Invalid channel id.");
        }
        return (ChannelBase) ChannelRegistry.get(channels, channelId);
    }

    /**
     * Reads the recipient channel number and looks it up. With consumeWindow the whole payload
     * length is charged to the local window, and a window at or below zero is refilled at once
     * unless keys are changing or the channel is not accepting data; refills skipped during a key
     * exchange happen at NEWKEYS.
     */
    protected ChannelBase channelFromPacket(SshPacket packet, boolean consumeWindow) {
        String channelId = "" + packet.readInt();
        if (!channels.containsKey(channelId)) {
            if (ignoreInvalidPackets) {
                return null;
            }
            throw new TransportException(1023, "Received channel message with an invalid channel id.");
        }
        ChannelBase channel = (ChannelBase) ChannelRegistry.get(channels, channelId);
        if (consumeWindow) {
            channel.consumeLocalWindow(packet.getLength());
            if (channel.getLocalWindow() <= 0 && !rekeying && isTransportReady() && channel.isAcceptData()) {
                adjustWindow(channel);
            }
        }
        return channel;
    }

    /**
     * Sends WINDOW_ADJUST for the gap up to maxWindowSize: with the default maximum, a window of
     * 100 gets an increment of 1048476 and is back at 1048576.
     */
    protected void adjustWindow(ChannelBase channel) {
        int increment = maxWindowSize - channel.getLocalWindow();
        SshPacket packet = createPacket((byte) 93);
        packet.writeInt(channel.getRemoteId());
        packet.writeInt(increment);
        sendPacket(packet);
        channel.addLocalWindow(increment);
    }

    public void closeChannel(ChannelBase channel) {
        if (sendEofBeforeClose) {
            channel.sendEof();
        }
        channel.close();
    }

    /**
     * Sends SERVICE_REQUEST and waits for SERVICE_ACCEPT; packets that arrive first go through
     * handlePacket.
     */
    protected void requestService(String service) {
        log("Requesting service: \"" + service + "\".");
        SshPacket packet = createPacket((byte) 5);
        packet.writeString(service);
        requestResponse(packet, (byte) 6);
        log("Service request \"" + service + "\" accepted.");
    }

    /**
     * Wraps selectAlgorithm: no overlap raises 1003 with the peer's list in the message, and a
     * choice is logged.
     */
    private String negotiate(String[] local, String[] remote, String kind) {
        String chosen = selectAlgorithm(local, remote);
        if (chosen == null) {
            String message = "Could not negotiate " + kind + " algorithm. Remote host supports the following algorithms: \""
                    + StringUtil.joinWith(remote, ",") + "\".";
            throw new TransportException(1003, message);
        }
        log("Selected " + kind + " algorithm: \"" + chosen + "\".");
        return chosen;
    }

    protected abstract String selectAlgorithm(String[] local, String[] remote);

    /**
     * Returns the first local name the peer also lists, compared without case, so local order
     * decides: local [a, b] and remote [B, a] give a. The local spelling is returned, and null
     * when nothing matches.
     */
    protected static String firstMatch(String[] preferred, String[] offered) {
        for (int i = 0; i < preferred.length; i++) {
            for (int j = 0; j < offered.length; j++) {
                if (StringCompare.equalsIgnoreCase(preferred[i], offered[j])) {
                    return preferred[i];
                }
            }
        }
        return null;
    }

    /**
     * The type is the first payload byte; inbound packets are built from the payload alone.
     */
    public static int getMessageType(SshPacket packet) {
        return packet.getByte(0);
    }

    /**
     * Adds the peer's grant, sends data that was waiting for window, and in non-blocking mode
     * (timeout 0) clears flag 1 and reports the channel ready if it can send.
     */
    protected void onWindowAdjust(ChannelBase channel, int bytes) {
        channel.addRemoteWindow(bytes);
        flushPendingData(channel);
        if (channel.getRemoteWindow() > 0L && getTimeout() == 0) {
            channel.setFlags(channel.getFlags() & ~1);
            if (channel.canSend()) {
                onChannelReady(channel);
            }
        }
    }

    /**
     * Sends the channel's pending bytes from the start in chunks getSendableLength allows, keeping
     * the unsent tail as the new pending data, and stops as soon as no chunk fits.
     */
    protected void flushPendingData(ChannelBase channel) {
        int length = channel.getPendingData().length;
        while (length > 0) {
            int chunk = channel.getSendableLength(length, maxPacketSize);
            if (chunk <= 0) {
                return;
            }
            sendDataPacket(channel, channel.getPendingData(), 0, chunk);
            if (length > chunk) {
                channel.setPendingData(channel.getPendingData(), chunk, length - chunk);
                length = channel.getPendingData().length;
                continue;
            }
            channel.setPendingData(DEFAULT_BYTES, 0, 0);
            length = 0;
        }
    }

    /**
     * Writes bytes left from an earlier partial write. In non-blocking mode the buffer is cleared
     * before the write and writeNonBlockingPacket holds whatever is not taken again, while 135
     * becomes 1130 so callers can tell held data is still stuck. In blocking mode it writes
     * through writeBuffered, then clears.
     */
    private void flushHeldOutput(boolean nonBlocking) {
        if (heldInboundData.length() > 0) {
            if (nonBlocking) {
                try {
                    byte[] held = heldInboundData.toByteArray();
                    heldInboundData.clear();
                    writeNonBlockingPacket(held, held.length);
                } catch (TransportException ex) {
                    if (ex.getCode() == 135) {
                        throw new TransportException(1130, "operation would block");
                    }
                    throw ex;
                }
            } else {
                writeBuffered(heldInboundData.toByteArray(), 1);
                heldInboundData.clear();
            }
        }
    }

    /**
     * Called when the socket can take data again (reason 1) or after NEWKEYS (reason 2): flushes
     * held bytes, returns quietly if still blocked, then clears flag 4 or flag 2 on each channel
     * and reports those that can send.
     */
    void resumeChannels(int reason) {
        try {
            flushHeldOutput(true);
        } catch (TransportException ex) {
            if (ex.getCode() == 135) {
                return;
            }
            throw ex;
        }
        Iterator keys = ChannelRegistry.keys(channels);
        while (keys.hasNext()) {
            ChannelBase channel = (ChannelBase) ChannelRegistry.get(channels, keys.next());
            if (reason == 1) {
                channel.setFlags(channel.getFlags() & ~4);
            } else if (reason == 2) {
                channel.setFlags(channel.getFlags() & ~2);
            }
            if (channel.canSend()) {
                onChannelReady(channel);
            }
        }
    }

    /**
     * Dispatches one transport or connection message and returns true when done with it; false
     * leaves it to the caller, which queues it or hands it to a waiter. Every packet counts as
     * keep-alive activity. During a locally started rekey only the peer's KEXINIT is taken;
     * everything else returns false and waits in the queue.
     */
    protected boolean handlePacket(SshPacket packet) {
        ChannelBase opened = null;
        keepAliveDeadline = System.currentTimeMillis() + getKeepAliveInterval() * 1000;
        keepAliveMissed = 0;
        // The peer's KEXINIT ends the rekey wait: kexState goes to 0, so case 20 reads it without
        // sending a second local KEXINIT.
        if (rekeying && getMessageType(packet) == 20) {
            kexState = 0;
            rekeying = false;
        } else if (rekeying) {
            return false;
        }
        switch (getMessageType(packet)) {
            case 1:
                {
                    int reason = packet.readInt();
                    String description = packet.readString();
                    packet.readString();
                    log("Disconnected: [" + reason + "] " + description);
                    closeConnection(false, false);
                    break;
                }
            case 2:
                break;
            case 7:
                {
                    // EXT_INFO holds a count of name and value pairs; only server-sig-algs is
                    // kept.
                    int count = packet.readInt();
                    for (int i = 0; i < count; i++) {
                        String name = packet.readString();
                        String value = packet.readString();
                        if (name.equals("server-sig-algs")) {
                            remoteServerSigAlgs = value;
                            if (logLevel >= 2) {
                                String[] algorithms = StringUtil.split(remoteServerSigAlgs, ",", true, false);
                                logAt(2, "Reading remote enabled public key signature algorithms: \r\n        "
                                        + StringUtil.joinWith(algorithms, ",\r\n        "));
                            }
                        }
                    }
                    break;
                }
            case 20:
                // In state 4 this is a rekey started by the peer, so the local KEXINIT goes out
                // first; in any state other than 0 or 4 a KEXINIT raises 13003.
                if (kexState == 4) {
                    log("Server requested renegotiation of SSH session keys. Beginning key exchange.");
                    sendKexInit();
                } else if (kexState != 0) {
                    throw new TransportException(13003, "Received unexpected message SSH_MSG_KEXINIT during kex exchange.");
                }
                readKexInit(packet);
                kexState = 1;
                break;
            case 21:
                {
                    // NEWKEYS is valid only in state 3. Afterwards the byte counter restarts,
                    // channels stopped by the exchange resume, windows that reached zero during it
                    // are refilled and held packets are dispatched.
                    if (kexState != 3) {
                        throw new TransportException(13003, "Received unexpected message SSH_MSG_NEWKEYS.");
                    }
                    applyInboundKeys();
                    if (sendLocalKeysAfterRemoteKeys) {
                        applyOutboundKeys();
                    }
                    log("Key exchange complete.");
                    if (authenticated && serverCompression.equals("zlib@openssh.com")) {
                        enableDelayedCompression();
                    }
                    kexState = 4;
                    bytesSinceKex = 0L;
                    resumeChannels(2);
                    Iterator values = ChannelRegistry.elements(channels.values());
                    while (values.hasNext()) {
                        ChannelBase channel = (ChannelBase) values.next();
                        if (channel.getLocalWindow() <= 0) {
                            adjustWindow(channel);
                        }
                    }
                    processQueuedPackets();
                    break;
                }
            case 80:
                {
                    int position = packet.getPosition();
                    String request = packet.readString();
                    boolean wantReply = packet.readBoolean();
                    // Keepalive global requests get REQUEST_FAILURE (82) when a reply is wanted;
                    // other requests have their read position restored and return false, so
                    // whoever takes them reads from the start.
                    if (StringCompare.equalsIgnoreCase(request, "keepalive@openssh.com")) {
                        if (wantReply) {
                            sendPacket(createPacket((byte) 82));
                        }
                        break;
                    }
                    packet.setPosition(position);
                    return false;
                }
            case 90:
                // Channel opens from the peer are left unhandled until authentication.
                if (!authenticated) {
                    return false;
                }
                acceptChannelOpen(packet);
                try {
                    // The accepted channel is found by nextChannelId, which acceptChannelOpen set
                    // to its id, and gets the default idle timeout when one is configured.
                    opened = getChannel(nextChannelId + "");
                    if (getDefaultChannelIdleTimeout() > 0) {
                        opened.setIdleTimeout(getDefaultChannelIdleTimeout());
                        opened.setIdleDeadline(System.currentTimeMillis() + opened.getIdleTimeout() * timeUnitMillis);
                    }
                } catch (TransportException ex) {
                    handleError(ex);
                }
                if (opened != null) {
                    onChannelReady(opened);
                }
                break;
            case 93:
                {
                    ChannelBase channel = channelFromPacket(packet, false);
                    if (channel != null) {
                        onWindowAdjust(channel, packet.readInt());
                    }
                    break;
                }
            case 94:
                {
                    // Channel data that arrives before keys are ready is left to the caller.
                    if (kexState != 4) {
                        return false;
                    }
                    ChannelBase channel = channelFromPacket(packet, true);
                    if (channel != null) {
                        if (channel.getIdleTimeout() > 0) {
                            channel.setIdleDeadline(System.currentTimeMillis() + channel.getIdleTimeout() * timeUnitMillis);
                        }
                        // Data goes to the channel's buffer when buffer mode is on, otherwise to
                        // the channel's own packet handler when it has one, otherwise to
                        // onChannelData.
                        if (channel.getBufferMode() > 0) {
                            channel.bufferData(packet.readBlob());
                            break;
                        }
                        if (channel.handlesPackets) {
                            channel.handlePacket(packet);
                            break;
                        }
                        onChannelData(channel, packet);
                    }
                    break;
                }
            case 95:
                {
                    ChannelBase channel = channelFromPacket(packet, true);
                    if (channel != null) {
                        onExtendedData(channel, packet);
                    }
                    break;
                }
            case 96:
                {
                    ChannelBase channel = channelFromPacket(packet, false);
                    if (channel == null) {
                        break;
                    }
                    log("Reached end of data channel [" + channel.getChannelId() + "].");
                    onChannelEof(channel);
                    break;
                }
            case 97:
                {
                    ChannelBase channel = channelFromPacket(packet, false);
                    if (channel == null) {
                        break;
                    }
                    // Data still waiting for window can no longer go, so EOF and CLOSE held behind
                    // it go now.
                    channel.setPendingData(DEFAULT_BYTES, 0, 0);
                    closeChannel(channel);
                    // The entry is removed by local id only after closeChannel, so the channel is
                    // still registered while it closes.
                    channels.remove("" + channel.getLocalId());
                    log("SSH channel [" + channel.getChannelId() + "] closed.");
                    onChannelClosed(channel);
                    break;
                }
            case 98:
                {
                    ChannelBase channel = channelFromPacket(packet, true);
                    if (channel == null) {
                        break;
                    }
                    String request = packet.readString();
                    boolean wantReply = packet.readBoolean();
                    boolean[] accepted = {false};
                    boolean isKeepAlive = request.equalsIgnoreCase("keepalive@openssh.com");
                    // With puttyCompatible, the winadj request sets the threshold to 0, which
                    // turns automatic rekeying off for the rest of the connection.
                    if (puttyCompatible && request.equalsIgnoreCase("winadj@putty.projects.tartarus.org")) {
                        renegotiationThreshold = 0L;
                    } else if (isKeepAlive) {
                        accepted[0] = true;
                    } else {
                        onChannelRequest(channel, request, packet, accepted);
                    }
                    // The reply goes out before onChannelRequestAccepted runs; keepalive requests
                    // are accepted but never reach that callback.
                    if (wantReply) {
                        SshPacket reply;
                        if (accepted[0]) {
                            reply = createPacket((byte) 99);
                        } else {
                            reply = createPacket((byte) 100);
                        }
                        reply.writeInt(channel.getRemoteId());
                        channel.sendReply(reply);
                    }
                    if (accepted[0] && !isKeepAlive) {
                        onChannelRequestAccepted(channel, request, packet);
                    }
                    break;
                }
            default:
                return false;
        }
        return true;
    }

    /**
     * Dispatches queued packets in order. Each packet that handlePacket takes, and each type 82,
     * is removed. The loop ends at the first other packet, which stays queued while a rekey runs
     * or a reply is awaited, and is removed otherwise.
     */
    private void processQueuedPackets() {
        synchronized (syncLock) {
            while (pendingPackets.size() > 0) {
                boolean keep = false;
                try {
                    SshPacket packet = (SshPacket) pendingPackets.elementAt(0);
                    // continue still runs the finally block, so a handled packet leaves the queue
                    // before the next one is examined.
                    if (handlePacket(packet) || getMessageType(packet) == 82) {
                        continue;
                    }
                    keep = rekeying || awaitingResponse;
                } finally {
                    if (!keep) {
                        pendingPackets.removeElementAt(0);
                    }
                }
                return;
            }
            return;
        }
    }

    /**
     * Creates fresh zlib state for both directions, replays the received bytes held since
     * USERAUTH_SUCCESS so they pass through the new decompressor, then lets the socket deliver
     * data again.
     */
    protected void enableDelayedCompression() {
        inboundDecompressor = new Inflater();
        inboundDecompressBuffer = new byte[65536];
        inboundCompressInit = false;
        outboundCompressor = new Deflater();
        outboundCompressBuffer = new byte[65536];
        outboundCompressInit = false;
        if (pendingOutbound.length() > 0) {
            onDataIn(pendingOutbound.toByteArray(), false);
            pendingOutbound.clear();
        }
        setAcceptData(true);
    }

    /**
     * Appends raw bytes to inputBuffer and decrypts as much as the cipher allows; a copy that
     * overruns the buffer raises 1015. AEAD ciphers report how many bytes they processed. Block
     * ciphers take whole blocks only: with block size 16, 20 bytes read and none decrypted, 16 are
     * decrypted and 4 wait. Without a cipher bytesDecrypted does not move.
     */
    private void decryptIncoming(byte[] data, int offset, int length) throws Exception {
        try {
            System.arraycopy(data, offset, inputBuffer, bytesRead, length);
        } catch (Exception e) {
            String message = "Packet processing failed: " + TransportException.describe(e);
            throw new TransportException(e, 1015, message);
        }
        bytesRead += length;
        if (isInboundAead()) {
            bytesDecrypted += ((AeadCipher) inboundCipher).processPacket(inboundNonce, inputBuffer, bytesDecrypted,
                    bytesRead - bytesDecrypted, inputBuffer, bytesDecrypted);
            return;
        }
        if (inboundCipher != null) {
            int whole = (bytesRead - bytesDecrypted) / inboundBlockSize * inboundBlockSize;
            if (whole > 0) {
                try {
                    bytesDecrypted += applyCipher(inboundCipher, inboundNonce, inputBuffer, bytesDecrypted, whole,
                            inputBuffer, bytesDecrypted);
                } catch (Exception e) {
                    String message = "Packet decryption failed: " + TransportException.describe(e);
                    throw new TransportException(1015, message);
                }
            }
        }
    }

    // read states: 0 = new packet, 1 = header, 2 = body, 3 = MAC, 4 = encrypt-then-MAC length
    @Override
    public void onDataIn(byte[] data, boolean flag) {
        // Incremental packet parser. Bytes may arrive split at any point, so readState, bytesRead,
        // bytesDecrypted and inboundMacIndex carry progress from one call to the next. Errors are
        // reported through handleError rather than thrown to the caller.
        try {
            if (logDebug) {
                debug("Received " + data.length + " bytes:\r\n" + hexDump(data));
                debug(new StringBuilder().append("Parameters:\r\n  SingleLineMode:  ").append(isSingleLineMode()).append("\r\n")
                        .append("  ProcessState:    ").append(readState).append("\r\n").append("  InRead:          ")
                        .append(bytesRead).append("\r\n").append("  InDecrypted:     ").append(bytesDecrypted).append("\r\n")
                        .append("  InPacketLength:  ").append(packetLength).append("\r\n").append("  BlockSize:       ")
                        .append(inboundBlockSize).append("\r\n").append("  InMacLength:     ").append(inboundMacLength).append("\r\n")
                        .append("  InMacIndex:      ").append(inboundMacIndex).append("\r\n").toString());
            }
            // Identification lines are still being read at this point, so binary parsing is
            // skipped.
            if (isSingleLineMode()) {
                return;
            }
            int remaining = data.length;
            int offset = 0;
            while (remaining > 0) {
                switch (readState) {
                    case 0:
                        {
                            // State 0 clears the per-packet counters. With encrypt-then-MAC the
                            // MAC starts here with the sequence number, because the length and
                            // ciphertext are fed to it as they arrive.
                            inboundMacIndex = 0;
                            bytesDecrypted = 0;
                            bytesRead = 0;
                            packetLength = 0;
                            if (inboundEtm) {
                                inboundMac.initialize();
                                byte[] seq = StringUtil.intToBytes(inboundSeq);
                                inboundMac.transformBlock(seq, 0, seq.length, seq, 0);
                                readState = 4;
                                continue;
                            }
                            readState = 1;
                            continue;
                        }
                    case 1:
                        {
                            // The header is one cipher block, or 4 bytes for AEAD, enough to
                            // decrypt the length field; before keys exist the block size is 8.
                            int headerLength = isInboundAead() ? 4 : inboundBlockSize;
                            int count = Math.min(remaining, headerLength - bytesRead);
                            decryptIncoming(data, offset, count);
                            offset += count;
                            remaining -= count;
                            if (bytesRead < headerLength) {
                                continue;
                            }
                            if (isInboundAead()) {
                                // The payload slice below subtracts 16 for AEAD, so the length
                                // taken from the cipher counts the tag.
                                packetLength = ((AeadCipher) inboundCipher).decryptLength();
                            } else {
                                // The length field excludes itself, so 4 is added: a field of 28
                                // gives a packetLength of 32.
                                packetLength = StringUtil.readInt(inputBuffer, 0) + 4;
                            }
                            checkPacketLength(packetLength);
                            if (logDebug) {
                                debug("Header Read(" + bytesRead + ") bytes, Decrypted(" + bytesDecrypted + ") bytes:\r\n"
                                        + hexDumpRange(inputBuffer, 0, bytesRead) + "\r\nPacket Length: " + packetLength);
                            }
                            // The buffer grows to the announced size, keeping the bytes already
                            // read.
                            if (packetLength > inputBuffer.length) {
                                byte[] grown = new byte[packetLength];
                                System.arraycopy(inputBuffer, 0, grown, 0, bytesRead);
                                inputBuffer = grown;
                            }
                            readState = 2;
                        }
                        // the header is complete: go on with the body
                    case 2:
                        {
                            int count = Math.min(remaining, packetLength - bytesRead);
                            if (inboundEtm) {
                                // With encrypt-then-MAC the MAC takes the ciphertext before
                                // decryptIncoming decrypts it.
                                inboundMac.transformBlock(data, offset, count, data, offset);
                            }
                            decryptIncoming(data, offset, count);
                            offset += count;
                            remaining -= count;
                            if (logDebug) {
                                debug("Body Read(" + bytesRead + ") bytes, Decrypted(" + bytesDecrypted + ") bytes:\r\n"
                                        + hexDumpRange(inputBuffer, 0, bytesRead));
                            }
                            if (bytesRead < packetLength) {
                                continue;
                            }
                            readState = 3;
                            break;
                        }
                    // State 4 reads the clear length of an encrypt-then-MAC packet through the
                    // MAC. These 4 bytes count as decrypted, so body decryption starts after them,
                    // and inputBuffer is replaced by one of exactly packetLength bytes.
                    case 4:
                        {
                            int count = Math.min(4 - bytesRead, remaining);
                            inboundMac.transformBlock(data, offset, count, inputBuffer, bytesRead);
                            bytesRead += count;
                            bytesDecrypted += count;
                            remaining -= count;
                            offset += count;
                            if (bytesRead < 4) {
                                continue;
                            }
                            packetLength = StringUtil.readInt(inputBuffer, 0) + 4;
                            checkPacketLength(packetLength);
                            if (logDebug) {
                                debug("ETM Header Read(" + bytesRead + ") bytes, Packet Length: " + packetLength);
                            }
                            byte[] grown = new byte[packetLength];
                            System.arraycopy(inputBuffer, 0, grown, 0, 4);
                            inputBuffer = grown;
                            readState = 2;
                            continue;
                        }
                    // State 3 lands here: the body is complete and only MAC bytes remain, which
                    // may arrive across several calls.
                    default:
                        break;
                }
                // MAC bytes follow the packet and are collected until inboundMacLength have
                // arrived; until then the loop ends and the next call resumes here.
                if (inboundMacLength > 0) {
                    int count = Math.min(remaining, inboundMacLength - inboundMacIndex);
                    System.arraycopy(data, offset, inboundMacBuffer, inboundMacIndex, count);
                    inboundMacIndex += count;
                    offset += count;
                    remaining -= count;
                }
                if (inboundMacIndex < inboundMacLength) {
                    continue;
                }
                if (inboundMac != null) {
                    // Without encrypt-then-MAC the MAC covers the sequence number and the
                    // decrypted packet; with it those inputs were fed earlier. Only the first
                    // inboundMacLength bytes of the hash are compared, and any difference raises
                    // 1015.
                    if (!inboundEtm) {
                        inboundMac.initialize();
                        byte[] seq = StringUtil.intToBytes(inboundSeq);
                        inboundMac.transformBlock(seq, 0, seq.length, seq, 0);
                        inboundMac.transformBlock(inputBuffer, 0, packetLength, inputBuffer, 0);
                    }
                    inboundMac.transformFinalBlock(DEFAULT_BYTES, 0, 0);
                    byte[] expected = CryptoUtil.getHash(inboundMac);
                    for (int i = 0; i < inboundMacLength; i++) {
                        if (expected[i] != inboundMacBuffer[i]) {
                            String message = "SSH packet verification failed: HMAC mismatch (sequence number " + inboundSeq + ").";
                            throw new TransportException(1015, message);
                        }
                    }
                }
                // The sequence number advances only after the MAC has passed.
                inboundSeq++;
                // The payload lies after the 5 header bytes and before the padding and any AEAD
                // tag: packetLength 32 with padding 7 leaves 20 bytes.
                byte[] payload = StringUtil.subArray(inputBuffer, 5,
                        packetLength - 5 - (inputBuffer[4] & 0xff) - (isInboundAead() ? 16 : 0));
                int pos = 0;
                if (inboundDecompressor != null) {
                    if (!inboundCompressInit) {
                        // validate the zlib stream header once
                        String error = null;
                        // zlib header checks: method 8 in the low nibble, window code at most 7
                        // (CMF up to 127), no preset dictionary, and CMF × 256 + FLG divisible by
                        // 31. ZLIB_HEADER passes: 0x789C is 30876, which is 31 × 996.
                        int cmf = payload[pos++] & 0xff;
                        int flg = payload[pos++] & 0xff;
                        if ((cmf & 0xf) != 8) {
                            error = "Unsupported compression algorithm, or stream is not in zlib format.";
                        } else if (cmf > 127) {
                            error = "Unsupported LZ77 window size.";
                        } else if ((flg & 0x20) == 32) {
                            error = "Dictionaries are not supported.";
                        } else if (((cmf << 8) + flg) % 31 != 0) {
                            error = "FCHECK value is incorrect.";
                        }
                        if (error != null) {
                            throw new TransportException(1016, error);
                        }
                        inboundCompressInit = true;
                    }
                    // Inflation repeats while the inflater still reports input, growing the buffer
                    // by 65536 bytes whenever it is full; what it produced becomes the payload.
                    inboundDecompressor.setInput(payload, pos, payload.length - pos);
                    int inflated = 0;
                    do {
                        if (inboundDecompressBuffer.length == inflated) {
                            byte[] grown = new byte[inflated + 65536];
                            System.arraycopy(inboundDecompressBuffer, 0, grown, 0, inflated);
                            inboundDecompressBuffer = grown;
                        }
                        inflated += inboundDecompressor.inflate(inboundDecompressBuffer, inflated,
                                inboundDecompressBuffer.length - inflated);
                    } while (inboundDecompressor.getAvailable() > 0);
                    payload = StringUtil.subArray(inboundDecompressBuffer, 0, inflated);
                }
                // State returns to 0 before dispatch, and the type byte is read past so handlers
                // start at the first field.
                readState = 0;
                SshPacket packet = new SshPacket(payload);
                packet.readByte();
                logPacket(packet, false);
                // Packets handlePacket does not take are queued for readPacket and waiters, and
                // waiters are woken either way.
                if (!handlePacket(packet)) {
                    pendingPackets.addElement(packet);
                }
                ChannelRegistry.notifyWaiters(syncLock);
                // delayed compression starts after SSH_MSG_USERAUTH_SUCCESS: hold the rest
                if (pendingPackets.size() > 0 && serverCompression.equals("zlib@openssh.com") && getMessageType(packet) == 52) {
                    if (remaining > 0) {
                        pendingOutbound.append(data, offset, data.length);
                    }
                    // Reading stops until enableDelayedCompression turns acceptance back on, so
                    // later packets are not parsed without the decompressor.
                    setAcceptData(false);
                    return;
                }
                // Received lengths count toward the threshold only while the transport is ready.
                // Crossing it sends KEXINIT and sets rekeying while kexState stays 4, which holds
                // other traffic until the peer's KEXINIT; with the default threshold this happens
                // after 1073741824 bytes.
                if (kexState == 4) {
                    bytesSinceKex += (long) packetLength;
                    if (bytesSinceKex >= this.renegotiationThreshold && this.renegotiationThreshold > 0L && !rekeying
                            && !packetSendInProgress) {
                        log("Key renegotiation threshold exceeded. Beginning key renegotiation.");
                        sendKexInit();
                        rekeying = true;
                        kexState = 4;
                    }
                }
            }
        } catch (Exception e) {
            handleError(e instanceof TransportException ? e : new TransportException(e));
        }
    }

    // a packet must hold its header and cannot exceed what a channel window allows
    private void checkPacketLength(int length) {
        // With the defaults the bound is max(32768, 1048576) + 65536 for the initial buffer +
        // 65536 = 1179648; lengths below 5, or below what was already read, are also rejected.
        long limit = (long) Math.max(maxPacketSize, maxWindowSize) + inputBuffer.length + 65536L;
        if (length < 5 || length < bytesRead || (long) length > limit) {
            throw new TransportException(1015, "SSH packet verification failed: invalid packet length " + length + ".");
        }
    }

    private boolean isOutboundAead() {
        return outboundCipher instanceof AeadCipher;
    }

    private boolean isInboundAead() {
        return inboundCipher instanceof AeadCipher;
    }

    /**
     * Name test used during negotiation, before cipher objects exist; isOutboundAead and
     * isInboundAead test the objects instead.
     */
    private boolean isAeadCipher(String cipher) {
        return cipher.equals("aes128-gcm@openssh.com") || cipher.equals("aes256-gcm@openssh.com")
                || cipher.equals("chacha20-poly1305@openssh.com");
    }

    // replaces the password of a "password" user auth request with '*' for logging
    private byte[] maskPassword(byte[] data, int offset) {
        byte[] copy = new byte[data.length];
        System.arraycopy(data, 0, copy, 0, copy.length);
        SshPacket packet = new SshPacket(copy);
        packet.skip(offset);
        packet.readByte();
        packet.readString();
        packet.readString();
        // A request that ends after the service name has no method and is returned unchanged, as
        // is any method other than password.
        if (packet.getRemaining() == 0) {
            return data;
        }
        if (!packet.readString().equals("password")) {
            return data;
        }
        // Skips the boolean flag before the password string, then replaces each password byte in
        // the copy only, leaving the packet itself untouched.
        packet.readBoolean();
        int passwordLength = packet.readInt();
        for (int i = 0; i < passwordLength; i++) {
            copy[packet.getPosition() + i] = 42;
        }
        return copy;
    }

    /**
     * Level 2 logs packet names and level 3 adds hex dumps.
     */
    private void logPacket(SshPacket packet, boolean outgoing) {
        if (logLevel > 1) {
            fireLog(logLevel, describePacket(packet, outgoing, logLevel == 3), "Info");
        }
    }

    private void logAlgorithms(boolean local, String[] kex, String[] hostKeys, String[] ciphers, String[] macs,
                               String[] compressions) {
        if (logLevel >= 2) {
            String text = local ? "Local Algorithms: " : "Remote Algorithms: ";
            text = text + "\r\n    Key exchange algorithms: \r\n        " + StringUtil.joinWith(kex, ",\r\n        ");
            text = text + "\r\n    Server host key algorithms: \r\n        " + StringUtil.joinWith(hostKeys, ",\r\n        ");
            text = text + "\r\n    Encryption algorithms: \r\n        " + StringUtil.joinWith(ciphers, ",\r\n        ");
            text = text + "\r\n    MAC algorithms: \r\n        " + StringUtil.joinWith(macs, ",\r\n        ");
            text = text + "\r\n    Compression algorithms: \r\n        " + StringUtil.joinWith(compressions, ",\r\n        ");
            if (local) {
                String[] signatureAlgorithms = StringUtil.split(localPublicKeyAlgs, ",");
                text = text + "\r\n    Public key signature algorithms: \r\n        "
                        + StringUtil.joinWith(signatureAlgorithms, ",\r\n        ");
            }
            logAt(2, text);
        }
    }

    /**
     * Outgoing packets still carry the 5 header bytes, so their type is read at offset 5, while
     * incoming packets start with it. Password requests are masked when isMaskPasswords is true,
     * and channel data bytes are left out when logChannelData is off.
     */
    private String describePacket(SshPacket packet, boolean outgoing, boolean withBytes) {
        LogBuilder builder = new LogBuilder();
        int offset = outgoing ? 5 : 0;
        byte[] data = packet.getBuffer();
        if (isMaskPasswords() && data[offset] == 50) {
            data = maskPassword(data, offset);
        }
        String name = "Unknown";
        switch (data[offset]) {
            case 1:
                name = "SSH_MSG_DISCONNECT";
                break;
            case 2:
                name = "SSH_MSG_IGNORE";
                break;
            case 3:
                name = "SSH_MSG_UNIMPLEMENTED";
                break;
            case 4:
                name = "SSH_MSG_DEBUG";
                break;
            case 5:
                name = "SSH_MSG_SERVICE_REQUEST";
                break;
            case 6:
                name = "SSH_MSG_SERVICE_ACCEPT";
                break;
            case 7:
                name = "SSH_MSG_EXT_INFO";
                break;
            case 20:
                name = "SSH_MSG_KEXINIT";
                break;
            case 21:
                name = "SSH_MSG_NEWKEYS";
                break;
            case 30:
                name = "SSH_MSG_KEXDH_INIT";
                break;
            case 31:
                name = "SSH_MSG_KEXDH_REPLY";
                break;
            case 32:
                name = "SSH_MSG_KEX_DH_GEX_INIT";
                break;
            case 33:
                name = "SSH_MSG_KEX_DH_GEX_REPLY";
                break;
            case 34:
                name = "SSH_MSG_KEX_DH_GEX_REQUEST";
                break;
            case 50:
                name = "SSH_MSG_USERAUTH_REQUEST";
                break;
            case 51:
                name = "SSH_MSG_USERAUTH_FAILURE";
                break;
            case 52:
                name = "SSH_MSG_USERAUTH_SUCCESS";
                break;
            case 53:
                name = "SSH_MSG_USERAUTH_BANNER";
                break;
            case 60:
                name = "SSH_MSG_USERAUTH_PK_OK (or SSH_MSG_USERAUTH_INFO_REQUEST)";
                break;
            case 61:
                name = "SSH_MSG_USERAUTH_INFO_RESPONSE";
                break;
            case 63:
                name = "SSH_MSG_USERAUTH_GSSAPI_EXCHANGE_COMPLETE";
                break;
            case 64:
                name = "SSH_MSG_USERAUTH_GSSAPI_ERROR";
                break;
            case 65:
                name = "SSH_MSG_USERAUTH_GSSAPI_ERRTOK";
                break;
            case 66:
                name = "SSH_MSG_USERAUTH_GSSAPI_MIC";
                break;
            case 80:
                name = "SSH_MSG_GLOBAL_REQUEST";
                break;
            case 81:
                name = "SSH_MSG_REQUEST_SUCCESS";
                break;
            case 82:
                name = "SSH_MSG_REQUEST_FAILURE";
                break;
            case 90:
                name = "SSH_MSG_CHANNEL_OPEN";
                break;
            case 91:
                name = "SSH_MSG_CHANNEL_OPEN_CONFIRMATION";
                break;
            case 92:
                name = "SSH_MSG_CHANNEL_OPEN_FAILURE";
                break;
            case 93:
                name = "SSH_MSG_CHANNEL_WINDOW_ADJUST";
                break;
            case 94:
                name = "SSH_MSG_CHANNEL_DATA";
                break;
            case 95:
                name = "SSH_MSG_CHANNEL_EXTENDED_DATA";
                break;
            case 96:
                name = "SSH_MSG_CHANNEL_EOF";
                break;
            case 97:
                name = "SSH_MSG_CHANNEL_CLOSE";
                break;
            case 98:
                name = "SSH_MSG_CHANNEL_REQUEST";
                break;
            case 99:
                name = "SSH_MSG_CHANNEL_SUCCESS";
                break;
            case 100:
                name = "SSH_MSG_CHANNEL_FAILURE";
                break;
            default:
                break;
        }
        if (data[offset] == 94 && !logChannelData) {
            withBytes = false;
        }
        // Pads the type number to three columns: type 2 gets two spaces, 20 one and 100 none.
        String pad = data[offset] >= 100 ? "" : data[offset] >= 10 ? " " : "  ";
        builder.appendFormat("[SSH] %s packet type (%d)%s%s.", outgoing ? "Outgoing" : "Incoming", Byte.valueOf(data[offset]), pad, name);
        if (withBytes) {
            builder.append("\r\n");
            builder.appendHexDump(data, offset, data.length - offset);
        }
        return builder.build();
    }

    /**
     * Appends CRLF when missing and writes to the trace only while logDebug is on.
     */
    private void debug(String message) {
        if (logDebug) {
            if (!message.endsWith("\r\n")) {
                message = message + "\r\n";
            }
            writeTrace("[Debug] " + message);
        }
    }

    private String hexDump(byte[] data) {
        return hexDumpRange(data, 0, data.length);
    }

    /**
     * Formats 16 bytes per line, each as hex followed by a space, with CRLF after every line.
     */
    private String hexDumpRange(byte[] data, int offset, int length) {
        StringBuffer buffer = new StringBuffer();
        int pos = offset;
        int end = Math.min(data.length, offset + length);
        while (pos < end) {
            for (int column = 0; column < 16 && pos < data.length; column++, pos++) {
                buffer.append(StringUtil.toHex(data[pos], 1, true));
                buffer.append(" ");
            }
            buffer.append("\r\n");
        }
        return buffer.toString();
    }

    public void log(String message) {
        logAt(1, message);
    }

    /**
     * The log event is filtered by logLevel, but the trace write is not.
     */
    public void logAt(int level, String message) {
        fireLogAt(level, message, "Info");
        writeTrace(message);
    }

    public void fireLogAt(int level, String message, String type) {
        if (level > logLevel) {
            return;
        }
        fireLog(level, message, type);
    }

    protected static boolean isX509Algorithm(String algorithm) {
        if (StringUtil.isNullOrEmpty(algorithm)) {
            return false;
        }
        return algorithm.equalsIgnoreCase("x509v3-sign-rsa") || algorithm.equalsIgnoreCase("x509v3-sign-dss");
    }

    /**
     * kexState returns to 0 so isTransportReady is false once the socket is gone, and the miss
     * counter restarts.
     */
    @Override
    public void onDisconnected(int code, String description) {
        super.onDisconnected(code, description);
        keepAliveMissed = 0;
        kexState = 0;
    }

    @Override
    public void onConnected(int code, String description) {
        super.onConnected(code, description);
        keepAliveMissed = 0;
    }

    /**
     * The socket can take data again, so held bytes are flushed and the would-block flag is
     * cleared on channels.
     */
    @Override
    public void onReadyToSend() {
        resumeChannels(1);
    }

    protected abstract void onChannelClosed(ChannelBase channel);

    protected abstract void onChannelData(ChannelBase channel, SshPacket packet);

    /**
     * accepted is a one-element array the handler sets to true to accept the open; left false,
     * acceptChannelOpen refuses it.
     */
    protected abstract void onChannelOpenRequest(String channelId, String type, byte[] extra, boolean[] accepted);

    protected abstract void onChannelOpened(ChannelBase channel);

    /**
     * accepted works the same way as for opens; a true value makes handlePacket reply with success
     * and then call onChannelRequestAccepted.
     */
    protected abstract void onChannelRequest(ChannelBase channel, String request, SshPacket packet, boolean[] accepted);

    protected abstract void onChannelRequestAccepted(ChannelBase channel, String request, SshPacket packet);

    protected abstract void writeTrace(String message);

    /**
     * Empty defaults for the optional callbacks.
     */
    protected void onChannelEof(ChannelBase channel) {}

    protected void onExtendedData(ChannelBase channel, SshPacket packet) {}

    protected void onChannelReady(ChannelBase channel) {}

    // ---- members the server side calls ----

    /**
     * Set to have the finite-field secret computed by the JDK's DH key agreement
     * (DhSecretCalculator) rather than by modPow; off by default.
     */
    protected boolean useSecretCalculator = false;

    /**
     * Marks a key exchange as under way before the peer's KEXINIT arrives: packets other than
     * KEXINIT are held back until it does, as during a rekey.
     */
    protected void setKeyExchanging(boolean exchanging) {
        rekeying = exchanging;
    }

    /** The negotiated algorithms, one line each. */
    protected String describeSession() {
        return "Key exchange: " + kexName + "\r\nHost key: " + hostKeyName
                + "\r\nCiphers (client/server): " + clientCipher + " / " + serverCipher
                + "\r\nMACs (client/server): " + clientMac + " / " + serverMac
                + "\r\nCompression (client/server): " + clientCompression + " / " + serverCompression;
    }

    /**
     * Serves an established session until it ends: events flow, and packets left queued once the
     * transport is ready are dispatched. An idle session is no timeout.
     */
    protected void runSession() {
        synchronized (syncLock) {
            while (canReadPacket()) {
                try {
                    doEvents();
                } catch (ComponentException ex) {
                    // Only code 201 is ignored; any other ComponentException ends the session loop
                    // by propagating.
                    if (ex.getCode() != 201) {
                        throw ex;
                    }
                }
                if (isTransportReady()) {
                    processQueuedPackets();
                }
            }
        }
    }

    /** Whether the session may go on reading packets. */
    protected boolean canReadPacket() {
        return isConnected();
    }

    /** True once the transport is set up. */
    public boolean isReady() {
        return isTransportReady();
    }

    /** The banner sent before authentication; the base has none. */
    public String getAuthBanner() {
        return "";
    }

    /** Reports a warning; the base reports it as an error event. */
    public void logWarning(int code, String message) {
        reportError(code, message);
    }
}
