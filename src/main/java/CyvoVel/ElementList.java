/*
 * Declares a list of value elements that is itself a value element, with indexed get routed
 * through getElement.
 */
package CyvoVel;

import java.util.List;

abstract interface ElementList
  extends ValueElement, List
{
  public abstract int elementCount();
  
  public abstract ValueElement getElement(int index);
  
  public abstract void addElement(ValueElement element);
  
  public abstract int findIndex(ElementList other, TupleSchema schema);
  
  @Override
  public default Object get(int index)
  {
    return getElement(index);
  }
}
