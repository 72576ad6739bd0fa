package CyvoVel;

/**
 * Static string and byte helpers of the component library.
 */
public class StringUtil {
}
