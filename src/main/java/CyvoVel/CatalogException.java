package CyvoVel;

import java.sql.SQLException;

/**
 * The driver's checked error: a message with a text code, carried to the JDBC caller as an
 * SQLException whose SQLState is that code.
 */
public class CatalogException extends SQLException {

  public CatalogException(String code, String message) {
    // The code is stored as the SQLState, so getCode and getSQLState return the same text.
    super(message, code);
  }

  public CatalogException(String code, String message, Throwable cause) {
    super(message, code, cause);
  }

  public String getCode() {
    return getSQLState();
  }
}
