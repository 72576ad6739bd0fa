package CyvoVel;

/**
 * Static comparison and conversion helpers of the EDI code.
 */
public class StringCompare {
}
