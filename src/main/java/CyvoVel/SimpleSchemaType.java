package CyvoVel;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A simple element: a data type code (1 ID, 2 A, 3 AN, 4 N, 5 DT, 6 TM, 7 R, 0 unknown), a
 * length range and, for a coded element, the list of its codes, each maybe with its meaning.
 */
public class SimpleSchemaType extends SchemaType {

  private int baseType;
  private int minLength;
  private int maxLength;
  /**
   * The same code may be listed more than once, because addEnumeration adds without checking.
   */
  private final Vector<String> codes = new Vector<String>();
  private final Hashtable<String, String> meanings = new Hashtable<String, String>();

  public void setBaseType(int baseType) {
    this.baseType = baseType;
  }

  public int getMinLength() {
    return minLength;
  }

  public void setMinLength(int minLength) {
    this.minLength = minLength;
  }

  public int getMaxLength() {
    return maxLength;
  }

  public void setMaxLength(int maxLength) {
    this.maxLength = maxLength;
  }

  /** Adds a code the element may hold. */
  public void addEnumeration(String code) {
    codes.add(code);
  }

  /** Adds the codes of a comma-separated list; an item "code=meaning" gives the code's meaning too. */
  public void setEnumValues(String list) {
    // A null or blank list adds nothing.
    if (StringUtil.isBlank(list)) {
      return;
    }
    for (String item : StringUtil.split(list, ",")) {
      int eq = item.indexOf('=');
      // The split is at the first '=' only. Example: "A = x=y" gives code "A" with meaning "x=y".
      String code = (eq < 0 ? item : item.substring(0, eq)).trim();
      addEnumeration(code);
      if (eq >= 0) {
        // A code given twice keeps the later meaning, but it appears twice in codes.
        meanings.put(code, item.substring(eq + 1).trim());
      }
    }
  }

  /** The meaning of a code, or "" when none is known. */
  public String getMeaning(String code) {
    // Hashtable.get throws on a null key, so null is answered here with "".
    String meaning = code == null ? null : meanings.get(code);
    return meaning == null ? "" : meaning;
  }

  /** Whether the element holds one of a list of codes. */
  public boolean isCoded() {
    return !codes.isEmpty();
  }

  /** Whether an empty value is written as nil: the loaders read no such mark, so never. */
  public boolean isNillable() {
    return false;
  }
}
