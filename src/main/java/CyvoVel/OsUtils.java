package CyvoVel;

/**
 * The driver's static helpers under the name the Kintone connector uses: the same helpers as
 * PlatformUtils.
 */
public class OsUtils extends PlatformUtils {
}
