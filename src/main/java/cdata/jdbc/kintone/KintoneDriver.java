package cdata.jdbc.kintone;

import CyvoVel.KintoneDriverInfo;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Logger;

/**
 * The driver: takes URLs that start with {@code jdbc:kintone:}, followed by
 * {@code Key=Value;Key=Value}. Values in the URL win over the same keys in the Properties.
 */
public class KintoneDriver implements Driver {
  static {
    try {
      DriverManager.registerDriver(new KintoneDriver());
    } catch (SQLException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  @Override
  public boolean acceptsURL(String url) {
    String prefix = KintoneDriverInfo.urlPrefix;
    return url != null && url.regionMatches(true, 0, prefix, 0, prefix.length());
  }

  @Override
  public Connection connect(String url, Properties info) throws SQLException {
    if (!acceptsURL(url)) {
      return null;
    }
    return new KintoneConnection(parse(url, info));
  }

  /** The Properties, then the URL's {@code Key=Value} pairs over them, names ignoring case. */
  static Map<String, String> parse(String url, Properties info) {
    Map<String, String> props = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    if (info != null) {
      for (String name : info.stringPropertyNames()) {
        props.put(name, info.getProperty(name));
      }
    }
    if (url != null) {
      for (String pair : url.substring(KintoneDriverInfo.urlPrefix.length()).split(";")) {
        int eq = pair.indexOf('=');
        if (eq > 0) {
          props.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
        }
      }
    }
    return props;
  }

  @Override
  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
    return KintoneDriverInfo.connectionProperties().getPropertyInfo(parse(acceptsURL(url) ? url : null, info));
  }

  @Override
  public int getMajorVersion() {
    return Integer.parseInt(KintoneDriverInfo.getDriverInfo("Version").split("\\.")[0]);
  }

  @Override
  public int getMinorVersion() {
    return Integer.parseInt(KintoneDriverInfo.getDriverInfo("Version").split("\\.")[1]);
  }

  @Override
  public boolean jdbcCompliant() {
    return false;
  }

  @Override
  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException("The driver does not log through java.util.logging.");
  }
}
