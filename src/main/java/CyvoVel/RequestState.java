/*
 * Holds a numeric status starting at zero, an item vector and a text buffer.
 */
package CyvoVel;

import java.util.Vector;

class RequestState
  extends XmlDocumentBase
{
  public int status;
  public Vector items = new Vector();
  public TextBuffer buffer = new TextBuffer();
  
  public RequestState()
  {
    status = 0;
  }
}
