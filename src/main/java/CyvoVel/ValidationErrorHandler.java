package CyvoVel;

/**
 * Receives the failures ValidationRule finds.
 */
public interface ValidationErrorHandler {

  /**
   * @param code the rule's error number (40 paired, 41 required, 42 exclusion, 43 conditional,
   * 44 list conditional, 45 first then none, 46 one or none)
   * @param message what failed
   * @param position where the container stands (as the caller counts)
   * @param elementName the name of the container
   * @param referenceCode the reference code of the report ("000")
   * @param segmentErrorCode the X12 segment syntax error code ("8": segment has data element errors)
   * @param elementErrorCode the X12 data element error code ("1" mandatory element missing, "I9",
   * "I12")
   */
  void reportError(int code, String message, int position, String elementName, String referenceCode,
      String segmentErrorCode, String elementErrorCode, int line, int column, int offset);
}
