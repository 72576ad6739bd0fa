package CyvoVel;

/**
 * Licence lookups of the driver. No licence is installed here and none is made: every lookup
 * reports that there is none.
 */
public class LicenseManager {

  /** The installed licence text: none. */
  public static String getLicense() {
    // Always null, so callers must treat null as "no licence installed".
    return null;
  }

  /** The serial number of the installed licence: there is none to read. */
  public static String getSerialNumber(boolean[] trial, boolean[] expired, int[] daysLeft) throws CatalogException {
    // The out arrays are never written; callers get only this exception.
    throw new CatalogException("License", "No license is installed.");
  }

  /** The installed licence's details: none. */
  public static LicenseInfo getLicenseInfo() {
    return null;
  }
}
