/*
 * Plain holder of a value with its type and label, all as public strings.
 */
package CyvoVel;

public class ValueTriple {
   public String value;
   public String type;
   public String label;
}
