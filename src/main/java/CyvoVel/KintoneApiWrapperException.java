/*
 * CatalogException subtype whose constructor passes detail, message and cause to the base
 * unchanged.
 */
package CyvoVel;

public class KintoneApiWrapperException extends CatalogException {
  public KintoneApiWrapperException(String detail, String message, Throwable nested) {
    super(detail, message, nested);
  }
}
