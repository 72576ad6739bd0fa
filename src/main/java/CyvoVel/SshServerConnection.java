package CyvoVel;

import java.math.BigInteger;
import java.net.Socket;
import java.util.Arrays;
import java.util.Vector;

public class SshServerConnection extends AbstractSshConnection implements Cloneable
{
	private SshServer handler = null;
	protected String connectionName = null;
	
	private int maxAuthAttempts = 3;
	private int timeout = 0;
	private String authBanner = "";
	private boolean bannerSent = false;
	private String authMethods = "";
	private String messageBuffer = "";
	private Vector prompts = new Vector();
	
	/**
	 * Creates a new SSHConnection object.
	 * @param obj The owner of the connection.
	 * @param socket The socket to read data from.
	 * @param name The connection name.
	 */
	SshServerConnection(Object obj, Socket socket, String name)
	{
		super (obj, socket, name);
		// handler stays null unless the owner is an SshServer. Most callbacks below use it without
		// checking.
		if (obj instanceof SshServer)
			handler = (SshServer)obj;
		connectionName = name;
		// This side acts as the server, not the client.
		setClientMode (false);
	}
	
	/**
	 * Gets the connection name.
	 * @return String The connection name.
	 */
	public String getConnectionName()
	{
		return connectionName;
	}
	
	/**
	 * Returns the current SSH session information of the current session.
	 * @return String The session information.
	 */
	public String getSessionInfo()
	{
		return describeSession();
	}
	
	/**
	 * Sets the session timeout.
	 * @param timeout int The timeout.
	 */
	public void setSessionTimeout(int timeout)
	{
		this.timeout = timeout;
	}
	
	/**
	 * Gets the list of authentication methods
	 * @return String The authentication method.
	 */
	public String getAuthMethods()
	{
		return authMethods;
	}
	
	/**
	 * Sets the list of authentication methods.
	 * @param authMethods String The authentication method.
	 */
	public void setAuthMethods(String authMethods)
	{
		this.authMethods = authMethods;
	}
	
	/**
	 * Gets the authentication banner for the current authentication.
	 * @return String The message.
	 */
	@Override
	public String getAuthBanner()
	{
		return authBanner;
	}
	
	/**
	 * Sets the authentication banner for the current authentication.
	 * @param msg String The message.
	 */
	public void setAuthBanner(String msg)
	{
		authBanner = msg;
	}
	
	/**
	 * Gets the message buffer.
	 * @return String The message buffer.
	 */
	public String getMessageBuffer()
	{
		return messageBuffer;
	}
	
	/**
	 * Sets the message buffer.
	 * @param str String The message buffer.
	 */
	public void setMessageBuffer(String str)
	{
		messageBuffer = str;
	}
	
	/**
	 * Sets the maximum number of authentication attempts a client can try before the connection is closed.
	 * @param value int The maximum number of authentication attempts.  Zero or less for unlimited attempts.
	 */
	public void setMaxAuthAttempts(int value)
	{
		maxAuthAttempts = value;
	}
	
	/**
	 * Returns true if the SSHServer handler is ready; false otherwise.
	 * @return boolean
	 */
	@Override
	public boolean isReady()
	{
		return handler.isReady();
	}
	
	/**
	 * Sets the timeout.
	 * @param timeout int
	 */
	@Override
	public void setTimeout(int timeout)
	{
		// Negative values are rejected and zero is accepted.
		if (timeout < 0)
			throw new ComponentException(202, "Timeout must be a positive value.");
		super.setTimeout(timeout);
	}
	
	/**
	 * Initializes the connection handshake process.
	 */
	@Override
	protected void startHandshake()
	{
		try
		{
			setKeyExchanging(true);
			super.startHandshake();
			
			// Authentication runs under syncLock so no other send can interleave with the auth
			// exchange.
			synchronized (syncLock)
			{
				authenticate();
			}
			
			runSession();
		}
		catch(Exception e)
		{
			log("SSH handshake failed: " + ComponentException.describe(e));
			try
			{
				// Errors while disconnecting after a failed handshake are ignored, so only the original
				// failure is logged.
				closeConnection(false, false);
			}
			catch (ComponentException e2) { }
		}
	}
	
	@Override
	public void setLocalPublic(BigInteger value)
	{
		// By role: the server's f fills the hash's second slot.
		dhRemotePublic = value;
	}
	
	public void setDhPublicValue(BigInteger value)
	{
		// By role: the client's e fills the hash's first slot.
		dhLocalPublic = value;
	}
	
	public void setLocalEcdhKey(byte[] value)
	{
		kexPublicA = value;
	}
	
	public void setPeerEcdhKey(byte[] value)
	{
		kexPublicB = value;
	}
	
	private void computeDhSecret()
	{
		if (AlgorithmNames.isCurveExchange(kexName))
		{
			byte[] key = null;
			DhKeyPair keyPair = new DhKeyPair(hostKeyEc.curve, kexPublicB);
			try
			{
				key = CryptoUtil.deriveEcdhSecret(hostKeyEc, keyPair);
			}
			catch (Exception e)
			{
				reportError (1038, ComponentException.describe(e));
			}
			
			// The derived key is read as an unsigned big-endian number.
			sharedSecret = new BigInteger(1, key);
		}
		else
		{
			try
			{
				sharedSecret = new BigInteger(1, DhSecretCalculator.compute(dhPrivateKey, dhLocalPublic, dhPrime, dhGenerator));
			}
			catch (Exception e)
			{
				throw new ComponentException(1038, "Diffie Hellman failed. " + e.getMessage());
			}
		}
	}
	
	@Override
	public void prepareExchangeHash()
	{
		if (useSecretCalculator)
		{
			computeDhSecret();
		}
		else if (AlgorithmNames.isCurveExchange(kexName))
		{
			byte[] key = null;
			DhKeyPair keyPair = new DhKeyPair(hostKeyEc.curve, kexPublicB);
			try
			{
				key = CryptoUtil.deriveEcdhSecret(hostKeyEc, keyPair);
			}
			catch (Exception e)
			{
				reportError (1038, ComponentException.describe(e));
			}
			
			sharedSecret = new BigInteger(1, key);
		}
		else
		{
			sharedSecret = dhLocalPublic.modPow(dhPrivateKey, dhPrime);
		}
	}
	
	@Override
	public void setRemoteIdent(String value)
	{
		// By role: V_C, the client's version, fills the hash's first slot.
		clientIdent = value;
	}
	
	@Override
	public void setLocalIdent(String value)
	{
		// By role: V_S, our version, fills the second slot.
		serverIdent = value;
	}
	
	@Override
	public void setRemoteKexInit(byte[] value)
	{
		// By role: I_C fills the hash's first KEXINIT slot.
		clientKexInit = value;
	}
	
	@Override
	public void setLocalKexInit(byte[] value)
	{
		// By role: I_S fills the second.
		serverKexInit = value;
	}
	
	/**
	 * Returns the server version string.
	 * @return String
	 */
	public String getServerVersion()
	{
		return handler.getServerBanner();
	}
	
	/**
	 * Returns the keyboard prompt Vector.
	 * @return Vector A Vector containing KeyboardPrompt objects.
	 */
	public Vector getKeyboardPrompts()
	{
		// An empty local list falls back to the handler's default prompts.
		if (prompts != null && prompts.size() > 0)
			return prompts;
		
		return handler.getDefaultPrompts();
	}
	
	/**
	 * Serializes the prompts into a parsable String.
	 * @return String The serialized prompt information.
	 */
	public String serializePrompts()
	{
		if (prompts == null && prompts.size() == 0)
			return "";
		
		TextBuffer buf = new TextBuffer();
		for (int i=0; i<prompts.size(); i++)
		{
			if (i > 0) buf.append(';');
			KeyboardPrompt prompt = (KeyboardPrompt) prompts.get(i);
			
			// Prompt = A,echo=true;
			String msg = prompt.getPrompt();
			for (int j=0; j<msg.length(); j++)
			{
				char c = msg.charAt(j);
				// Backslash, comma and semicolon are escaped. For example, prompt "a,b" with echo
				// gives "a\,b,echo=true", and prompts are joined by ';'.
				if (c == '\\' || c == ',' || c == ';')
					buf.append('\\');
				buf.append(c);
			}
			buf.append(",echo=" + (prompt.isEcho() ? "true" : "false"));
		}
		
		return buf.getText();
	}
	
	/**
	 * Parses a serialized prompt into an array.
	 * @param str The serialized prompt information.
	 */
	public void parsePrompts(String str)
	{
		prompts.clear();
		if (StringUtil.isNullOrEmpty(str))
			return;
		
		str = str.trim();
		if (str.length() == 0)
			return;
		
		// Parse the prompts.  <prompt>,echo=<true/false>;
		TextBuffer promptBuf = new TextBuffer();
		TextBuffer propBuf = new TextBuffer();
		int state = 0;
		/*
		 * 0: Reading the prompt
		 * 1: Reading the property name
		 * 2: Reading the property value
		 */
	
		for (int i=0; i<str.length(); i++)
		{
			char c = str.charAt(i);
			switch (state)
			{
			case 0:
				// A backslash as the last character has nothing to escape, so it is kept as a
				// literal.
				if (c == '\\' && i < str.length() - 1)
				{
					// Take the escaped next char
					i++;
					promptBuf.append(str.charAt(i));
				}
				else if (c == ',')
				{
					state = 1;
				}
				else
				{
					promptBuf.append(c);
				}
				break;
				
			case 1:
				if (c == '=')
				{
					propBuf.trimStart();
					propBuf.trimEnd();
					// An unknown property name stops parsing. Prompts already parsed are kept.
					if (!propBuf.equals("echo"))
					{
						// Invalid property; stop parsing.
						return;
					}
					
					state = 2;
					propBuf.clear();
				}
				else
				{
					propBuf.append(c);
				}
				break;
				
			case 2:
				if (c == ';')
				{
					propBuf.trimStart();
					propBuf.trimEnd();
					// A value other than true or false also stops parsing, keeping the earlier
					// prompts.
					if (!propBuf.equals("true") && !propBuf.equals("false"))
					{
						// Invalid property value; stop parsing.
						return;
					}
					
					// Finish the prompt
					prompts.add(new KeyboardPrompt(promptBuf.getText(), (propBuf.equals("true"))));
					promptBuf.clear();
					propBuf.clear();
					state = 0;
				}
				else
				{
					propBuf.append(c);
				}
				break;
			}
		}
		
		// The last prompt may omit its trailing ';'. It is added only if a full valid value was
		// read.
		if (propBuf.equals("true") || propBuf.equals("false"))
		{
			if (state == 2)
			{
				// Finish off the prompt.
				prompts.add(new KeyboardPrompt(promptBuf.getText(), propBuf.equals("true")));
			}
		}
	}
	
	@Override
	protected String selectAlgorithm(String[] local, String[] remote)
	{
		// The two offer lists are passed to the chooser in the reverse of this method's parameter
		// order.
		return firstMatch(remote, local);
	}
	
	@Override
	protected void readKexInit(SshPacket pkt)
	{
		super.readKexInit(pkt);
		if (AlgorithmNames.isCurveExchange(kexName))
		{
			try
			{
				// Create the key pair
				EcKeyAgreement agreement = CryptoUtil.createKeyAgreement("ecdh");
				// The curve index and the digest must agree with the negotiated name. A name not
				// listed here leaves both unchanged.
				if (kexName.equals("ecdh-sha2-nistp256"))
				{
					CryptoUtil.selectCurve(agreement, 0);
					exchangeHashAlgorithm = CryptoUtil.createHash("SHA256");
				}
				else if (kexName.equals("ecdh-sha2-nistp384"))
				{
					CryptoUtil.selectCurve(agreement, 1);
					exchangeHashAlgorithm = CryptoUtil.createHash("SHA384");
				}
				else if (kexName.equals("ecdh-sha2-nistp521"))
				{
					CryptoUtil.selectCurve(agreement, 2);
					exchangeHashAlgorithm = CryptoUtil.createHash("SHA512");
				}
				else if (kexName.equals("curve25519-sha256") || kexName.equals("curve25519-sha256@libssh.org"))
				{
					CryptoUtil.selectCurve(agreement, 5);
					exchangeHashAlgorithm = CryptoUtil.createHash("SHA256");
				}
				
				hostKeyEc = (DhKeyPair) CryptoUtil.generateKeyPair(agreement, true);
				byte[] publicKey = null;
				// Curve25519 sends the raw public key. The NIST curves send the encoded point,
				// built with false as its argument.
				if (kexName.equals("curve25519-sha256") || kexName.equals("curve25519-sha256@libssh.org"))
					publicKey = hostKeyEc.rawPublicKey;
				else
					publicKey = hostKeyEc.getEncodedPublicKey(false);
				
				setLocalEcdhKey(publicKey);
			}
			catch (Exception e)
			{
				// The key-exchanging flag is cleared before the error is thrown, so the connection
				// does not stay marked as exchanging keys.
				setKeyExchanging(false);
				throw new ComponentException(1038, ComponentException.describe(e));
			}
		}
		else if (!AlgorithmNames.isGroupExchange(kexName))
		{
			generateDhKey();
		}
	}
	
	protected void handleDhGroupRequest(SshPacket pkt, boolean old)
	{
		dhFixedGroup = old;
		
		// The old request form carries only the preferred size, so the minimum and maximum are
		// fixed at 1024 and 8192 bits.
		gexMinBits = old ? 1024 : pkt.readInt();
		gexPreferredBits = pkt.readInt();
		gexMaxBits = old ? 8192 : pkt.readInt();
		
		int selectedGroupIndex = -1;
		log("Received Diffie-Hellman group exchange request (" + gexMinBits + "<" + gexPreferredBits + "<" + gexMaxBits + ").");
		
		// Find the first group at least as large as the preferred size
		for (int i=0; i<AlgorithmNames.GEX_MODULUS_SIZES.length; i++)
		{
			if (AlgorithmNames.GEX_MODULUS_SIZES[i] >= gexPreferredBits)
			{
				selectedGroupIndex = i;
				break;
			}
		}
		
		// No group matched; use the smallest or the largest one
		if (selectedGroupIndex < 0)
		{
			// This is reached only when every group is smaller than the preferred size. The index
			// then falls back to the first or last table entry.
			if (gexPreferredBits < 1024)
				selectedGroupIndex = 0;
			else
				selectedGroupIndex = AlgorithmNames.GEX_MODULUS_SIZES.length - 1;
		}
		
		// Initial variables
		dhPrime = new BigInteger(AlgorithmNames.GEX_MODULI[selectedGroupIndex], 16);
		dhGenerator = new BigInteger("2", 10);
		
		int bits = dhPrime.bitLength();
		initDhGroup(dhPrime.bitLength());
		
		log("Sending Diffie-Hellman group exchange init message. Server selected safe prime with order of " + bits + " bits.");
		
		// Send the msg groups
		SshPacket reply = createPacket ((byte) 31);
		reply.writeBlob(dhPrime.toByteArray());
		reply.writeBlob(dhGenerator.toByteArray());
		sendPacketWithMode(reply, true);
	}
	
	protected void initDhGroup(int bits)
	{
		try
		{
			if (kexName.equals(AlgorithmNames.KEX_DH_GEX_SHA256))
			{
				exchangeHashAlgorithm = CryptoUtil.createHash("SHA256");
			}
			else
			{
				// DH - Using SHA-1 hashing regardless of the size of the p value.
				exchangeHashAlgorithm = CryptoUtil.createHash("SHA1");
			}
			
			// Generate the private value
			setPrivateExponent(new BigInteger(1, CryptoUtil.randomBytes(bits/8)));
		}
		catch (CryptoException e)
		{
			String str = "Cannot set diffie-hellman group: " + ComponentException.describe(e);
			throw new ComponentException(1006, str);
		}
	}
	
	protected void handleDhKeyExchangeInit(SshPacket pkt)
	{
		byte[] serverKey = selectHostKey(hostKeyName);
		setServerHostKey (serverKey);
		if (AlgorithmNames.isCurveExchange(kexName))
		{
			setPeerEcdhKey(pkt.readBlob());
		}
		else
		{
			setDhPublicValue(new BigInteger(1, pkt.readBlob()));
		}
		// The exchange hash must be computed after the peer's value is stored, because the hash
		// and the signature below depend on it.
		computeExchangeHash();
		
		try
		{
			// Create the server reply.
			int opcode = 31;
			// Type 31 answers a plain exchange and type 33 answers a group exchange. The payload
			// layout after the type is the same for both.
			if (AlgorithmNames.isGroupExchange(kexName))
				opcode = 33;
			
			SshPacket reply = createPacket ((byte) opcode);
			reply.writeBlob (serverKey);
			if (AlgorithmNames.isCurveExchange(kexName))
				reply.writeBlob (kexPublicA);
			else
				reply.writeBlob (getRemotePublic().toByteArray());
			
			writeSignature (reply, getExchangeHash(), hostKeyName);
			
			// Send the msg reply
			log("Sending Diffie-Hellman key exchange reply.");
			sendPacketWithMode(reply, true);
			log("Diffie-Hellman key exchange complete.");
			
			// Keys are derived only after the reply is written. With sendLocalKeysAfterRemoteKeys set, the
			// new-keys packet is left for a later call.
			deriveKeys();
			
			if (!sendLocalKeysAfterRemoteKeys)
				applyOutboundKeys();
		}
		catch (Exception e)
		{
			String str = "Diffie-Hellman key exchange failed: " + ComponentException.describe(e);
			throw new ComponentException(1000, str);
		}
	}
	
	/**
	 * Sets the client keys after the client's new keys packet has been received.
	 */
	@Override
	protected void applyInboundKeys() throws ComponentException
	{
		log("Received new key packet from client. Setting client keys.");
		super.setupDecryption (clientCipher, clientIv, clientEncKey, clientMac, clientMacKey, clientCompression);
	}
	
	/**
	 * Configures key information used to talk with the client.
	 */
	@Override
	protected void applyOutboundKeys()
	{
		log("Sending new key packet to client. Setting server keys.");
		
		// Send new keys packet.
		sendPacketWithMode(createPacket((byte) 21), true);
		
		// Set server keys.
		setupEncryption(serverCipher, serverIv, serverEncKey, serverMac, serverMacKey, serverCompression);
		
		// The server-sig-algs extension is sent only when the client asked for it and it is
		// enabled. It goes out after the server keys are set, so it travels encrypted.
		if (remoteSupportsExtInfo && serverSigAlgsEnabled)
		{
			// Send the signature information.
			if (getLogLevel() >= 2)
				logAt(2, "Sending enabled public key signature algorithms.");
			
			SshPacket extInfo = createPacket((byte) 7);
			// There is one extension entry, so the count is 1.
			extInfo.writeInt(1);
			extInfo.writeString("server-sig-algs");
			extInfo.writeString(localPublicKeyAlgs);
			sendPacketWithMode(extInfo, true);
		}
	}

	/**
	 * Opens a channel of the given type on the connection.
	 * @param type String The name of the channel type.
	 * @return ChannelBase The new channel object.
	 */
	@Override
	public ChannelBase openChannel(String type)
	{
		// Get next available channel.
		int chanID = nextChannelId;
		// The search starts at nextChannelId and wraps modulo getMaxChannelCount(). For example, with
		// next 5, max 8 and 5 to 7 in use, it tries 0. Returning to the start means every id is
		// taken.
		while (ChannelRegistry.get(channels, "" + chanID) != null)
		{
			chanID++;
			chanID = chanID % getMaxChannelCount();
			if (chanID == nextChannelId)
				throw new ComponentException(1020, "No channels available.");
		}
		
		nextChannelId = chanID;
		String strID = "" + nextChannelId;
		String chanName = connectionName + "." + strID;
		
		log("Attempting to open \"" + type + "\" channel [" + chanName + "].");
		
		// Create the channel
		ChannelBase chan = createChannel (this, type, chanName);
		chan.setLocalParams(nextChannelId, getMaxWindowSize(), getMaxPacketSize());
		
		ChannelRegistry.put(channels, strID, chan);
		return chan;
	}
	
	/**
	 * Authorizes and opens a channel as requested by an SSH client.
	 * @param pkt The channel open packet.
	 */
	@Override
	protected void acceptChannelOpen(SshPacket pkt)
	{
		// Find the next channel ID to use.
		int chanID = nextChannelId;
		boolean chanNotFound = false;
		// Unlike openChannel, a full table does not throw here. The loop only marks chanNotFound,
		// so the client still gets a refusal packet.
		while (ChannelRegistry.get(channels, "" + chanID) != null)
		{
			chanID++;
			chanID = chanID % getMaxChannelCount();
			
			if (chanID == nextChannelId)
			{
				chanNotFound = true;
				break;
			}
		}
		
		nextChannelId = chanID;
		String strID = "" + nextChannelId;
		String chanName = connectionName + "." + strID;
		
		// Read the packet
		String type = pkt.readString();
		int clientChanID = pkt.readInt();
		// The window is read as an unsigned int into a long before it is handed to initRemote.
		long clientWindowSize = pkt.readInt() & 0xFFFFFFFFL;
		int clientPacketSize = pkt.readInt();
		// The rest of the packet, after the standard fields, goes to the authorizer untouched.
		byte[] buf = pkt.getBytes(pkt.getPosition(), pkt.getLength() - pkt.getPosition());
		
		SshPacket reply = null;
		// The handler answers through the one-element array. It starts false, so a handler that
		// sets nothing refuses the channel.
		boolean[] accept = new boolean[1];
		accept[0] = false;
		if (!chanNotFound)
		{
			// Ask the application whether to accept the channel.
			onChannelOpenRequest(chanName, type, buf, accept);
		}
		
		if (accept[0] == false)
		{
			// Send channel open confirmation failure.
			reply = createPacket((byte) 92);
			reply.writeInt(clientChanID);
			if (chanNotFound)
			{
				// Reason code 4 is sent when no id is free, and 2 when the handler refuses.
				reply.writeInt(4);
				reply.writeString("No channels available.");
			}
			else
			{
				reply.writeInt(2);
				reply.writeString("Connection denied by software.");
			}
			
			// This is an empty language tag.
			reply.writeString("");
		}
		else
		{
			// Create the new channel
			ChannelBase chan = createChannel (this, type, chanName);
			// The local window starts at 1048576 bytes (1 MiB), whatever getMaxWindowSize()
			// returns.
			chan.setLocalParams(nextChannelId, 1048576, getMaxPacketSize());
			chan.setRemoteParams(clientChanID, clientWindowSize, clientPacketSize);
			ChannelRegistry.put(channels, strID, chan);
			
			// Send packet indicating the channel is open
			reply = createPacket((byte) 91);
			reply.writeInt(chan.getRemoteId());
			reply.writeInt(chan.getLocalId());
			reply.writeInt(chan.getLocalWindow());
			reply.writeInt(chan.getLocalMaxPacket());
			// The confirmation packet is sent before the handler is told of the channel.
			sendPacket(reply);
			onChannelOpened(chan);
			return;
		}
		
		sendPacket(reply);
	}
	
	/**
	 * Processes a service request packet.
	 * @param pkt The service request packet.
	 */
	private void handleServiceRequest(SshPacket pkt)
	{
		SshPacket reply = null;
		String name = pkt.readString();
		boolean accepted[] = new boolean[1];
		accepted[0] = false;
		
		// Notify the SSH server handler so it can notify the owner.
		handler.onServiceRequest (connectionName, name, accepted);
		if (accepted[0])
		{
			reply = createPacket ((byte) 6);
			reply.writeString(name);
			sendPacket (reply);
		}
		else
		{
			// Service is not available.
			disconnectWith(7, "Service \"" + name + "\" is not available.");
		}
	}
	
	private void authenticate()
	{
		// count holds the failed attempts. It only grows when maxAuthAttempts is positive.
		int count = 0;
		String user, service, method;
		while (true)
		{
			SshPacket pkt = waitForMessage((byte) 50);
			SshPacket pkt2 = null;
			
			// Read the arguments
			user = (handler.isUtf8Auth() ? pkt.readEncodedString("UTF8") : pkt.readString());
			service = pkt.readString();
			// The method name is lowercased, so later comparisons do not depend on the client's
			// case.
			method = pkt.readString().toLowerCase();
			
			boolean[] partialSuccess = new boolean[1];
			boolean[] passed = new boolean[1];
			String[] methods = new String[1];
			// The handler may rewrite methods[0]. That updated list is what failure replies
			// advertise and what the method check uses.
			methods[0] = getAuthMethods();
			passed[0] = false;
			partialSuccess[0] = false;
			
			// Check "None" authentication method.
			if (method.equalsIgnoreCase("none"))
			{
				// For "none", the handler is asked with an empty response. If it refuses, a
				// failure is sent and the next request is read within the same attempt.
				sendAuthBanner(user, service, method, "", passed, partialSuccess, methods, "");
				if (passed[0] == false)
				{
					// Read the next packet.
					sendAuthFailure(methods, false);
					pkt = waitForMessage((byte) 50);
					user = (handler.isUtf8Auth() ? pkt.readEncodedString("UTF8") : pkt.readString());
					service = pkt.readString();
					method = pkt.readString();
				}
			}
			
			// Only perform password/publickey/keyboard-interactive authentication in case "none" failed.
			if (!method.equalsIgnoreCase("none"))
			{
				// A method missing from the current list is answered with one failure below, as a
				// failed attempt.
				String[] authMethods = StringUtil.split(methods[0], ",");
				
				// Check if the username can support authentication methods available.
				if (!StringUtil.contains(authMethods, method))
				{
					// The failure is sent below.
				}
				
				else if (method.equalsIgnoreCase("password"))
				{
					// This flag is read only to advance past it. Its value has no effect.
					pkt.readBoolean();
					String password = (handler.isUtf8Auth() ? pkt.readEncodedString("UTF8") : pkt.readString());
					sendAuthBanner(user, service, method, password, passed, partialSuccess, methods, "");
				}
				else if (method.equalsIgnoreCase("publickey"))
				{
					// Read the signature status flag.
					boolean usePublickey = true;
					boolean signed = pkt.readBoolean();
					String signatureAlgorithm = pkt.readString();
					
					// An empty localPublicKeyAlgs accepts any signature algorithm. Otherwise a
					// key whose algorithm is not listed is never offered to the handler, so it
					// fails.
					if (localPublicKeyAlgs.length() > 0)
					{
						String[] algorithms = StringUtil.split(localPublicKeyAlgs, ",", true, false);
						if (!StringUtil.contains(algorithms, signatureAlgorithm))
						{
							log("Cannot perform public key authentication: Client used a public key signature algorithm that is not enabled (client: " + signatureAlgorithm + " server: " + localPublicKeyAlgs + ")");
							usePublickey = false;
						}
					}
					
					byte[] publickeyData = pkt.readBlob();
					String keyID = null;
					
					// Read publickey information based on signature algorithm used.
					if (isX509Algorithm(signatureAlgorithm))
					{
						// Certificates and plain keys are both wrapped as text blocks, under
						// different headers, before being passed to the handler as keyID.
						keyID = StringUtil.utf8(StringUtil.encodeKeyBlock(publickeyData, "CERTIFICATE", 4));
					}
					else
					{
						keyID = StringUtil.utf8(StringUtil.encodeKeyBlock(publickeyData, "SSH2 PUBLIC KEY", 4));
					}
					
					// Validate the publickey.
					if (usePublickey)
					{
						sendAuthBanner(user, service, method, keyID, passed, partialSuccess, methods, signatureAlgorithm);
					}
					
					// Authenticate the session using the key.
					if (passed[0])
					{
						// This is an unsigned query. The server sends type 60 to accept the key,
						// then requires the signed request to repeat the same user, service,
						// method, algorithm and key, or treats it as unsigned.
						if (!signed)
						{
							pkt2 = createPacket((byte) 60);
							pkt2.writeString(signatureAlgorithm);
							pkt2.writeBlob(publickeyData);
							
							// Send the acceptance and read the signed request.
							// User, service, method and key of the signed request must match the query.
							pkt = requestResponse(pkt2, (byte) 50);
							String signedUser = (handler.isUtf8Auth() ? pkt.readEncodedString("UTF8") : pkt.readString());
							String signedService = pkt.readString();
							String signedMethod = pkt.readString();
							signed = pkt.readBoolean();
							String signedAlgorithm = pkt.readString();
							byte[] signedKeyData = pkt.readBlob();
							
							if (!user.equals(signedUser) || !service.equals(signedService)
								|| !method.equalsIgnoreCase(signedMethod)
								|| !signatureAlgorithm.equals(signedAlgorithm)
								|| !Arrays.equals(publickeyData, signedKeyData))
							{
								signed = false;
							}
						}
						
						if (signed)
						{
							// Check the signature.
							PublicKeyHolder key = null;
							if (isX509Algorithm(signatureAlgorithm))
							{
								// The key is a certificate.
								key = new PublicKeyHolder(publickeyData);
							}
							else
							{
								// The key is a plain public key.
								key = new PublicKeyHolder(10, publickeyData, "", "*");
							}
							
							// Get the payload used to create the signature.
							SshPacket signaturePkt = new SshPacket();
							// The signed data is the session id followed by the request bytes up
							// to the signature field. That field is read next.
							signaturePkt.writeBlob(getSessionId());
							
							signaturePkt.writeRaw(pkt.getBytes(0, pkt.getPosition()));
							byte[] payload = signaturePkt.toByteArray();
							// The handler's approval of the key alone is not enough. The outcome
							// is replaced by the signature check.
							passed[0] = verifySignature(key, signatureAlgorithm, pkt.readBlob(), payload);
						}
						else
						{
							// No signature was sent.
							passed[0] = false;
						}
					}
				}
				else if (method.equalsIgnoreCase("keyboard-interactive"))
				{
					int subMethodIndex = 0;
					int promptIndex = 0;
					
					while (true)
					{
						// Each round sends a type 60 info request for every prompt not yet sent.
						SshPacket keyboardPkt = createPacket((byte) 60);
						keyboardPkt.writeEncodedString("", "UTF8");		// Name
						keyboardPkt.writeEncodedString(getServerVersion(), "UTF8");		// Instruction
						keyboardPkt.writeString("");	// Language Tag
						
						// Get the prompt information
						Vector prompts = getKeyboardPrompts();
						// The count covers only the prompts from promptIndex on. The loop then
						// sends all of them, so promptIndex ends at the list size.
						keyboardPkt.writeInt(prompts.size() - promptIndex);	// Num Prompts
						while (promptIndex < prompts.size())
						{
							KeyboardPrompt prompt = (KeyboardPrompt) prompts.get(promptIndex);
							keyboardPkt.writeEncodedString(prompt.getPrompt(), "UTF8");	// Prompt
							keyboardPkt.writeBoolean(prompt.isEcho());	// Echo
							
							promptIndex++;
						}
						
						// Send the prompts and read the responses.
						pkt2 = requestResponse(keyboardPkt, (byte) 61);
						int NumResponses = pkt2.readInt();
						
						// Parse the responses.
						for (int i=0; i<NumResponses; i++)
						{
							String response = pkt2.readEncodedString("UTF8");
							
							// Authenticate the session using response data.
							sendAuthBanner(user, service, "keyboard-interactive-" + (subMethodIndex + 1), response, passed, partialSuccess, methods, "");
							if (!passed[0])
								break;
							
							subMethodIndex++;
						}
						
						if (!passed[0])
							break;
						
						// All prompts answered; run the final keyboard-interactive check.
						if (promptIndex >= getKeyboardPrompts().size())
							sendAuthBanner(user, service, "keyboard-interactive", "", passed, partialSuccess, methods, "");
						
						if (promptIndex >= getKeyboardPrompts().size())
							break;
					}
				}
			}
			
			if (passed[0])
			{
				// Send the authentication success message.
				pkt = createPacket((byte) 52);
				sendPacket(pkt);
				
				if (clientCompression.equals("zlib@openssh.com"))
				{
					enableDelayedCompression();
				}
				
				authenticated = true;
				break;
			}
			
			sendAuthFailure(methods, partialSuccess[0]);
			authenticated = false;
			// Zero or less means unlimited attempts. With 3, the third failure disconnects with
			// reason 11 and throws.
			if (maxAuthAttempts > 0)
			{
				count++;
				if (count >= maxAuthAttempts)
				{
					disconnectWith(11, "The maximum number of authentication attempts has been reached.");
					throw new ComponentException(1300, "Could not authenticate client.");
				}
			}
		}
	}
	
	@Override
	protected boolean canReadPacket()
	{
		// No packets are read once disconnecting is set, even if the base class would allow it.
		return super.canReadPacket() && !disconnecting;
	}
	
	private void sendAuthFailure(String[] methods, boolean partialSuccess)
	{
		// Send authentication error message
		SshPacket pkt = createPacket ((byte) 51);
		pkt.writeString(methods[0]);
		pkt.writeBoolean (partialSuccess);
		sendPacket (pkt);
	}
	
	private void sendAuthBanner(String user, String service, String method, String response, boolean[] result, boolean[] partialSuccess, String[] methods, String algorithm)
	{
		// The handler may fill messageBuffer during the call. Any text is sent as a type 53 banner
		// with a trailing newline, then cleared. The connection's banner starts the first one.
		messageBuffer = bannerSent ? "" : authBanner;
		bannerSent = true;
		forwardAuthentication(user, service, method, response, result, partialSuccess, methods, algorithm);
		
		// Send the message in the message buffer back to the client.
		if (messageBuffer.length() > 0)
		{
			if (!messageBuffer.endsWith("\n"))
				messageBuffer = messageBuffer + "\n";
			
			SshPacket pkt = createPacket ((byte) 53);
			// The text is written as UTF-8 bytes with a length prefix.
			pkt.writeBlob(StringUtil.toBytes(messageBuffer));
			pkt.writeString("us-en");
			
			messageBuffer = "";
			sendPacket (pkt);
		}
	}
	
	@Override
	protected void onWindowAdjust(ChannelBase channel, int bytes)
	{
		super.onWindowAdjust (channel, bytes);
		synchronized (channel)
		{
			// After the base class handles the event, any data queued by writeChannelData is
			// flushed while holding the channel's lock.
			flushPendingData (channel);
		}
	}
	
	@Override
	protected boolean handlePacket(SshPacket packet)
	{
		boolean b = false;
		// Until kexState reaches 4, every packet goes through the key exchange dispatcher. Service
		// and global requests are only handled after that.
		if (kexState != 4)
		{
			b = dispatchKexPacket(packet);
		}
		else
		{
			switch (getMessageType(packet))
			{
			case 5:
				handleServiceRequest (packet);
				b = true;
				break;
				
			case 80:
				handleGlobalRequest (packet);
				b = true;
				break;
				
			default:
				b = super.handlePacket(packet);
			}
		}
		
		return b;
	}
	
	/**
	 * Handles the key exchange packets received from the client.
	 * @param pkt SshPacket
	 * @return boolean true if the packet was handled.
	 */
	private boolean dispatchKexPacket(SshPacket pkt)
	{
		// Only while kexState is 1, at most one packet that is not type 2 is dropped, and the flag
		// is cleared so no later packet is dropped.
		if (kexState == 1 && kexGuessWrong && getMessageType(pkt) != 2)
		{
			kexGuessWrong = false;
			log("Drop the first key exchanging packet.");
			return true;
		}
		
		if (AlgorithmNames.isGroupExchange(kexName))
		{
			// Key exchange - group algorithm
			switch (getMessageType(pkt))
			{
			case 30:
				// Group exchange must go request (state 1, then 2), then init (state 2, then 3). A
				// message out of that order aborts with error 13003 instead of being handled.
				if (kexState != 1)
					throw new ComponentException(13003, "Received unexpected message SSH_MSG_KEX_DH_GEX_REQUEST_OLD from client.");
				handleDhGroupRequest (pkt, true);
				kexState = 2;
				break;
				
			case 34:
				if (kexState != 1)
					throw new ComponentException(13003, "Received unexpected message SSH_MSG_KEX_DH_GEX_REQUEST from client.");
				handleDhGroupRequest (pkt, false);
				kexState = 2;
				break;
				
			case 32:
				if (kexState != 2)
					throw new ComponentException(13003, "Received unexpected message SSH_MSG_KEX_DH_GEX_INIT from client.");
				handleDhKeyExchangeInit (pkt);
				kexState = 3;
				break;
				
			default:
				return super.handlePacket(pkt);
			}
		}
		else
		{
			// Key exchange - standard algorithm
			switch (getMessageType(pkt))
			{
			case 30:
				// A plain exchange skips the group request, going straight from state 1 to state 3
				// on type 30.
				if (kexState != 1)
					throw new ComponentException(13003, "Received unexpected message SSH_MSG_KEXDH_INIT from client.");
				log("Received Diffie-Hellman key exchange initialization request from client.");
				handleDhKeyExchangeInit (pkt);
				kexState = 3;
				break;
			
			default:
				return super.handlePacket(pkt);
			}
		}
		
		return true;
	}
	
	/**
	 * Handles global requests send by a client.
	 * @param pkt The global request packet.
	 */
	protected void handleGlobalRequest(SshPacket pkt)
	{
		boolean success = false;
		String name = pkt.readString();
		boolean reply = pkt.readBoolean();
		if (name.equals("tcpip-forward"))
		{
			String host = pkt.readString();
			// The port is passed in an array so the handler can change it. The changed value is
			// what the type 81 reply reports.
			int[] remotePort = new int[1];
			remotePort[0] = pkt.readInt();
			boolean[] allowPortForward = new boolean[1];
			allowPortForward[0] = false;
			handleTcpipForward(host, remotePort, allowPortForward);
			
			if (allowPortForward[0])
			{
				if (reply)
				{
					// Send the port, which the handler may have changed.
					pkt = createPacket ((byte) 81);
					pkt.writeInt(remotePort[0]);
					
					sendPacket (pkt);
				}
				
				success = true;
			}
		}
		else if (name.equals("cancel-tcpip-forward"))
		{
			String host = pkt.readString();
			int remotePort = pkt.readInt();
			// Cancellation always succeeds. A reply is sent whenever one was requested.
			cancelTcpipForward (host, remotePort);
			if (reply)
				sendPacket (createPacket ((byte) 81));
			
			success = true;
		}
		
		// Unknown request names, and forwards the handler refused, get type 82 only if the client
		// asked for a reply.
		if (!success)
		{
			if (reply)
				sendPacket (createPacket ((byte) 82));
		}
	}
	
	@Override
	protected void sendDataBlocking (ChannelBase chan, byte[] buffer, int offset, int bufSize)
	{
		int total = 0;
		 
		// Data goes out in chunks no larger than reserveWindow allows. When the remote window is
		// zero, or the channel is already buffering, the remainder is queued and the method
		// returns.
		while (total < bufSize)
		{
			if (chan.getRemoteWindow() == 0 || chan.isBuffering())
			{
				synchronized (chan)
				{
					// Buffer the remaining data.
					chan.addPendingData(buffer, offset + total, bufSize - total);
				}
				
				return;
			}
			
			synchronized (syncLock)
			{
				int maxSize = chan.getSendableLength(bufSize - total, getMaxPacketSize());
				sendDataPacket (chan, buffer, offset + total, maxSize);
				total += maxSize;
			}
		}
	}
	
	/**
	 * Reports an error of the session to the server as an error event.
	 * @param code int The error code.
	 * @param message String The message generated by the transport library.
	 */
	@Override
	public void reportError(int code, String message)
	{
		handler.onError(connectionName, code, message);
	}
	
	/**
	 * Reports a warning to the server.
	 * @param code int The type of warning.
	 * @param message String The warning message.
	 */
	@Override
	public void logWarning(int code, String message)
	{
		// Any warning clears the authenticated flag, even when no handler is set.
		authenticated = false;
		if (handler != null)
			handler.onError (connectionName, code, message);
	}
	
	/**
	 * Notifies the session owner that the library requires an authentication validation to continue.
	 * @param user String The client user name.
	 * @param service String The service the user requested.
	 * @param method String The authentication method the user chose.
	 * @param response String The 'guessed' response to the challenge.
	 * @param passed boolean[] A value indicating whether to grant access to the session.  Value is unused on entry, and set on exit.
	 * @param partialSuccess boolean[] A value indicating whether this request returns a partial success on exit.
	 * @param methods String[] The current list of methods supported for the user.  Can be modified by the delegate.
	 * @param algorithm String A client provided public key signature algorithm.
	 */
	protected void forwardAuthentication(String user, String service, String method, String response, boolean[] passed, boolean[] partialSuccess, String[] methods, String algorithm)
	{
	  handler.onUserAuthRequest(connectionName, user, service, method, response, passed, partialSuccess, methods, algorithm);
	}
	
	/**
	 * Called when a channel has been opened.
	 * @param channel The opened channel.
	 */
	@Override
	protected void onChannelOpened(ChannelBase channel)
	{
		handler.onChannelOpened (connectionName, channel);
	}
	
	/**
	 * Tells the handler that the channel may take data again.
	 * @param channel The channel.
	 */
	@Override
	protected void onChannelReady(ChannelBase channel)
	{
		handler.onChannelReadyToSend (connectionName, channel.getChannelId());
	}
	
	/**
	 * Passes the data of a channel data packet on to the handler.
	 * @param channel The channel that received the data.
	 * @param pkt SshPacket positioned at the data
	 */
	@Override
	protected void onChannelData(ChannelBase channel, SshPacket pkt)
	{
		handler.onChannelDataIn (connectionName, channel.getChannelId(), pkt.readBlob());
	}
	
	/**
	 * Handles a session or channel request that includes a reply to the request.
	 * @param channel ChannelBase
	 * @param request String
	 * @param buffer SshPacket
	 * @param accepted boolean[]
	 */
	@Override
	protected void onChannelRequest(ChannelBase channel, String request, SshPacket packet, boolean[] accepted)
	{
		handler.onChannelRequest (connectionName, channel.getChannelId(), request, packet.toByteArray(), accepted);
	}
	
	@Override
	protected void onChannelRequestAccepted(ChannelBase channel, String request, SshPacket packet)
	{
		handler.onChannelRequested (connectionName, channel.getChannelId(), request, packet.toByteArray());
	}
	
	/**
	 * Passes a status line of the session (the transport's trace) on to the handler.
	 * @param message String The status line.
	 */
	@Override
	protected void writeTrace(String message)
	{
		handler.onSshStatus (connectionName, message);
	}
	
	/**
	 * Logs a message generated by the SSH transport layer of a session.
	 * @param level int The log level.
	 * @param message String The message.
	 * @param type String The log type ("Info", ...).
	 */
	@Override
	public void fireLog(int level, String message, String type)
	{
		handler.onLog (connectionName, level, message, type);
	}
	
	/**
	 * This message is called when the channel is closed.
	 * @param chan The channel being closed.
	 */
	@Override
	protected void onChannelClosed(ChannelBase chan)
	{
		handler.onChannelClosed(connectionName, chan);
	}
	
	/**
	 * Called by the session to let the application handle the connection request.
	 * @param chan_name String The channel name.
	 * @param type String The channel type.
	 * @param pkt_buffer byte[] The packet's payload.
	 * @param accepted boolean[] A value indicating whether to accept the connection.
	 */
	@Override
	protected void onChannelOpenRequest(String chan_name, String type, byte[] pkt_buffer, boolean[] accepted)
	{
		handler.onChannelOpenRequest(connectionName, chan_name, type, pkt_buffer, accepted);
	}
	
	/**
	 * Called when the client sent EOF on a channel: it sends no more data.
	 * @param chan The channel.
	 */
	@Override
	protected void onChannelEof(ChannelBase chan)
	{
		// The name is rebuilt from the local id, in the same "connection.id" form used when the
		// channel was opened.
		handler.onChannelEof (connectionName, connectionName + "." + chan.getLocalId());
	}
	
	/**
	 * Called by the session when a handler is ready to handle the port forwarding request.
	 * @param host_name String The host name to forward traffic to.
	 * @param port_id int The port to forward traffic to.
	 * @param allowed boolean[] A value indicating whether the user has permission to forward to the host and port.
	 */
	public void handleTcpipForward(String host_name, int[] port_id, boolean[] allowed)
	{
		handler.onTcpipForward (connectionName, host_name, port_id, allowed);
	}
	
	/**
	 * Notifies the handler when a tcpip port forwarding request is canceled by the client.
	 * @param host_name String The host name.
	 * @param port_id int The port ID.
	 */
	public void cancelTcpipForward(String host_name, int port_id)
	{
		handler.onCancelTcpipForward (connectionName, host_name, port_id);
	}
	
	@Override
	public Object clone()
	{
		// Cloning always throws error 702.
		throw new ComponentException(702, "Clone is not supported by SSHConnection.");
	}

	// ---- members the server calls ----

	private int gssapiMechanisms = 0;

	/** The GSSAPI mechanisms the server allows; this connection offers no gssapi-with-mic method that would use them. */
	void setGssapiMechanisms(int mechanisms)
	{
		gssapiMechanisms = mechanisms;
	}
}
