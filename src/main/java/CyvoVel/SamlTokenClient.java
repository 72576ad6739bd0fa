package CyvoVel;

import java.util.Vector;

public class SamlTokenClient extends HttpClientBase implements XmlEventListener
{
	public SamlTokenClient(Object context, Object config)
	{
		super(context, config);
		
		document = new XmlDocument(this, config);
		document.setBuildDom(true);
		this.context = (ComponentContext)context; 
		claims = new Vector();
		samlVersion = 0;
		this.setInternal(true);
	}
	
	public String getAppUrn()
	{
		return appUrn;
	}

	public void setAppUrn(String appUrn)
	{
		this.appUrn = appUrn;
	}

	public String getAssertion()
	{
		if(decryptAssertion)
		{
			return decryptedAssertion;
		}
		
		return rawAssertion;
	}

	public void setRawAssertion(String assertion)
	{
		this.rawAssertion = assertion;
		
		decryptAssertion();
		
		// Parse assertion header
		this.parseAssertionHeader();
		
		// Create new SecurityToken
		createSecurityToken();
	}

	public String getUserName()
	{
		return userName;
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}
	
	public String getRealmUrl()
	{
		return realmUrl;
	}

	public void setRealmUrl(String realmUrl)
	{
		this.realmUrl = realmUrl;
	}

	public String getStsEndpoint()
	{
		return stsEndpoint;
	}

	public void setStsEndpoint(String stsAddress)
	{
		this.stsEndpoint = stsAddress;
	}

	public String getTokenAudience()
	{
		return tokenAudience;
	}

	public void setTokenAudience(String tokenAudience)
	{
		this.tokenAudience = tokenAudience;
	}

	public String getNameId()
	{
		return nameId;
	}

	public String getAssertionId()
	{
		return assertionId;
	}

	public String getIssueInstant()
	{
		return issueInstant;
	}

	public String getNotBefore()
	{
		return notBefore;
	}

	public String getNotOnOrAfter()
	{
		return notOnOrAfter;
	}
	
	public int getSamlVersion()
	{
		return samlVersion;
	}
	
	public void setSamlVersion(int version)
	{
		this.samlVersion = version;
	}
	
	public int getFederationType()
	{
		return federationType;
	}

	public void setFederationType(int value)
	{
		this.federationType = value;
	
		switch(federationType)
		{
		case 0:
			setRealmDiscoveryUrl("https://login.microsoftonline.com/GetUserRealm.srf");
			setRstEndpoint("https://login.microsoftonline.com/RST2.srf");
			setAppliesTo("urn:federation:MicrosoftOnline");
			break;
		case 1:
			setRealmDiscoveryUrl("https://login.microsoftonline.com/GetUserRealm.srf");
			setRstEndpoint("https://login.microsoftonline.com/RST2.srf");
			setAppliesTo("urn:federation:MicrosoftOnline");
			break;
		
		default:
			setRealmDiscoveryUrl("");
			setRstEndpoint("");
			setAppliesTo("");
			break;
		}
	}

	public Vector getClaims()
	{
		return claims;
	}
	
	public PublicKeyHolder getDecryptionKey()
	{
		return decryptionKey;
	}

	public void setDecryptionKey(PublicKeyHolder decryptionKey)
	{
		this.decryptionKey = decryptionKey;
	}
	
	public String getRstEndpoint()
	{
		return rstEndpoint;
	}

	public void setRstEndpoint(String rstUrl)
	{
		this.rstEndpoint = rstUrl;
	}

	public String getAppliesTo()
	{
		return appliesTo;
	}

	public void setAppliesTo(String appliesTo)
	{
		this.appliesTo = appliesTo;
	}
	
	public String getStsAuthUrl()
	{
		return this.stsAuthUrl;
	}

	public void setStsAuthUrl(String stsAuthUrl)
	{
		this.stsAuthUrl = stsAuthUrl;
	}

	public PublicKeyHolder getSecurityToken()
	{
		return securityToken;
	}

	public void setSecurityToken(PublicKeyHolder securityToken)
	{
		this.securityToken = securityToken;
	}

	public String getRealmDiscoveryUrl()
	{
		return realmDiscoveryUrl;
	}

	public void setRealmDiscoveryUrl(String realmDiscoveryUrl)
	{
		this.realmDiscoveryUrl = realmDiscoveryUrl;
	}

	public void acquireAssertion()
	{
		resetRawRequest();
		String stsAuthUrl = resolveStsAuthUrl();
		if(StringUtil.isNullOrEmpty(stsAuthUrl))
		{
			throw new ComponentException(errorCode, "Cannot obtain assertion: LocalSTS must be specified.");
		}

		String appliesTo = this.getAppliesTo();
		if(StringUtil.isNullOrEmpty(appliesTo))
		{
			appliesTo = this.getAppUrn();				
		}

		String xml = WsTrustRequestBuilder.buildIssueRequest(
			buildTimestamps(),
			this.getUserName(),
			this.getPassword(),
			appliesTo,
			stsAuthUrl,
			this.getSamlVersion());
		
		String response = postSoapRequest(stsAuthUrl, xml, "");
		String assertion = parseSecurityToken(response);
		this.setRawAssertion(assertion);
	}

	public void requestBinaryToken()
	{
		resetRawRequest();
		String stsAuthUrl = resolveStsAuthUrl();
		
		String appliesTo = this.getAppliesTo();
		if(StringUtil.isNullOrEmpty(appliesTo))
		{
			appliesTo = this.getAppUrn();				
		}
		
		String rstUrl = this.getRstEndpoint();
		String appUrn = this.resolveAppUrn();
		String tokenXml = 
			exchangeToken(this.getUserName(), this.getPassword(), rstUrl, stsAuthUrl, appUrn, appliesTo);
			
		this.setBinarySecurityToken(tokenXml);
	}
	
	public void loadAssertion(String text)
	{
		setRawAssertion(text);
	}
	
	public String getDecryptedAssertion()
	{
		return this.decryptedAssertion;
	}
	
	@Override
	protected String handleConfig(ConfigProperty cp) throws ComponentException
	{
		if(cp.hasName("DecryptAssertion"))
		{
			if(cp.isGet())
			{
				return "" + decryptAssertion;
			}
			else
			{
				decryptAssertion = cp.getBoolean();
			}
		}
		else if(cp.hasName("RawRequest"))
		{
			if(cp.isGet())
			{
				return "" + rawRequest.toString();
			}
		}
		else if(cp.hasName("RawResponse"))
		{
			if(cp.isGet())
			{
				return "" + rawResponse.toString();
			}
		}
		else if(cp.hasName("UserRealm"))
		{
			if(cp.isGet())
			{
				return "" + this.getRealmDiscoveryUrl();
			}
			else
			{
				this.setRealmDiscoveryUrl(cp.getValue());
			}
		}
		else if(cp.hasName("SSODomain"))
		{
			if(cp.isGet())
			{
				return this.ssoDomain;
			}
			else
			{
				this.ssoDomain = cp.getValue();
			}
		}
		else if(cp.hasName("IDCRL_Type"))
		{
			if(cp.isGet())
			{
				return "" + this.idcrlType;
			}
		}
		else if(cp.hasName("IDCRL_EndPoint"))
		{
			if(cp.isGet())
			{
				return "" + this.idcrlEndpoint;
			}
		}
		else if(cp.hasName("IDCRL_RootDomain"))
		{
			if(cp.isGet())
			{
				return "" + this.idcrlRootDomain;
			}
		}
		else if(cp.hasName("IDCRL_Policy"))
		{
			if(cp.isGet())
			{
				return "" + this.idcrlPolicy;
			}
		}
		else if(cp.hasName("SPOnlineCookie"))
		{
			return this.fetchSpOnlineCookie();
		}
		else if(cp.hasName("AssertionXPath"))
		{
			if(cp.isGet())
			{
				return assertionXPath;
			}
			else
			{
				this.assertionXPath = cp.getValue();
			}
		}
		else if(cp.hasName("EncryptedAssertionXPath"))
		{
			if(cp.isGet())
			{
				return encryptedAssertionXPath;
			}
			else
			{
				this.encryptedAssertionXPath = cp.getValue();
			}
		}
		else
		{
			return super.handleConfig(cp);
		}
		
		return "";
	}
	
	public String getBinarySecurityToken()
	{
		return this.binarySecurityToken;
	}

	public void setBinarySecurityToken(String token)
	{
		this.binarySecurityToken = token;
	}

	private String[] buildTimestamps()
	{
		String timeFormat = "yyyy-MM-dd'T'HH:mm:ss'Z'";
		String[] dates = new String[2];

		DateTime now = new DateTime();
		DateTime end = new DateTime().addMinutes(timeOffset);

		dates[0] = now.format(timeFormat);
		dates[1] = end.format(timeFormat);

		return dates;
	}

	private String exchangeToken(String userName, String passwd, String rstUrl, String endpoint, String serviceUrn, String applies)
	{
		String[] dates = this.buildTimestamps();

		String tokenXml = "";
		String requestXml = "";

		if (StringUtil.isNullOrEmpty(endpoint))
		{
			tokenXml = WsTrustRequestBuilder.buildUsernameToken(userName, passwd, newMessageId());
		}
		else
		{
			requestXml = postSoapRequest(endpoint,
				WsTrustRequestBuilder.buildIssueRequest(dates, userName, passwd, applies, endpoint, this.getSamlVersion()), "");
			tokenXml = parseSecurityToken(requestXml);
		}

		//accesses the provided WS-Trust endpoint with the provided token
		if (!StringUtil.isNullOrEmpty(rstUrl) && !StringUtil.isNullOrEmpty(tokenXml))
		{
			loadIdcrlParams(serviceUrn);
			requestXml = postSoapRequest(rstUrl,
				WsTrustRequestBuilder.buildExchangeRequest(dates, tokenXml, newMessageId(), StringUtil.isNullOrEmpty(idcrlRootDomain) ? serviceUrn : idcrlRootDomain, rstUrl,
				StringUtil.isNullOrEmpty(idcrlPolicy) ? "MBI" : idcrlPolicy), "");
		}

		return parseSecurityToken(requestXml);
	}

	private void loadIdcrlParams(String appUrn)
	{
		try 
		{
			this.setPostData(emptyData);
			this.setTransferMode(1);
			this.setCharset("utf-8");
			// Announce IDCRL support so the server returns its IDCRL auth parameters
			this.setOtherHeaders("X-FORMS_BASED_AUTH_ACCEPTED:f\r\nX-IDCRL_ACCEPTED:t");
			try
			{
				this.doGet(appUrn);
			}
			catch(Exception e)
			{
				
			}
			finally
			{
				this.logRequest();
				this.logResponse();
			}
			
			String headerText = this.getResponseHeaders();
			String[] keys = new String[]{ "X-IDCRL_AUTH_PARAMS_V1", "WWW-Authenticate" };
			String authParams = "";
			for (int i = 0; i < keys.length; i++)
			{
				String key = keys[i];
				int start  = headerText.indexOf(key);
				if (start >= 0)
				{
					start += key.length() + 1;
					int eol = headerText.indexOf("\r", start);
					if (eol < 0)
					{
						eol = headerText.indexOf("\n", start);
					}
					if (eol > start)
					{
						authParams = headerText.substring(start, eol).trim();
						break;
					}
				}
			}

			// Initialize
			idcrlType = "";
			idcrlEndpoint = "";
			idcrlRootDomain = "";
			idcrlPolicy = "";

			if (!StringUtil.isNullOrEmpty(authParams))
			{
				String[] values = StringUtil.split(authParams, ",", true, false);
				for (int i = 0; i < values.length; i++)
				{
					String[] pairs = StringUtil.split(values[i], "=", true, false);
					if (pairs.length == 2)
					{
						String key = pairs[0].toUpperCase();
						String value = StringUtil.trimChars(pairs[1], new char[]{' ', '"'});
						if (key.equals("IDCRL TYPE"))
						{
							idcrlType = value;
						}
						else if (key.equals("ENDPOINT"))
						{
							idcrlEndpoint = value;
						}
						else if (key.equals("ROOTDOMAIN"))
						{
							idcrlRootDomain = value;
						}
						else if (key.equals("POLICY"))
						{
							idcrlPolicy = value;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			throw new ComponentException(e.getMessage());
		}
	}

	private String fetchSpOnlineCookie()
	{
		String rs = "";

		String serviceUrn = getAppUrn();
		if(StringUtil.isNullOrEmpty(serviceUrn))
		{
			throw new ComponentException("Application URN must be set.");
		}

		String policy = idcrlEndpoint;
		if(StringUtil.isNullOrEmpty(policy))
		{
			policy = "/_vti_bin/idcrl.svc/";
		}

		String token = getBinarySecurityToken();
		if(token.startsWith("<wsse:BinarySecurityToken"))
		{
			token = token.substring(token.indexOf('>') + 1, token.lastIndexOf("</"));
		}

		this.setPostData(emptyData);
		this.setTransferMode(1);
		this.setCharset("utf-8");

		String idcrlType = this.idcrlType;
		if(StringUtil.isNullOrEmpty(idcrlType))
		{
			idcrlType = "BPOSIDCRL";
		}
		this.setAuthorization(idcrlType + " " + token);

		// Clear the extra request headers
		this.setOtherHeaders("");

		try
		{
			this.doGet(serviceUrn + policy);

			if(getCookieCount() > 0)
			{
				rs = this.getCookie(0).toString();
			}
		}
		finally
		{
			this.logRequest();
			this.logResponse();
		}

		return rs;
	}

	private String resolveAppUrn() throws ComponentException
	{
		switch(getFederationType())
		{
		case 0:
			return getAppUrn();
		case 1:
			String appurn = this.getAppUrn().toLowerCase().trim();
			
			if(appurn.startsWith("urn:"))
			{
				return getAppUrn();
			}
			else if(appurn.indexOf("crm.dynamics.com") >= 0)
			{
				return "urn:crmna:dynamics.com";
			}
			else if(appurn.indexOf("crm4.dynamics.com") >= 0)
			{
				return "urn:crmemea:dynamics.com";
			}
			else if(appurn.indexOf("crm5.dynamics.com") >= 0)
			{
				return "urn:crmapac:dynamics.com";
			}
			else
			{
				throw new ComponentException("Could not get urn address by Dynamics CRM url.");
			}
		default:
			return getAppUrn();
		}
	}
	
	private String resolveStsAuthUrl()
	{
		// Discover the STS URL only when none is set and the federation type is neither 2 nor 3
		if(
			!StringUtil.isNullOrEmpty(getStsAuthUrl()) ||
			getFederationType() == 3 || getFederationType() == 2)
		{
			return this.getStsAuthUrl();
		}

		String discoveryUrl = getRealmDiscoveryUrl();
		String samaccountName = this.ssoDomain;
		if(StringUtil.isNullOrEmpty(samaccountName))
		{
			samaccountName = this.getUserName();
		}
		else
		{
			samaccountName = "dummy@" + samaccountName;
		}
		
		// check stsauthurl
		String requestXml = postSoapRequest(discoveryUrl, "login=" + samaccountName + "&xml=1", "application/x-www-form-urlencoded");
		try 
		{
			XmlDocument xml = new XmlDocument(null, this.getConfig());
			xml.setBuildDom(true);
			xml.parse(requestXml);
			xml.select("/RealmInfo/STSAuthURL");
			return xml.getInnerText();
		}
		catch (Exception e)
		{

		}

		return "";
	}

	private String postSoapRequest(String url,
			String request, String contentType) throws ComponentException
	{
		String response = "";
		try 
		{
			this.setTransferMode(1);
			this.setPostData(StringUtil.toBytes(request));
			this.setCharset("utf-8");
			if (StringUtil.isNullOrEmpty(contentType))
			{
				this.setContentType("application/soap+xml");
			}
			else
			{
				this.setContentType(contentType);
			}

			try
			{
				this.doPost(url);
				response = StringUtil.utf8(this.getResponseBody());
			}
			finally
			{
				this.logRequest();
				this.logResponse();
			}
		}
		catch (Exception e)
		{
			throw new ComponentException(e.getMessage());
		}

		return response;
	}

	private String parseSecurityToken(String response) throws ComponentException
	{
		XmlDocument document = new XmlDocument(null, this.getConfig());
		try 
		{
			String xpath = "/Envelope/Body/RequestSecurityTokenResponse/RequestedSecurityToken";

			document.setBuildDom(true);
			document.parse(response);
			document.select(xpath);
			return document.getInnerXml();
		}
		catch (Exception e)
		{
			String errmsg = e.getMessage();
			try
			{
				if(document.exists("/Envelope/Body/Fault"))
				{
					document.select("/Envelope/Body/Fault");
					errmsg = document.getXml();

					if(document.exists("/Envelope/Body/Fault/Reason/Text"))
					{
						document.select("/Envelope/Body/Fault/Reason/Text");
						errmsg = document.getInnerText();
					}

					if(document.exists("/Envelope/Body/Fault/Detail/error/internalerror/Text"))
					{
						document.select("/Envelope/Body/Fault/Detail/error/internalerror/Text");
						errmsg = errmsg + ":" + document.getInnerText();
					}
				}
				else if(document.exists("/Envelope/Body"))
				{
					document.select("/Envelope/Body");
					errmsg = document.getXml();
				}

			}
			catch(Exception ex)
			{
			}

			throw new ComponentException(errmsg);
		}
	}

	private static String newMessageId()
	{
		return StringUtil.newId();
	}

	private void decryptAssertion()
	{
		document.reset();
		document.setBuildDom(true);
		document.parse(rawAssertion);

		//is encrypted ?
		String xpath = encryptedAssertionXPath + "/EncryptedData";
		if(document.exists(xpath))
		{
			document.select(xpath);

			XmlDecryptor decryptor = new XmlDecryptor(null, this.getConfig());

			decryptor.setDecryptionKey(this.getDecryptionKey());

			decryptor.setInputXml(document.getXml());
			decryptor.decrypt();
			decryptedAssertion = decryptor.getOutput();
		}
		else
		{
			decryptedAssertion = this.rawAssertion;
		}
	}

	private void createSecurityToken()
	{
		SecurityTokenReader gen = new SecurityTokenReader(null, this.getConfig(), samlVersion);

		gen.setClient(this);
		
		String xml = this.getDecryptedAssertion();
		if(!this.assertionXPath.equals("/Assertion"))
		{
			xml = SamlTokenClient.canonicalize(xml,
				this.assertionXPath,
				"http://www.w3.org/2001/10/xml-exc-c14n#WithComments",
				"",
				true,
				false,
				true);
		}

		gen.setInput(xml);

		try
		{
			gen.read();
			if (this.securityToken == null)
			{
				this.securityToken = assertionToken = gen.getSecurityToken();
			}
		}
		catch (ComponentException ex)
		{
			if (ex.getCode() != 606)
			{
				throw ex;
			}
		}
	}
	
	public static String canonicalize( 
		String xml, 
		String xpath, 
		String algorithm, 
		String prefixList, 
		boolean c14NetExc, 
		boolean enumAttrPrefix, 
		boolean withVisibility)
	{
		XmlCanonicalizer c14n = new XmlCanonicalizer();
		
		TextBuffer text = new TextBuffer();
		c14n.resolveAlgorithm(algorithm, text);
		c14n.configure(text.getText(), xpath, c14NetExc, enumAttrPrefix, prefixList, withVisibility);
		c14n.canonicalize(xml, true);
		return c14n.getOutput();
	}

	private void parseAssertionHeader() throws ComponentException
	{
		// The claims, subject, conditions and key are those of this assertion alone; a key the caller set stays.
		claims.clear();
		nameId = tokenAudience = notBefore = notOnOrAfter = "";
		if (securityToken == assertionToken)
		{
			securityToken = null;
		}
		document.reset();
		document.setBuildDom(true);
		document.parse(decryptedAssertion);

		if(!document.exists(this.assertionXPath))
		{
			throw new ComponentException("Cannot find xpath: " + this.assertionXPath);
		}

		document.select(assertionXPath);

		String nsUri = getNamespaceUri();
		if (nsUri.equals("urn:oasis:names:tc:SAML:1.0:assertion"))
		{
			samlVersion = 0;
		}
		else if (nsUri.equals("urn:oasis:names:tc:SAML:2.0:assertion"))
		{
			samlVersion = 1;
		}
		else
		{
			throw new ComponentException("Unsupported saml version:" + nsUri);
		}

		parseAssertionIdentity();

		if (samlVersion == 1)
		{
			addNameIdClaim();
		}

		parseConditions();

		parseAdvice();

		parseStatements();
	}

	private void addNameIdClaim()
	{
		try
		{
			document.select(assertionXPath + "/Subject/NameID");
			String nameId = document.getInnerText();
			this.nameId = nameId;

			if (!StringUtil.isNullOrEmpty(nameId))
			{
				Claim claim = new Claim(
					"http://schemas.xmlsoap.org/ws/2005/05/identity/claims/nameidentifier",
					nameId,
					"http://www.w3.org/2001/XMLSchema#string",
					getRealmUrl(),
					getRealmUrl());

				String format = getAssertionField("Format");
				if (!StringUtil.isNullOrEmpty(format))
				{
					claim.setProperty("http://schemas.xmlsoap.org/ws/2005/05/identity/claimproperties/format", format);
				}

				String namequ = getAssertionField("NameQualifier");
				if (!StringUtil.isNullOrEmpty(namequ)) 
				{
					claim.setProperty("http://schemas.xmlsoap.org/ws/2005/05/identity/claimproperties/namequalifier", namequ);
				}

				String spnamequ = getAssertionField("SPNameQualifier");
				if (!StringUtil.isNullOrEmpty(spnamequ))
				{
					claim.setProperty("http://schemas.xmlsoap.org/ws/2005/05/identity/claimproperties/spnamequalifier", spnamequ);
				}

				String spprovid = getAssertionField("SPProvidedId");
				if (!StringUtil.isNullOrEmpty(spprovid))
				{
					claim.setProperty("http://schemas.xmlsoap.org/ws/2005/05/identity/claimproperties/spprovidedid", spprovid);
				}

				claims.add(claim);
			}
		}
		catch(Exception e)
		{
			
		}
	}

	private Claim findClaim(String claimType) 
	{
		for(int i = 0; i < claims.size(); i++) 
		{
			Claim claim = (Claim)claims.elementAt(i);
			if (claim.getType().equals(claimType)) 
			{
				return claim;
			}
		}
		return null;
	}

	private void addSubjectClaim(XmlElement parent)
	{
		if (findClaim("http://schemas.xmlsoap.org/ws/2005/05/identity/claims/nameidentifier") != null)
		{
			return;
		}

		XmlElement subject = parent.findChild("Subject");
		if (subject != null) 
		{
			XmlElement nameIDNode = subject.findChild("NameIdentifier");

			String nameid = "";
			if(nameIDNode != null)
			{
				nameid = nameIDNode.getText();
			}

			if (StringUtil.isNullOrEmpty(nameid))
			{
				return;
			}

			Claim claim = new Claim(
				"http://schemas.xmlsoap.org/ws/2005/05/identity/claims/nameidentifier",
				nameid,
				"http://www.w3.org/2001/XMLSchema#string",
				getRealmUrl(),
				getRealmUrl());

			String format = getChildText(subject, "Format");
			if(!StringUtil.isNullOrEmpty(format))
			{
				claim.setProperty("http://schemas.xmlsoap.org/ws/2005/05/identity/claimproperties/format", format);
			}
			
			String namequ = getChildText(subject, "NameQualifier");
			if(!StringUtil.isNullOrEmpty(namequ))
			{
				claim.setProperty("http://schemas.xmlsoap.org/ws/2005/05/identity/claimproperties/namequalifier", namequ);
			}

			claims.add(claim);
		}
	}

	private String getAssertionField(String name) 
	{
		return getFieldValue((XmlElement)null, name, (String)null);
	}
	
	private String getChildText(XmlElement parent, String name) 
	{
		return getFieldValue(parent, name, null);
	}

	private String getFieldValue(XmlElement parent, String name, String ns)
	{
		Vector attrs = document.selected.attributes;
		if(parent != null)
		{
			attrs = parent.attributes;
		}

		for (int i = 0; i < attrs.size(); i++)
		{
			XmlAttribute attr = (XmlAttribute)attrs.elementAt(i);

			if (attr.getName().equals(name))
			{
				if(StringUtil.isNullOrEmpty(ns))
				{
					return attr.getValue();
				}
				else
				{
					String nsref = attr.getNamespace();
					if(StringUtil.isNullOrEmpty(nsref))
					{
						if(!StringUtil.isNullOrEmpty(attr.getPrefix()) && parent != null)
						{
							nsref = parent.lookupNamespace(attr.getPrefix());
						}
					}

					if(nsref.equals(ns))
					{
						return attr.getValue();
					}
				}
			}
		}
		return "";
	}

	private void parseConditions()
	{
		String xpath = this.assertionXPath + "/Conditions";
		if(document.exists(xpath))
		{
			document.select(xpath);
			notBefore = getAssertionField("NotBefore");
			notOnOrAfter = getAssertionField("NotOnOrAfter");
			if(document.exists(xpath + (samlVersion == 1 ? "/AudienceRestriction/Audience" : "/AudienceRestrictionCondition/Audience")))
			{
				this.setTokenAudience(document.getInnerText());
			}
		}
	}

	private void parseAdvice()
	{
		// advice nodes
		try 
		{
			document.select(assertionXPath + "/Advice");
		}
		catch (Exception ex)
		{

		}
	}

	private void parseStatements()
	{
		document.select(this.assertionXPath);

		//Attribute, Authentication, Authorization
		int statementCount = document.getChildCount();
		String authenticationStatements = "AuthenticationStatement";
		String authorizationStatement = "AuthorizationDecisionStatement";
		if(samlVersion == 1)
		{
			authenticationStatements = "AuthnStatement";
			authorizationStatement = "AuthzDecisionStatement";
		}
		for(int i = 0; i < statementCount; i++)
		{
			XmlElement node = document.getChild(i);
			String name = node.getTagName();

			// parse attr statements
			if(name.equals("AttributeStatement"))
			{
				addAttributeClaims(node);
			}
			// parse auth statements
			else if(name.equals(authenticationStatements))
			{
				addAuthenticationClaims(node);
			}
			// parse authz decision statements
			else if(name.equals(authorizationStatement))
			{
				parseAuthzDecision(document, node);
			}
		}
	}

	private void parseAuthzDecision(XmlDocument document, XmlElement parent) throws ComponentException
	{
		//
		//<saml:AuthorizationDecisionStatement 
		//	Resource="..." 
		//	Decision="Permit" 
		//	MajorVersion="1" MinorVersion="1">
		//   <saml:Action Namespace="...">Read</saml:Action>
		//   <saml:Evidence>
		//   </saml:Evidence>
		//</saml:AuthorizationDecisionStatement>
		if(this.samlVersion == 0)
		{
			addSubjectClaim(parent);
		}

		//attrs
		if(StringUtil.isNullOrEmpty(getChildText(parent, "Decision")))
		{
			throw new ComponentException("Decision node not find.");
		}

		//attrs
		if(StringUtil.isNullOrEmpty(getChildText(parent, "Resource")))
		{
			throw new ComponentException("Resource node not find.");
		}

		for(int i = 0; i < parent.getChildCount(); i++)
		{
			XmlElement e = parent.getChild(i);
			if(e.getTagName().equals("Action"))
			{
				e.getNamespace();
				e.getText();
			}
			else if(e.getTagName().equals("Evidence"))
			{
				for(int j = 0; j < e.getChildCount(); j++)
				{
					XmlElement ev = e.getChild(j);
					if(ev.getTagName().equals("AssertionIDRef"))
					{
						ev.getText();
					}
					else if(ev.getTagName().equals("AssertionURIRef"))
					{
						ev.getText();
					}
					else if(ev.getTagName().equals("Assertion"))
					{
						document.getSourceText(ev.startOffset, ev.endOffset);
					}
					else if(ev.getTagName().equals("EncryptedAssertion"))
					{
						document.getSourceText(ev.startOffset, ev.endOffset);
					}
				}
			}
		}
	}

	private void addAuthenticationClaims(XmlElement node) 
	{
		if (this.samlVersion == 1) 
		{
			addAuthnClaims(node);
		}
		else 
		{
			addLegacyAuthnClaims(node);
		}
	}

	private void addLegacyAuthnClaims(XmlElement node)
	{
		addSubjectClaim(node);
		claims.add(
			new Claim(
				"http://schemas.microsoft.com/ws/2008/06/identity/claims/authenticationmethod",
				AuthMethodMapper.toSamlUrn(getChildText(node, "AuthenticationMethod"), 1),
				"http://www.w3.org/2001/XMLSchema#string",
				getRealmUrl(), 
				getRealmUrl()));

		claims.add(
			new Claim(
				"http://schemas.microsoft.com/ws/2008/06/identity/claims/authenticationinstant", 
				getChildText(node, "AuthenticationInstant"),
				"http://www.w3.org/2001/XMLSchema#dateTime", 
				getRealmUrl(),
				getRealmUrl()));
	}

	private void addAuthnClaims(XmlElement node)
	{
		String authnInstant = getChildText(node, "AuthnInstant");
		Claim instantClaim = new Claim(
			"http://schemas.microsoft.com/ws/2008/06/identity/claims/authenticationinstant", authnInstant, 
			"http://www.w3.org/2001/XMLSchema#dateTime", getRealmUrl(), getRealmUrl());

		claims.add(instantClaim);

		//<AuthnContext>
		XmlElement authnContext = node.findChild("AuthnContext");
		if (authnContext != null) 
		{
			XmlElement authnContextClassRef = authnContext.findChild("AuthnContextClassRef");
			if (authnContextClassRef != null)
			{
				String nodeValue = authnContextClassRef.getText();
				if(!StringUtil.isNullOrEmpty(nodeValue))
				{
					Claim authnMethodClaim = new Claim(
						"http://schemas.microsoft.com/ws/2008/06/identity/claims/authenticationmethod",
						AuthMethodMapper.toSamlUrn(nodeValue, 2),
						"http://www.w3.org/2001/XMLSchema#string",
						getRealmUrl(), getRealmUrl());

					claims.add(authnMethodClaim);
				}
			}
		}
	}


	private void addAttributeClaims(XmlElement attributeStatement)
	{
		if(samlVersion == 0) 
		{
			addSubjectClaim(attributeStatement);
		}

		for(int i = 0; i < attributeStatement.getChildCount(); i++) 
		{
			XmlElement node = attributeStatement.getChild(i);
			if(!node.getTagName().equals("Attribute"))
			{
				continue;
			}

			String claimTypeUri = node.getTagName();
			String issuerName = getFieldValue(node, "OriginalIssuer", "http://schemas.xmlsoap.org/ws/2009/09/identity/claims");
			if(StringUtil.isNullOrEmpty(issuerName))
			{
				issuerName = getFieldValue(node, "OriginalIssuer", "http://schemas.microsoft.com/ws/2008/06/identity");
			}

			String nameFormat = "";
			String friendly = "";

			if(samlVersion == 1) 
			{
				String claimType = getChildText(node, "Name");
				nameFormat = getChildText(node, "NameFormat");
				friendly = getChildText(node, "FriendlyName");

				claimTypeUri = claimType;
			}
			else if (samlVersion == 0) 
			{
				String attrname = getChildText(node, "AttributeName");
				String attrns = getChildText(node, "AttributeNamespace");
				if(!StringUtil.isNullOrEmpty(attrns) && !attrns.endsWith("/"))
				{
					attrns += "/";
				}

				claimTypeUri = attrns + attrname;
			}

			if (claimTypeUri.equals("http://schemas.xmlsoap.org/ws/2009/09/identity/claims/actor")) 
			{
				// Actor claims get no special handling.
			}

			for (int j = 0; j < node.getChildCount(); j++) 
			{
				XmlElement valueElement = node.getChild(j);
				if (valueElement.getTagName().equals("AttributeValue"))
				{
					String xsiTypeAttr = getChildText(valueElement, "type");
					String valueNamespace = "";
					String claimValueType = "";

					if(!StringUtil.isNullOrEmpty(xsiTypeAttr))
					{
						int ocolPos = xsiTypeAttr.indexOf(":");
						if(ocolPos > 0 && ocolPos < xsiTypeAttr.length() - 1)
						{
							String actualValue = xsiTypeAttr.substring(ocolPos + 1);
							valueNamespace = valueElement.lookupNamespace(xsiTypeAttr.substring(0, ocolPos));
							xsiTypeAttr = actualValue;
						}

						claimValueType = valueNamespace + "#" + xsiTypeAttr;
					}

					if(StringUtil.isNullOrEmpty(issuerName))
					{
						issuerName = this.getRealmUrl();
					}

					String claimValue = valueElement.getText();

					Claim claim =
						new Claim(
							claimTypeUri,
							claimValue,
							claimValueType,
							getRealmUrl(),
							issuerName);

					if(samlVersion == 1)
					{
						if(!StringUtil.isNullOrEmpty(nameFormat))
						{
							claim.setProperty("http://schemas.xmlsoap.org/ws/2005/05/identity/claimproperties/attributename", nameFormat);
						}
						
						if(!StringUtil.isNullOrEmpty(friendly))
						{
							claim.setProperty("http://schemas.xmlsoap.org/ws/2005/05/identity/claimproperties/displayname", friendly);
						}
					}

					if(samlVersion == 0 && StringUtil.isNullOrEmpty(nameId))
					{
						if(claimTypeUri.equals(nameClaimUri))
						{
							nameId = claimValue;
						}
					}

					claims.add(claim);
				}
			}
		}
	}

	private void parseAssertionIdentity()
	{
		if (getSamlVersion() == 0)
		{
			assertionId = document.getMetaValue("AssertionID");
			setRealmUrl(document.getMetaValue("Issuer"));
			issueInstant = document.getMetaValue("IssueInstant");
			version = document.getMetaValue("MajorVersion") + "." + document.getMetaValue("MinorVersion");
		}
		else if(getSamlVersion() == 1)
		{
			assertionId = document.getMetaValue("ID");
			issueInstant = document.getMetaValue("IssueInstant");
			version = document.getMetaValue("Version");

			String xpath = assertionXPath + "/Issuer";
			if(document.exists(xpath))
			{
				document.select(xpath);
				setRealmUrl(document.getInnerXml());
			}
		}
	}
	
	private void resetRawRequest()
	{
		rawRequest = new StringBuffer();
		rawResponse = new StringBuffer();
	}
	
	private void logRequest()
	{
		if(rawRequest == null)
		{
			rawRequest = new StringBuffer();
		}

		byte[] postbuffer = postData;
		if(postbuffer == null)
		{
			postbuffer = emptyData;
		}

		rawRequest.append(StringUtil.utf8(postbuffer));
		rawRequest.append(StringUtil.utf8(requestHeaders.getBytes()));
		rawRequest.append("\r\n====================\r\n");
	}

	private void logResponse()
	{
		if(rawResponse == null)
		{
			rawResponse = new StringBuffer();
		}
		
		rawResponse.append(this.getStatusLine()).append("\r\n");
		rawResponse.append(this.getResponseHeaders()).append("\r\n");
		rawResponse.append(StringUtil.utf8(this.getResponseBody()));
		rawResponse.append("\r\n====================\r\n");
	}

	public void selectXPath(String xpath)
	{
		document.select(xpath);
	}

	public String getDocumentText()
	{
		return document.getDocumentText();
	}

	public Vector getSubNodes()
	{
		return document.selected.getChildren();
	}

	public Vector getSubNodeList() 
	{
		return document.selected.getChildren();
	}

	public String getErrorText() 
	{
		return document.getErrorText();
	}

	public String getNamespaceUri()
	{
		return document.selected.getNamespace();
	}

	public String getNodeName()
	{
		return document.selected.getName();
	}

	public String getRequestText()
	{
		return document.getRequestText();
	}

	public String getCurrentText()
	{
		return document.getXml();
	}
	
	public String getTextContent()
	{
		return document.getInnerText();
	}
	
	@Override
	public void processingInstruction(String text)
	{
	}

	@Override
	public void ignorableWhitespace(String text)
	{
		
	}

	@Override
	public void endElement(String namespace, String qName, String localName, boolean isEmpty)
	{
	}

	@Override
	public void cdata(String text)
	{

	}

	@Override
	public void doctype(String text)
	{

	}

	@Override
	public void startElement(String namespace, String qName, String localName, boolean isEmpty)
	{
	
	}

	@Override
	public void startPrefixMapping(String prefix, String uri)
	{

	}

	@Override
	public void characters(String text)
	{

	}

	@Override
	public void attributes(String qName, String[] attributeNames)
	{

	}

	@Override
	public void entityReference(String name, String text)
	{
	}

	@Override
	public void comment(String text)
	{

	}

	@Override
	public void warning(int code, String message)
	{
	}
	
	private String userName = "";
	private String password = "";
	private String realmUrl = "";
	private String realmDiscoveryUrl = "";
	private String stsEndpoint = "";
	private String tokenAudience = "";
	private String rstEndpoint = "";
	private String appliesTo = "";
	
	private String decryptedAssertion = "";
	private String binarySecurityToken = "";

	private PublicKeyHolder decryptionKey;
	private String rawAssertion = "";
	private Vector  claims;

	private String assertionXPath      = "/Assertion";
	private String encryptedAssertionXPath = "/EncryptedAssertion";
	
	private int timeOffset = 5;
	private String appUrn  = "";
	private String nameId  = "";
	private String assertionId = "";
	private String issueInstant = "";
	private String notBefore = "";
	private String notOnOrAfter = "";
	private String stsAuthUrl = "";
	private PublicKeyHolder securityToken;
	private PublicKeyHolder assertionToken;
	private String version;
	private String nameClaimUri = "http://schemas.xmlsoap.org/ws/2005/05/identity/claims/name";
	private String idcrlType   = "";
	private String idcrlEndpoint = "";
	private String idcrlRootDomain = "";
	private String idcrlPolicy = "";
	private int samlVersion;
	private int federationType;
	private boolean decryptAssertion;
	private String ssoDomain;

	private StringBuffer rawRequest;
	private StringBuffer rawResponse;

	private ComponentContext context;

	private static int errorCode = 603;

	private XmlDocument document;
}
