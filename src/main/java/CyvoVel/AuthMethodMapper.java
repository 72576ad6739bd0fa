/*
 * Translates an authentication-method URI into the matching SAML URN for the requested SAML
 * version, using two fixed tables of URI/URN pairs. The lookup is a linear scan with exact,
 * case-sensitive comparison, and an input with no entry is returned unchanged rather than
 * rejected.
 */
package CyvoVel;

class AuthMethodMapper
{
  static public String toSamlUrn(String msAuthMethod, int samlVersion)
  {
    // Version 2 selects the authentication-context class table; every other version number,
    // including 1 and 0, falls back to the version 1 table.
    AuthMethodPair[] methods = samlV1Methods;
    if(samlVersion == 2)
    {
      methods = samlV2Classes;
    }
    for(int i=0; i < methods.length; i++)
    {
      AuthMethodPair pair = methods[i];
      // The first pair whose URI equals the input wins; with version 2, the password URI gives the
      // SAML 2.0 Password class URN.
      if(msAuthMethod.equals(pair.msUri))
        return pair.samlUrn;
    }
    // Unknown methods pass through: the smartcard URI asked for with version 1 comes back
    // unchanged, because only the version 2 table lists it.
    return msAuthMethod;
  }

  
  /**
   * Twelve version 1 pairs whose targets mix SAML 1.0 method URNs with other URN forms;
   * hardwaretoken and xkms appear only in this table.
   */
  private static AuthMethodPair[] samlV1Methods = {
    new AuthMethodPair("http://schemas.microsoft.com/ws/2008/06/identity/authenticationmethod/hardwaretoken", "urn:oasis:names:tc:SAML:1.0:am:HardwareToken"),
    new AuthMethodPair("http://schemas.microsoft.com/ws/2008/06/identity/authenticationmethod/kerberos", "urn:ietf:rfc:1510"),
    new AuthMethodPair("http://schemas.microsoft.com/ws/2008/06/identity/authenticationmethod/password", "urn:oasis:names:tc:SAML:1.0:am:password"),
    new AuthMethodPair("http://schemas.microsoft.com/ws/2008/06/identity/authenticationmethod/pgp", "urn:oasis:names:tc:SAML:1.0:am:PGP"),
    new AuthMethodPair("http://schemas.microsoft.com/ws/2008/06/identity/authenticationmethod/secureremotepassword", "urn:ietf:rfc:2945"),
    new AuthMethodPair("http://schemas.microsoft.com/ws/2008/06/identity/authenticationmethod/signature", "urn:ietf:rfc:3075"),
    new AuthMethodPair("http://schemas.microsoft.com/ws/2008/06/identity/authenticationmethod/spki", "urn:oasis:names:tc:SAML:1.0:am:SPKI"),
    new AuthMethodPair("http://schemas.microsoft.com/ws/2008/06/identity/authenticationmethod/tlsclient", "urn:ietf:rfc:2246"),
    new AuthMethodPair("http://schemas.microsoft.com/ws/2008/06/identity/authenticationmethod/unspecified", "urn:oasis:names:tc:SAML:1.0:am:unspecified"),
    new AuthMethodPair("http://schemas.microsoft.com/ws/2008/06/identity/authenticationmethod/windows", "urn:federation:authentication:windows"),
    new AuthMethodPair("http://schemas.microsoft.com/ws/2008/06/identity/authenticationmethod/x509", "urn:oasis:names:tc:SAML:1.0:am:X509-PKI"),
    new AuthMethodPair("http://schemas.microsoft.com/ws/2008/06/identity/authenticationmethod/xkms", "urn:oasis:names:tc:SAML:1.0:am:XKMS")
  };
  
  
  /**
   * Twelve version 2 pairs mapping to SAML 2.0 authentication context class URNs, except windows,
   * which keeps the same URN as in version 1; smartcard and smartcardpki appear only in this
   * table.
   */
  private static AuthMethodPair[] samlV2Classes = {
    new AuthMethodPair("http://schemas.microsoft.com/ws/2008/06/identity/authenticationmethod/kerberos", "urn:oasis:names:tc:SAML:2.0:ac:classes:Kerberos"),
    new AuthMethodPair("http://schemas.microsoft.com/ws/2008/06/identity/authenticationmethod/password", "urn:oasis:names:tc:SAML:2.0:ac:classes:Password"),
    new AuthMethodPair("http://schemas.microsoft.com/ws/2008/06/identity/authenticationmethod/pgp", "urn:oasis:names:tc:SAML:2.0:ac:classes:PGP"),
    new AuthMethodPair("http://schemas.microsoft.com/ws/2008/06/identity/authenticationmethod/secureremotepassword", "urn:oasis:names:tc:SAML:2.0:ac:classes:SecureRemotePassword"),
    new AuthMethodPair("http://schemas.microsoft.com/ws/2008/06/identity/authenticationmethod/signature", "urn:oasis:names:tc:SAML:2.0:ac:classes:XMLDSig"),
    new AuthMethodPair("http://schemas.microsoft.com/ws/2008/06/identity/authenticationmethod/spki", "urn:oasis:names:tc:SAML:2.0:ac:classes:SPKI"),
    new AuthMethodPair("http://schemas.microsoft.com/ws/2008/06/identity/authenticationmethod/smartcard", "urn:oasis:names:tc:SAML:2.0:ac:classes:Smartcard"),
    new AuthMethodPair("http://schemas.microsoft.com/ws/2008/06/identity/authenticationmethod/smartcardpki", "urn:oasis:names:tc:SAML:2.0:ac:classes:SmartcardPKI"),
    new AuthMethodPair("http://schemas.microsoft.com/ws/2008/06/identity/authenticationmethod/tlsclient", "urn:oasis:names:tc:SAML:2.0:ac:classes:TLSClient"),
    new AuthMethodPair("http://schemas.microsoft.com/ws/2008/06/identity/authenticationmethod/unspecified", "urn:oasis:names:tc:SAML:2.0:ac:classes:Unspecified"),
    new AuthMethodPair("http://schemas.microsoft.com/ws/2008/06/identity/authenticationmethod/x509", "urn:oasis:names:tc:SAML:2.0:ac:classes:X509"),
    new AuthMethodPair("http://schemas.microsoft.com/ws/2008/06/identity/authenticationmethod/windows", "urn:federation:authentication:windows")
  };
  
}
