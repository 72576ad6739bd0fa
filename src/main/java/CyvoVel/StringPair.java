/*
 * Holds two mutable strings, both empty after the no-argument constructor.
 */
package CyvoVel;

public class StringPair extends XmlDocumentBase {
    String  first;
    String  second;

    public StringPair() {
        this("","");
    }

    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }

    public String getFirst() {
        return first;
    }

    public String getSecond() {
        return second;
    }

    public void setFirst(String first) {
        this.first = first;
    }

    public void setSecond(String second) {
        this.second = second;
    }

    /**
     * Made public here; it returns whatever the superclass clone gives and lets
     * CloneNotSupportedException pass through.
     */
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

}
