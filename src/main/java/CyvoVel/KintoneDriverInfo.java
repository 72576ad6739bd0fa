/*
 * Publishes fixed metadata for a JDBC driver: identity strings, a flat table of connection
 * properties, lists of secret property names, supported operations, SQL operators and keyed info
 * answers. Every member is static, so callers read the public fields or call the getters with no
 * setup step. The operator and operation values are built on their first request and reused after
 * that. connectionProperties packs 64 property records of 18 strings each into one 1152-element
 * array and hands it to a ConnectionPropertySet, which reads that layout. The secret-name arrays
 * are kept apart from the table's own marker column, and getDriverInfo answers by case-insensitive
 * key, falling back to null.
 */
package CyvoVel;

import java.util.ArrayList;
import java.util.List;

public class KintoneDriverInfo {
  /**
   * These identity fields are public and not final, so any class can reassign them at run time.
   * The digits in buildNumber also appear inside the Version answer of getDriverInfo, which is a
   * separate literal, so changing one does not change the other.
   */
  public static String buildNumber = "8397";
  public static String driverPackage = "cdata.jdbc.kintone";
  public static String productCode = "EKRHV";
  public static String datasourceName = "Kintone";
  public static String urlPrefix = "jdbc:kintone:";
  public static String vendorName = "Acme Corp.";
  public static String vendorWebsite = "www.acme.example";
  public static String rightsNotice = "All rights reserved.";
  /**
   * Boxed Boolean that starts as false; if reassigned it could hold null, which unboxing would
   * reject.
   */
  public static Boolean defaultFlag = false;
  public static String jarName = "cdata.jdbc.kintone.jar";

  /**
   * Names matched against property keys. The five table records whose offset-9 entry is PASSWORD
   * all appear here, next to two names with no record in this table. The list is separate from the
   * table, so marking a new record PASSWORD does not add its key here.
   */
  private static String[] passwordProperties = new String[]{ "BasicAuthPassword", "FirewallPassword", "OdaPassword", "Password", "ProxyPassword", "PWD", "SSLClientCertPassword" };
  /**
   * Same idea for the SENSITIVE marker: APIToken and SSLClientCert have records marked SENSITIVE,
   * while the other three names have no record in this table. getSecretProperties places these
   * names ahead of the password names.
   */
  private static String[] tokenProperties = new String[]{ "APIToken", "OAuthEncryptKey", "OEMKey", "PLI", "SSLClientCert" };
  /**
   * Empty arrays, so the two getters return length-zero results rather than null.
   */
  private static String[] ignoredProperties = new String[]{  };
  private static String[] hiddenProperties = new String[]{  };
  /**
   * Both stay null until their getter first runs; each getter fills its field once and then hands
   * back the same object.
   */
  private static String[] sqlOperators;
  private static String supportedOperations;

  // Each property is described by 18 consecutive entries.
  public static ConnectionPropertySet connectionProperties() {
    // Records are positional: entry 18k begins property k, so inserting or removing a single
    // string shifts every later record and the set would read the wrong fields. Within a record,
    // offset 0 is the display name, 1 a Japanese description, 2 the type, 3 a comma list of
    // allowed values, 4 the default, 5 the category, 10 and 14 the key, 13 a condition on another
    // property. Offset 12 repeats per category: 1 Authentication, 20 SSL, 25 Firewall, 26 Proxy,
    // 30 Logging, 35 Schema, 40 Caching, 99 Miscellaneous.
    List<String> lst = new ArrayList<String>();
    // First record. Its allowed values, Password and APIToken, are the values later records test
    // at offset 13, such as AuthScheme=APIToken on AppId and APIToken. Offset 15 holds
    // RequiredBasic here and on five other authentication records.
    lst.add("Auth Scheme");
    lst.add("Kintone にUser / Password で接続するかAPIToken で接続するか。");
    lst.add("String");
    lst.add("Password,APIToken");
    lst.add("Password");
    lst.add("Authentication");
    lst.add("false");
    lst.add("");
    lst.add("false");
    lst.add("");
    lst.add("AuthScheme");
    lst.add("1");
    lst.add("1");
    lst.add("");
    lst.add("AuthScheme");
    lst.add("RequiredBasic");
    lst.add("");
    lst.add("");
    // Only this record fills offset 16 with an example value; every other record leaves it empty.
    // Worked index: this is record 1, so it spans entries 18 to 35 and its key sits at 18+10=28.
    lst.add("URL");
    lst.add("Kintone URL。次に例を示します。 https://SUBDOMAIN_NAME.cybozu.com");
    lst.add("String");
    lst.add("");
    lst.add("");
    lst.add("Authentication");
    lst.add("true");
    lst.add("");
    lst.add("false");
    lst.add("");
    lst.add("URL");
    lst.add("2");
    lst.add("1");
    lst.add("");
    lst.add("URL");
    lst.add("RequiredBasic");
    lst.add("https://subdomain_name.cybozu.com");
    lst.add("");
    // User and Password are the only records with offset 17 set to true, and like URL and AppId
    // they set offset 6 to true.
    lst.add("User");
    lst.add("認証で使用されるKintone ユーザーアカウント。");
    lst.add("String");
    lst.add("");
    lst.add("");
    lst.add("Authentication");
    lst.add("true");
    lst.add("");
    lst.add("false");
    lst.add("");
    lst.add("User");
    lst.add("5");
    lst.add("1");
    lst.add("AuthScheme=Password,Basic,NTLM,Digest,Negotiate,SharePointOnline,AzureHDInsight");
    lst.add("User");
    lst.add("RequiredBasic");
    lst.add("");
    lst.add("true");
    // Record 3 spans entries 54 to 71. Its offset 9, entry 63, carries PASSWORD, the marker this
    // table puts on password fields, and its key also appears in passwordProperties.
    lst.add("Password");
    lst.add("ユーザーの認証で使用されるパスワード。");
    lst.add("String");
    lst.add("");
    lst.add("");
    lst.add("Authentication");
    lst.add("true");
    lst.add("");
    lst.add("false");
    lst.add("PASSWORD");
    lst.add("Password");
    lst.add("6");
    lst.add("1");
    lst.add("AuthScheme=Password,Basic,NTLM,Digest,Negotiate,SharePointOnline,AzureHDInsight");
    lst.add("Password");
    lst.add("RequiredBasic");
    lst.add("");
    lst.add("true");
    lst.add("Basic Auth User");
    lst.add("Basic 認証を使用するドメインに必要な追加のユーザー名。");
    lst.add("String");
    lst.add("");
    lst.add("");
    lst.add("Authentication");
    lst.add("false");
    lst.add("");
    lst.add("false");
    lst.add("");
    lst.add("BasicAuthUser");
    lst.add("10");
    lst.add("1");
    lst.add("");
    lst.add("BasicAuthUser");
    lst.add("");
    lst.add("");
    lst.add("");
    lst.add("Basic Auth Password");
    lst.add("Basic 認証を使用するドメインに必要な追加のパスワード。");
    lst.add("String");
    lst.add("");
    lst.add("");
    lst.add("Authentication");
    lst.add("false");
    lst.add("");
    lst.add("false");
    lst.add("PASSWORD");
    lst.add("BasicAuthPassword");
    lst.add("11");
    lst.add("1");
    lst.add("");
    lst.add("BasicAuthPassword");
    lst.add("");
    lst.add("");
    lst.add("");
    // AppId and APIToken are the two records conditioned on AuthScheme=APIToken. APIToken is
    // marked SENSITIVE rather than PASSWORD and is listed in tokenProperties instead.
    lst.add("App Id");
    lst.add("認証時にAPI トークンとともに使用するアプリID。");
    lst.add("String");
    lst.add("");
    lst.add("");
    lst.add("Authentication");
    lst.add("true");
    lst.add("");
    lst.add("false");
    lst.add("");
    lst.add("AppId");
    lst.add("12");
    lst.add("1");
    lst.add("AuthScheme=APIToken");
    lst.add("AppId");
    lst.add("RequiredBasic");
    lst.add("");
    lst.add("");
    lst.add("API Token");
    lst.add("認証時に使用するAPI トークン。");
    lst.add("String");
    lst.add("");
    lst.add("");
    lst.add("Authentication");
    lst.add("false");
    lst.add("");
    lst.add("false");
    lst.add("SENSITIVE");
    lst.add("APIToken");
    lst.add("13");
    lst.add("1");
    lst.add("AuthScheme=APIToken");
    lst.add("APIToken");
    lst.add("RequiredBasic");
    lst.add("");
    lst.add("");
    // The SSL records use group 20 at offset 12 and orders 1 to 4 at offset 11. Their condition
    // key is written Authscheme, with a lower-case s, unlike the earlier AuthScheme conditions.
    lst.add("SSL Client Cert");
    lst.add("SSL クライアント認証（2-way SSL）のためのTLS/SSL クライアント証明書ストア。");
    lst.add("String");
    lst.add("");
    lst.add("");
    lst.add("SSL");
    lst.add("false");
    lst.add("");
    lst.add("false");
    lst.add("SENSITIVE");
    lst.add("SSLClientCert");
    lst.add("1");
    lst.add("20");
    lst.add("Authscheme=Password,APIToken");
    lst.add("SSLClientCert");
    lst.add("");
    lst.add("");
    lst.add("");
    // The allowed-value list at offset 3 is one comma-joined string, so a value containing a comma
    // could not be listed. USER at offset 4 is the first listed value.
    lst.add("SSL Client Cert Type");
    lst.add("TLS/SSL クライアント証明書を格納するキーストアの種類。");
    lst.add("String");
    lst.add("USER,MACHINE,PFXFILE,PFXBLOB,JKSFILE,JKSBLOB,PEMKEY_FILE,PEMKEY_BLOB,PUBLIC_KEY_FILE,PUBLIC_KEY_BLOB,SSHPUBLIC_KEY_FILE,SSHPUBLIC_KEY_BLOB,P7BFILE,PPKFILE,XMLFILE,XMLBLOB");
    lst.add("USER");
    lst.add("SSL");
    lst.add("false");
    lst.add("");
    lst.add("false");
    lst.add("");
    lst.add("SSLClientCertType");
    lst.add("2");
    lst.add("20");
    lst.add("Authscheme=Password,APIToken");
    lst.add("SSLClientCertType");
    lst.add("");
    lst.add("");
    lst.add("");
    lst.add("SSL Client Cert Password");
    lst.add("TLS/SSL クライアント証明書のパスワード。");
    lst.add("String");
    lst.add("");
    lst.add("");
    lst.add("SSL");
    lst.add("false");
    lst.add("");
    lst.add("false");
    lst.add("PASSWORD");
    lst.add("SSLClientCertPassword");
    lst.add("3");
    lst.add("20");
    lst.add("Authscheme=Password,APIToken");
    lst.add("SSLClientCertPassword");
    lst.add("");
    lst.add("");
    lst.add("");
    lst.add("SSL Client Cert Subject");
    lst.add("TLS/SSL クライアント証明書のサブジェクト。");
    lst.add("String");
    lst.add("");
    lst.add("*");
    lst.add("SSL");
    lst.add("false");
    lst.add("");
    lst.add("false");
    lst.add("");
    lst.add("SSLClientCertSubject");
    lst.add("4");
    lst.add("20");
    lst.add("Authscheme=Password,APIToken");
    lst.add("SSLClientCertSubject");
    lst.add("");
    lst.add("");
    lst.add("");
    // Firewall records use group 25 with orders 1 to 5. Every record in this table that has a
    // value list at offset 3 uses that list's first entry as its default: Password, USER, NONE,
    // BASIC and AUTO.
    lst.add("Firewall Type");
    lst.add("プロキシベースのファイアウォールで使われるプロトコル。");
    lst.add("String");
    lst.add("NONE,TUNNEL,SOCKS4,SOCKS5");
    lst.add("NONE");
    lst.add("Firewall");
    lst.add("false");
    lst.add("");
    lst.add("false");
    lst.add("");
    lst.add("FirewallType");
    lst.add("1");
    lst.add("25");
    lst.add("");
    lst.add("FirewallType");
    lst.add("");
    lst.add("");
    lst.add("");
    lst.add("Firewall Server");
    lst.add("プロキシベースのファイアウォールの名前もしくはIP アドレス。");
    lst.add("String");
    lst.add("");
    lst.add("");
    lst.add("Firewall");
    lst.add("false");
    lst.add("");
    lst.add("false");
    lst.add("");
    lst.add("FirewallServer");
    lst.add("2");
    lst.add("25");
    lst.add("");
    lst.add("FirewallServer");
    lst.add("");
    lst.add("");
    lst.add("");
    // Numeric properties still store their defaults as strings, here 0. The Integer type at offset
    // 2 is the only sign that the value is a number.
    lst.add("Firewall Port");
    lst.add("プロキシベースのファイアウォールのTCP ポート。");
    lst.add("Integer");
    lst.add("");
    lst.add("0");
    lst.add("Firewall");
    lst.add("false");
    lst.add("");
    lst.add("false");
    lst.add("");
    lst.add("FirewallPort");
    lst.add("3");
    lst.add("25");
    lst.add("");
    lst.add("FirewallPort");
    lst.add("");
    lst.add("");
    lst.add("");
    lst.add("Firewall User");
    lst.add("プロキシベースのファイアウォールに認証するために使うユーザー名。");
    lst.add("String");
    lst.add("");
    lst.add("");
    lst.add("Firewall");
    lst.add("false");
    lst.add("");
    lst.add("false");
    lst.add("");
    lst.add("FirewallUser");
    lst.add("4");
    lst.add("25");
    lst.add("");
    lst.add("FirewallUser");
    lst.add("");
    lst.add("");
    lst.add("");
    lst.add("Firewall Password");
    lst.add("プロキシベースのファイアウォールへの認証に使われるパスワード。");
    lst.add("String");
    lst.add("");
    lst.add("");
    lst.add("Firewall");
    lst.add("false");
    lst.add("");
    lst.add("false");
    lst.add("PASSWORD");
    lst.add("FirewallPassword");
    lst.add("5");
    lst.add("25");
    lst.add("");
    lst.add("FirewallPassword");
    lst.add("");
    lst.add("");
    lst.add("");
    // Boolean defaults in this table are spelled false, False or True, so any comparison on them
    // has to ignore case. Proxy records use group 26, with orders 1 to 7 and then 10.
    lst.add("Proxy Auto Detect");
    lst.add("これは、システムプロキシ設定を使用するかどうかを示します。これは他のプロキシ設定よりも優先されるため、カスタムプロキシ設定を使用するにはProxyAutoDetect をFALSE に設定する必要があります。");
    lst.add("Boolean");
    lst.add("");
    lst.add("False");
    lst.add("Proxy");
    lst.add("false");
    lst.add("");
    lst.add("false");
    lst.add("");
    lst.add("ProxyAutoDetect");
    lst.add("1");
    lst.add("26");
    lst.add("");
    lst.add("ProxyAutoDetect");
    lst.add("");
    lst.add("");
    lst.add("");
    lst.add("Proxy Server");
    lst.add("HTTP トラフィックをルートするためのプロキシのホストネームもしくはIP アドレス。");
    lst.add("String");
    lst.add("");
    lst.add("");
    lst.add("Proxy");
    lst.add("false");
    lst.add("");
    lst.add("false");
    lst.add("");
    lst.add("ProxyServer");
    lst.add("2");
    lst.add("26");
    lst.add("");
    lst.add("ProxyServer");
    lst.add("");
    lst.add("");
    lst.add("");
    lst.add("Proxy Port");
    lst.add("ProxyServer プロキシが起動しているTCP ポート。");
    lst.add("Integer");
    lst.add("");
    lst.add("80");
    lst.add("Proxy");
    lst.add("false");
    lst.add("");
    lst.add("false");
    lst.add("");
    lst.add("ProxyPort");
    lst.add("3");
    lst.add("26");
    lst.add("");
    lst.add("ProxyPort");
    lst.add("");
    lst.add("");
    lst.add("");
    lst.add("Proxy Auth Scheme");
    lst.add("ProxyServer プロキシへの認証で使われる認証タイプ。");
    lst.add("String");
    lst.add("BASIC,DIGEST,NONE,NEGOTIATE,NTLM,PROPRIETARY");
    lst.add("BASIC");
    lst.add("Proxy");
    lst.add("false");
    lst.add("");
    lst.add("false");
    lst.add("");
    lst.add("ProxyAuthScheme");
    lst.add("4");
    lst.add("26");
    lst.add("");
    lst.add("ProxyAuthScheme");
    lst.add("");
    lst.add("");
    lst.add("");
    lst.add("Proxy User");
    lst.add("ProxyServer プロキシへの認証に使われるユーザー名。");
    lst.add("String");
    lst.add("");
    lst.add("");
    lst.add("Proxy");
    lst.add("false");
    lst.add("");
    lst.add("false");
    lst.add("");
    lst.add("ProxyUser");
    lst.add("5");
    lst.add("26");
    lst.add("");
    lst.add("ProxyUser");
    lst.add("");
    lst.add("");
    lst.add("");
    lst.add("Proxy Password");
    lst.add("ProxyServer プロキシへの認証に使われるパスワード。");
    lst.add("String");
    lst.add("");
    lst.add("");
    lst.add("Proxy");
    lst.add("false");
    lst.add("");
    lst.add("false");
    lst.add("PASSWORD");
    lst.add("ProxyPassword");
    lst.add("6");
    lst.add("26");
    lst.add("");
    lst.add("ProxyPassword");
    lst.add("");
    lst.add("");
    lst.add("");
    lst.add("Proxy SSL Type");
    lst.add("ProxyServer プロキシへの接続時に使用するSSL タイプ。");
    lst.add("String");
    lst.add("AUTO,ALWAYS,NEVER,TUNNEL");
    lst.add("AUTO");
    lst.add("Proxy");
    lst.add("false");
    lst.add("");
    lst.add("false");
    lst.add("");
    lst.add("ProxySSLType");
    lst.add("7");
    lst.add("26");
    lst.add("");
    lst.add("ProxySSLType");
    lst.add("");
    lst.add("");
    lst.add("");
    lst.add("Proxy Exceptions");
    lst.add("ProxyServer 経由での接続が免除される宛先ホスト名またはIP のセミコロン区切りのリスト。");
    lst.add("String");
    lst.add("");
    lst.add("");
    lst.add("Proxy");
    lst.add("false");
    lst.add("");
    lst.add("false");
    lst.add("");
    lst.add("ProxyExceptions");
    lst.add("10");
    lst.add("26");
    lst.add("");
    lst.add("ProxyExceptions");
    lst.add("");
    lst.add("");
    lst.add("");
    // Logging records use group 30. Verbosity is typed String although its default is the digit 1,
    // while Max Log File Count is an Integer defaulting to -1.
    lst.add("Logfile");
    lst.add("ログファイルの名前と場所を指定するファイルパス。");
    lst.add("String");
    lst.add("");
    lst.add("");
    lst.add("Logging");
    lst.add("false");
    lst.add("");
    lst.add("false");
    lst.add("");
    lst.add("Logfile");
    lst.add("1");
    lst.add("30");
    lst.add("");
    lst.add("Logfile");
    lst.add("");
    lst.add("");
    lst.add("");
    lst.add("Verbosity");
    lst.add("ログファイルの記述をどの程度の詳細さで記載するかを決定するverbosity レベル。");
    lst.add("String");
    lst.add("");
    lst.add("1");
    lst.add("Logging");
    lst.add("false");
    lst.add("");
    lst.add("false");
    lst.add("");
    lst.add("Verbosity");
    lst.add("5");
    lst.add("30");
    lst.add("");
    lst.add("Verbosity");
    lst.add("");
    lst.add("");
    lst.add("");
    lst.add("Log Modules");
    lst.add("ログファイルに含めるコアモジュール。");
    lst.add("String");
    lst.add("");
    lst.add("");
    lst.add("Logging");
    lst.add("false");
    lst.add("");
    lst.add("false");
    lst.add("");
    lst.add("LogModules");
    lst.add("6");
    lst.add("30");
    lst.add("");
    lst.add("LogModules");
    lst.add("");
    lst.add("");
    lst.add("");
    lst.add("Max Log File Size");
    lst.add("ログファイルの最大バイトサイズ（例えば、10MB）を指定する文字列。");
    lst.add("String");
    lst.add("");
    lst.add("100MB");
    lst.add("Logging");
    lst.add("false");
    lst.add("");
    lst.add("false");
    lst.add("");
    lst.add("MaxLogFileSize");
    lst.add("10");
    lst.add("30");
    lst.add("");
    lst.add("MaxLogFileSize");
    lst.add("");
    lst.add("");
    lst.add("");
    lst.add("Max Log File Count");
    lst.add("ログファイルの最大ファイル数を指定する文字列。");
    lst.add("Integer");
    lst.add("");
    lst.add("-1");
    lst.add("Logging");
    lst.add("false");
    lst.add("");
    lst.add("false");
    lst.add("");
    lst.add("MaxLogFileCount");
    lst.add("11");
    lst.add("30");
    lst.add("");
    lst.add("MaxLogFileCount");
    lst.add("");
    lst.add("");
    lst.add("");
    // The default at offset 4 is the same literal that defaultSchemaPath returns for the
    // DefaultLocation key. The two copies are separate, so both must change together.
    lst.add("Location");
    lst.add("テーブル、ビュー、およびストアドプロシージャを定義するスキーマファイルを格納するディレクトリへのパス。");
    lst.add("String");
    lst.add("");
    lst.add("%APPDATA%\\Acme\\Kintone Data Provider\\Schema");
    lst.add("Schema");
    lst.add("false");
    lst.add("");
    lst.add("false");
    lst.add("");
    lst.add("Location");
    lst.add("1");
    lst.add("35");
    lst.add("");
    lst.add("Location");
    lst.add("");
    lst.add("");
    lst.add("");
    lst.add("Browsable Schemas");
    lst.add("このプロパティは、使用可能なスキーマのサブセットにレポートされるスキーマを制限します。例えば、BrowsableSchemas=SchemaA,SchemaB,SchemaC です。");
    lst.add("String");
    lst.add("");
    lst.add("");
    lst.add("Schema");
    lst.add("false");
    lst.add("");
    lst.add("false");
    lst.add("");
    lst.add("BrowsableSchemas");
    lst.add("2");
    lst.add("35");
    lst.add("");
    lst.add("BrowsableSchemas");
    lst.add("");
    lst.add("");
    lst.add("");
    lst.add("Tables");
    lst.add("このプロパティは、使用可能なテーブルのサブセットにレポートされるテーブルを制限します。例えば、Tables=TableA,TableB,TableC です。");
    lst.add("String");
    lst.add("");
    lst.add("");
    lst.add("Schema");
    lst.add("false");
    lst.add("");
    lst.add("false");
    lst.add("");
    lst.add("Tables");
    lst.add("3");
    lst.add("35");
    lst.add("");
    lst.add("Tables");
    lst.add("");
    lst.add("");
    lst.add("");
    lst.add("Views");
    lst.add("使用可能なテーブルのサブセットにレポートされるビューを制限します。例えば、Views=ViewA,ViewB,ViewC です。");
    lst.add("String");
    lst.add("");
    lst.add("");
    lst.add("Schema");
    lst.add("false");
    lst.add("");
    lst.add("false");
    lst.add("");
    lst.add("Views");
    lst.add("4");
    lst.add("35");
    lst.add("");
    lst.add("Views");
    lst.add("");
    lst.add("");
    lst.add("");
    // Caching records use group 40 with orders 1, 3, 5, 10, 15, 16 and 20.
    lst.add("Auto Cache");
    lst.add("SELECT クエリの結果を、 CacheLocation 、または CacheConnection と CacheProvider の両方で指定されたキャッシュデータベースに自動的にキャッシュします。");
    lst.add("Boolean");
    lst.add("");
    lst.add("false");
    lst.add("Caching");
    lst.add("false");
    lst.add("");
    lst.add("false");
    lst.add("");
    lst.add("AutoCache");
    lst.add("1");
    lst.add("40");
    lst.add("");
    lst.add("AutoCache");
    lst.add("");
    lst.add("");
    lst.add("");
    lst.add("Cache Driver");
    lst.add("データのキャッシュに使用されるデータベースドライバー。");
    lst.add("String");
    lst.add("");
    lst.add("");
    lst.add("Caching");
    lst.add("false");
    lst.add("");
    lst.add("false");
    lst.add("");
    lst.add("CacheDriver");
    lst.add("3");
    lst.add("40");
    lst.add("");
    lst.add("CacheDriver");
    lst.add("");
    lst.add("");
    lst.add("");
    lst.add("Cache Connection");
    lst.add("キャッシュデータベースの接続文字列。このプロパティは、常に CacheProvider と一緒に使用します。両プロパティを設定すると、データをキャッシュするための CacheLocation のバリューセットがオーバーライドされます。");
    lst.add("String");
    lst.add("");
    lst.add("");
    lst.add("Caching");
    lst.add("false");
    lst.add("");
    lst.add("false");
    lst.add("");
    lst.add("CacheConnection");
    lst.add("5");
    lst.add("40");
    lst.add("");
    lst.add("CacheConnection");
    lst.add("");
    lst.add("");
    lst.add("");
    lst.add("Cache Location");
    lst.add("キャッシュデータベースへのパスとファイル名を指定します。");
    lst.add("String");
    lst.add("");
    lst.add("%APPDATA%\\Acme\\Kintone Data Provider");
    lst.add("Caching");
    lst.add("false");
    lst.add("");
    lst.add("false");
    lst.add("");
    lst.add("CacheLocation");
    lst.add("10");
    lst.add("40");
    lst.add("");
    lst.add("CacheLocation");
    lst.add("");
    lst.add("");
    lst.add("");
    lst.add("Cache Tolerance");
    lst.add("AutoCache 使用時のキャッシュ内の失効データに対する許容範囲の秒数。");
    lst.add("Integer");
    lst.add("");
    lst.add("600");
    lst.add("Caching");
    lst.add("false");
    lst.add("");
    lst.add("false");
    lst.add("");
    lst.add("CacheTolerance");
    lst.add("15");
    lst.add("40");
    lst.add("");
    lst.add("CacheTolerance");
    lst.add("");
    lst.add("");
    lst.add("");
    lst.add("Offline");
    lst.add("オフラインモードを使用して、ライブソースではなくキャッシュからデータを取得します。");
    lst.add("Boolean");
    lst.add("");
    lst.add("false");
    lst.add("Caching");
    lst.add("false");
    lst.add("");
    lst.add("false");
    lst.add("");
    lst.add("Offline");
    lst.add("16");
    lst.add("40");
    lst.add("");
    lst.add("Offline");
    lst.add("");
    lst.add("");
    lst.add("");
    lst.add("Cache Metadata");
    lst.add("このプロパティは、テーブルメタデータをファイルストアにキャッシュするかどうかを決定します。");
    lst.add("Boolean");
    lst.add("");
    lst.add("false");
    lst.add("Caching");
    lst.add("false");
    lst.add("");
    lst.add("false");
    lst.add("");
    lst.add("CacheMetadata");
    lst.add("20");
    lst.add("40");
    lst.add("");
    lst.add("CacheMetadata");
    lst.add("");
    lst.add("");
    lst.add("");
    // From here on, the Miscellaneous records leave offset 11 empty and put 99 at offset 12. Three
    // records further down leave offset 12 empty as well.
    lst.add("Allow Special Characters");
    lst.add("特殊文字を許容するかどうかを決定します。True の場合、特殊文字は置き換えられません。");
    lst.add("Boolean");
    lst.add("");
    lst.add("false");
    lst.add("Miscellaneous");
    lst.add("false");
    lst.add("");
    lst.add("false");
    lst.add("");
    lst.add("AllowSpecialCharacters");
    lst.add("");
    lst.add("99");
    lst.add("");
    lst.add("AllowSpecialCharacters");
    lst.add("");
    lst.add("");
    lst.add("");
    lst.add("Batch Size");
    lst.add("送信する各バッチ処理の最大サイズ。");
    lst.add("Integer");
    lst.add("");
    lst.add("0");
    lst.add("Miscellaneous");
    lst.add("false");
    lst.add("");
    lst.add("false");
    lst.add("");
    lst.add("BatchSize");
    lst.add("");
    lst.add("99");
    lst.add("");
    lst.add("BatchSize");
    lst.add("");
    lst.add("");
    lst.add("");
    // Check For Subtables In and Subtable Separator Character are the only records outside
    // Authentication with offset 6 set to true. This one defaults to *, as SSL Client Cert Subject
    // does.
    lst.add("Check For Subtables In");
    lst.add("サブテーブルを取得するKintone アプリのカンマ区切りリスト。");
    lst.add("String");
    lst.add("");
    lst.add("*");
    lst.add("Miscellaneous");
    lst.add("true");
    lst.add("");
    lst.add("false");
    lst.add("");
    lst.add("CheckForSubtablesIn");
    lst.add("");
    lst.add("99");
    lst.add("");
    lst.add("CheckForSubtablesIn");
    lst.add("");
    lst.add("");
    lst.add("");
    lst.add("Connection Life Time");
    lst.add("接続の最大有効期間（秒単位）。その時間が経過すると、接続オブジェクトは削除されます。");
    lst.add("Integer");
    lst.add("");
    lst.add("0");
    lst.add("Miscellaneous");
    lst.add("false");
    lst.add("");
    lst.add("false");
    lst.add("");
    lst.add("ConnectionLifeTime");
    lst.add("");
    lst.add("99");
    lst.add("");
    lst.add("ConnectionLifeTime");
    lst.add("");
    lst.add("");
    lst.add("");
    lst.add("Connect On Open");
    lst.add("このプロパティは、接続が開かれたときにKintone に接続するかどうかを指定します。");
    lst.add("Boolean");
    lst.add("");
    lst.add("false");
    lst.add("Miscellaneous");
    lst.add("false");
    lst.add("");
    lst.add("false");
    lst.add("");
    lst.add("ConnectOnOpen");
    lst.add("");
    lst.add("99");
    lst.add("");
    lst.add("ConnectOnOpen");
    lst.add("");
    lst.add("");
    lst.add("");
    lst.add("Guest Space Id");
    lst.add("クエリ結果をゲストスペースに制限します。");
    lst.add("String");
    lst.add("");
    lst.add("");
    lst.add("Miscellaneous");
    lst.add("false");
    lst.add("");
    lst.add("false");
    lst.add("");
    lst.add("GuestSpaceId");
    lst.add("");
    lst.add("99");
    lst.add("");
    lst.add("GuestSpaceId");
    lst.add("");
    lst.add("");
    lst.add("");
    lst.add("Max Rows");
    lst.add("クエリで集計またはグループ化を使用しない場合に返される行数を制限します。これにより、設計時にパフォーマンスの問題を回避できます。");
    lst.add("Integer");
    lst.add("");
    lst.add("-1");
    lst.add("Miscellaneous");
    lst.add("false");
    lst.add("");
    lst.add("false");
    lst.add("");
    lst.add("MaxRows");
    lst.add("");
    lst.add("99");
    lst.add("");
    lst.add("MaxRows");
    lst.add("");
    lst.add("");
    lst.add("");
    lst.add("Number Map To Double");
    lst.add("数値フィールドのデータ型をdecimal からdouble に変更するかどうかを決定します。");
    lst.add("Boolean");
    lst.add("");
    lst.add("false");
    lst.add("Miscellaneous");
    lst.add("false");
    lst.add("");
    lst.add("false");
    lst.add("");
    lst.add("NumberMapToDouble");
    lst.add("");
    lst.add("99");
    lst.add("");
    lst.add("NumberMapToDouble");
    lst.add("");
    lst.add("");
    lst.add("");
    lst.add("Other");
    lst.add("これらの隠しプロパティは特定のユースケースでのみ使用されます。");
    lst.add("String");
    lst.add("");
    lst.add("");
    lst.add("Miscellaneous");
    lst.add("false");
    lst.add("");
    lst.add("false");
    lst.add("");
    lst.add("Other");
    lst.add("");
    lst.add("99");
    lst.add("");
    lst.add("Other");
    lst.add("");
    lst.add("");
    lst.add("");
    // Pagesize is the first of three records whose offset 12 is empty instead of 99. A consumer
    // parsing that entry as a number meets an empty string here, and again for User Defined Views
    // and Use Simple Names.
    lst.add("Pagesize");
    lst.add("Kintone から返されるページあたりの結果の最大数。");
    lst.add("Integer");
    lst.add("");
    lst.add("500");
    lst.add("Miscellaneous");
    lst.add("false");
    lst.add("");
    lst.add("false");
    lst.add("");
    lst.add("Pagesize");
    lst.add("");
    lst.add("");
    lst.add("");
    lst.add("Pagesize");
    lst.add("");
    lst.add("");
    lst.add("");
    lst.add("Pool Idle Timeout");
    lst.add("接続が閉じられる前に許容されたアイドル時間。");
    lst.add("Integer");
    lst.add("");
    lst.add("60");
    lst.add("Miscellaneous");
    lst.add("false");
    lst.add("");
    lst.add("false");
    lst.add("");
    lst.add("PoolIdleTimeout");
    lst.add("");
    lst.add("99");
    lst.add("");
    lst.add("PoolIdleTimeout");
    lst.add("");
    lst.add("");
    lst.add("");
    lst.add("Pool Max Size");
    lst.add("プールの最大接続数。");
    lst.add("Integer");
    lst.add("");
    lst.add("100");
    lst.add("Miscellaneous");
    lst.add("false");
    lst.add("");
    lst.add("false");
    lst.add("");
    lst.add("PoolMaxSize");
    lst.add("");
    lst.add("99");
    lst.add("");
    lst.add("PoolMaxSize");
    lst.add("");
    lst.add("");
    lst.add("");
    lst.add("Pool Min Size");
    lst.add("プール内の最小接続数。");
    lst.add("Integer");
    lst.add("");
    lst.add("1");
    lst.add("Miscellaneous");
    lst.add("false");
    lst.add("");
    lst.add("false");
    lst.add("");
    lst.add("PoolMinSize");
    lst.add("");
    lst.add("99");
    lst.add("");
    lst.add("PoolMinSize");
    lst.add("");
    lst.add("");
    lst.add("");
    lst.add("Pool Wait Time");
    lst.add("使用可能な接続を待機する最大秒数。");
    lst.add("Integer");
    lst.add("");
    lst.add("60");
    lst.add("Miscellaneous");
    lst.add("false");
    lst.add("");
    lst.add("false");
    lst.add("");
    lst.add("PoolWaitTime");
    lst.add("");
    lst.add("99");
    lst.add("");
    lst.add("PoolWaitTime");
    lst.add("");
    lst.add("");
    lst.add("");
    lst.add("Readonly");
    lst.add("このプロパティを使用して、provider からKintone へのアクセスを読み取り専用に設定できます。");
    lst.add("Boolean");
    lst.add("");
    lst.add("false");
    lst.add("Miscellaneous");
    lst.add("false");
    lst.add("");
    lst.add("false");
    lst.add("");
    lst.add("Readonly");
    lst.add("");
    lst.add("99");
    lst.add("");
    lst.add("Readonly");
    lst.add("");
    lst.add("");
    lst.add("");
    lst.add("RTK");
    lst.add("ライセンス供与で使用されるランタイムキー。");
    lst.add("String");
    lst.add("");
    lst.add("");
    lst.add("Miscellaneous");
    lst.add("false");
    lst.add("");
    lst.add("false");
    lst.add("");
    lst.add("RTK");
    lst.add("");
    lst.add("99");
    lst.add("");
    lst.add("RTK");
    lst.add("");
    lst.add("");
    lst.add("");
    // The default single underscore is the character this record describes for joining a table
    // name and a subtable name.
    lst.add("Subtable Separator Character");
    lst.add("tablename + char + subtable 形式のサブテーブルからテーブルを分割するために使用される文字。");
    lst.add("String");
    lst.add("");
    lst.add("_");
    lst.add("Miscellaneous");
    lst.add("true");
    lst.add("");
    lst.add("false");
    lst.add("");
    lst.add("SubtableSeparatorCharacter");
    lst.add("");
    lst.add("99");
    lst.add("");
    lst.add("SubtableSeparatorCharacter");
    lst.add("");
    lst.add("");
    lst.add("");
    lst.add("Timeout");
    lst.add("タイムアウトエラーがスローされ、処理をキャンセルするまでの秒数。");
    lst.add("Integer");
    lst.add("");
    lst.add("60");
    lst.add("Miscellaneous");
    lst.add("false");
    lst.add("");
    lst.add("false");
    lst.add("");
    lst.add("Timeout");
    lst.add("");
    lst.add("99");
    lst.add("");
    lst.add("Timeout");
    lst.add("");
    lst.add("");
    lst.add("");
    lst.add("Use Code For Field Name");
    lst.add("フィールド名にLabel かCode のどちらを使用するかを決定します。");
    lst.add("Boolean");
    lst.add("");
    lst.add("false");
    lst.add("Miscellaneous");
    lst.add("false");
    lst.add("");
    lst.add("false");
    lst.add("");
    lst.add("UseCodeForFieldName");
    lst.add("");
    lst.add("99");
    lst.add("");
    lst.add("UseCodeForFieldName");
    lst.add("");
    lst.add("");
    lst.add("");
    lst.add("Use Connection Pooling");
    lst.add("このプロパティは、コネクションプーリングを有効にします。");
    lst.add("Boolean");
    lst.add("");
    lst.add("False");
    lst.add("Miscellaneous");
    lst.add("false");
    lst.add("");
    lst.add("false");
    lst.add("");
    lst.add("UseConnectionPooling");
    lst.add("");
    lst.add("99");
    lst.add("");
    lst.add("UseConnectionPooling");
    lst.add("");
    lst.add("");
    lst.add("");
    lst.add("Use Cursor");
    lst.add("カーソルを使用してレコードを取得するかどうかを決定するboolean。");
    lst.add("Boolean");
    lst.add("");
    lst.add("True");
    lst.add("Miscellaneous");
    lst.add("false");
    lst.add("");
    lst.add("false");
    lst.add("");
    lst.add("UseCursor");
    lst.add("");
    lst.add("99");
    lst.add("");
    lst.add("UseCursor");
    lst.add("");
    lst.add("");
    lst.add("");
    lst.add("User Defined Views");
    lst.add("カスタムビューを含むJSON コンフィギュレーションファイルを指すファイルパス。");
    lst.add("String");
    lst.add("");
    lst.add("");
    lst.add("Miscellaneous");
    lst.add("false");
    lst.add("");
    lst.add("false");
    lst.add("");
    lst.add("UserDefinedViews");
    lst.add("");
    lst.add("");
    lst.add("");
    lst.add("UserDefinedViews");
    lst.add("");
    lst.add("");
    lst.add("");
    lst.add("Use Simple Names");
    lst.add("テーブルとカラムに簡略名を使用するかどうかを決定するboolean。");
    lst.add("Boolean");
    lst.add("");
    lst.add("False");
    lst.add("Miscellaneous");
    lst.add("false");
    lst.add("");
    lst.add("false");
    lst.add("");
    lst.add("UseSimpleNames");
    lst.add("");
    lst.add("");
    lst.add("");
    lst.add("UseSimpleNames");
    lst.add("");
    lst.add("");
    lst.add("");
    // toArray with a presized array copies the 1152 strings in insertion order. The list is
    // rebuilt on every call, so each call returns a new set.
    return new ConnectionPropertySet(lst.toArray(new String[lst.size()]));
  }

  /**
   * Name lookup is delegated entirely to ConnectorRegistry. Nothing here checks the name against
   * the property table.
   */
  public static ConnectorDescriptor findProperty(String name) {
    return ConnectorRegistry.createConnector(name);
  }

  /**
   * Returns the shared field itself rather than a copy, so a caller that writes into the array
   * changes what every later caller and getSecretProperties see.
   */
  public static String[] getPasswordProperties() {
    return passwordProperties;
  }

  public static String[] getTokenProperties() {
    return tokenProperties;
  }

  /**
   * Builds a fresh 12-element array on each call: the five token names fill indexes 0 to 4, then
   * the seven password names fill 5 to 11. Names are not deduplicated, and edits to the result do
   * not reach the source arrays.
   */
  public static String[] getSecretProperties() {
    String[] secret = new String[tokenProperties.length + passwordProperties.length];
    System.arraycopy(tokenProperties, 0, secret, 0, tokenProperties.length);
    System.arraycopy(passwordProperties, 0, secret, tokenProperties.length, passwordProperties.length);
    return secret;
  }

  public static String[] getIgnoredProperties() {
    return ignoredProperties;
  }

  public static String[] getHiddenProperties() {
    return hiddenProperties;
  }

  /**
   * The ConnectionOptions instance is not kept, so any lasting effect of this call can only come
   * from what setOptions does with the option string.
   */
  public static void applyFipsSetting() {
    new ConnectionOptions().setOptions("UseFIPSCompliantAPI=true");
  }

  /**
   * Built on first call and cached in the static field. The list ends with a comma, so a split on
   * commas yields an empty last piece unless trailing empties are dropped, as String.split does by
   * default.
   */
  public static String getSupportedOperations(){
    if (supportedOperations == null) {
      supportedOperations = "assignedid,offset,select,insert,update,delete,bulkinsert,bulkupdate,bulkdelete,replicate,"
    		  ;
    }
    return supportedOperations;
  }

  /**
   * Built once with eleven operators: six comparisons, IN and NOT IN, LIKE, then AND and OR. The
   * cached array is returned directly, not copied. The null check is not synchronized, so racing
   * first calls may each build an array, but those arrays hold the same strings.
   */
  public static String[] getSqlOperators() {
    if(sqlOperators == null) {
      List<String> lst = new ArrayList<String>();
      lst.add("=");
      lst.add("!=");
      lst.add(">");
      lst.add("<");
      lst.add(">=");
      lst.add("<=");
      lst.add("IN");
      lst.add("NOT IN");
      lst.add("LIKE");
      lst.add("AND");
      lst.add("OR");
    sqlOperators = lst.toArray(new String[0]);
    }
    return sqlOperators;
  }

  /**
   * Tests the key against each name in turn with equalsIgnoreCase, so version, VERSION and Version
   * all match and the first match returns. A null or unknown key fails every test and reaches the
   * final return null. Datasource, NodeId, License, Location, Environment, DefaultLocation and SNO
   * are read from other members on each call; every other key returns a literal.
   */
  public static String getDriverInfo(String key) {
    if ("Product".equalsIgnoreCase(key))
      return "Acme JDBC Driver for Kintone 2022J";
    if ("Edition".equalsIgnoreCase(key))
      return "JDBC";
    if ("Version".equalsIgnoreCase(key))
      return "22.0.8397.0";
    if ("Datasource".equalsIgnoreCase(key))
      return datasourceName;
    if ("NodeId".equalsIgnoreCase(key))
      return NodeIdentity.getNodeId();
    if ("HelpURL".equalsIgnoreCase(key))
      return "https://docs.acme.example/help/EKH/jdbc/default.htm";
    if ("SKU".equalsIgnoreCase(key))
      return "EKH";
    // Matches the Japanese descriptions in connectionProperties.
    if ("Lang".equalsIgnoreCase(key))
      return "jp";
    if ("License".equalsIgnoreCase(key))
      return LicenseManager.getLicense();
    // Resolves the path of the code source this class was loaded from, read fresh on each call.
    if ("Location".equalsIgnoreCase(key))
      return KintoneDriverInfo.class.getProtectionDomain().getCodeSource().getLocation().getPath();
    // Passes null as the fallback argument to the lookup of the java.version system property.
    if ("Environment".equalsIgnoreCase(key))
      return PlatformUtils.getSystemProperty("java.version", null);
    if ("DataSyncVersion".equalsIgnoreCase(key))
      return "Standard";
    if ("DataSyncCategory".equalsIgnoreCase(key))
      return "Source";
    // Returns an empty string, not null, so a caller can tell this known key from an unknown one.
    if ("AppCfg".equalsIgnoreCase(key))
      return "";
    if ("DefaultLocation".equalsIgnoreCase(key))
      return defaultSchemaPath();
    if ("EnterpriseHubVersion".equalsIgnoreCase(key))
      return "Standard";
    if ("RealDB".equalsIgnoreCase(key))
      return "false";
    if ("MarketingCategory".equalsIgnoreCase(key))
      return "collaboration";
    if ("WhiteLabel".equalsIgnoreCase(key))
      return "false";
    if ("SNO".equalsIgnoreCase(key)) {
      try {
        // The casts give the three null arguments fixed types, which decide the getSerialNumber
        // overload the call resolves to.
        return LicenseManager.getSerialNumber((boolean[]) null, (boolean[]) null, (int[]) null);
      }
      catch(Exception e) {
        // Any exception becomes null, the same result an unknown key gives, so callers cannot tell
        // a failed lookup from a missing key.
        return null;
      }
    }
    return null;
  }

  /**
   * Returns null for every index; the argument is never read.
   */
  public static String reservedValue(int i) {
    return null;
  }

  /**
   * Forwards to LicenseManager on each call; nothing is cached here.
   */
  public static LicenseInfo getLicenseInfo() {
    return LicenseManager.getLicenseInfo();
  }

  /**
   * Returned as a literal with %APPDATA% unexpanded; nothing here substitutes the environment
   * variable.
   */
  private static String defaultSchemaPath() {
    return "%APPDATA%\\Acme\\Kintone Data Provider\\Schema";
  }
}
