/*
 * Public constants that hold the vendor, product name and version strings.
 */
package CyvoVel;

public class ProductInfo {
   public static final String VENDOR = "Acmesoft";
   public static final String PRODUCT_NAME = "Kintone";
   public static final String VERSION = "22.0.8397.0";
}
