/*
 * Gathers the text of elements whose path, built from prefix-stripped tag names joined by slashes,
 * matches a registered path case-insensitively, acting as the parser's event listener. Start tags
 * extend path and may open a match, text events add to text while a match is open, and the
 * matching end tag files that text under the registered path. Only one match is open at a time, so
 * the text of nested children joins it. Register paths before calling parseXml, then read the
 * values.
 */
package CyvoVel;

import java.util.Hashtable;
import java.util.Vector;

public class XmlValueCollector implements XmlEventListener
{
  protected StringBuilder path = new StringBuilder();
  protected StringBuilder text = new StringBuilder();
  /**
   * collecting, collectKey and collectLength describe the match in progress; collectLength is the
   * path length at the start tag, and only the matching end tag sees that length again.
   */
  protected boolean collecting = false;
  private String collectKey = null;
  private int collectLength = 0;
  /**
   * Filled only by failures while appending text; parseXml reports success only while this is
   * empty.
   */
  protected StringBuilder errors = new StringBuilder();
  
  protected XmlDocument  reader;
  
  private Vector<String> collectPaths = new Vector<String>();
  private Hashtable<String, Vector<String>> values = new Hashtable<String, Vector<String>>();
  private String encoding = "utf-8";
  
  
  // constructor
  public XmlValueCollector()
  {
  }


  // add paths to collect
  public void addCollectPath(String path)
  {
    collectPaths.add(path);
  }


  /**
   * This object is the listener, so values fill during parse; the result is true while errors
   * holds no text.
   */
  public boolean parseXml(String xml)
  {
    reader = new XmlDocument(this, null);
    reader.setExpandEntities(false);
    reader.setValidating(false);
    reader.config("CacheContent=false");
    reader.config("CheckPendingException=false");
    reader.parse(xml);
    return (errors.length() == 0);
  }
  
  
  public String getErrors()
  {
    return errors.toString();
  }


  public String getFirstValue(String path)
  {
    return getValue(path, 0);
  }

  
  public int countValues(String path)
  {
    int count = 0;
    
    Vector<String> list = getValues(path);
    if(list != null)
      count = list.size();
    
    return count;
  }


  /**
   * A path that was never collected, or an out-of-range index, gives null; the key must match the
   * registered spelling exactly.
   */
  public String getValue(String path, int index)
  {
    Vector<String> list = getValues(path);
    if(list != null && index >= 0 && index < list.size())
    {
      return list.get(index);
    }
    return null;
  }


  public Vector<String> getValues(String path)
  {
    if(values.containsKey(path))
    {
      return values.get(path);
    }
    return null;
  }
  

  // xml interface
  @Override
  public void processingInstruction(String instruction)
  {
  }
  @Override
  public void startElement(String namespace, String qName, String elementName, boolean isEmpty)
  {
    // With /Order/Item registered, <a:Order><a:Item> builds /Order/Item and opens a match under
    // that key.
    String tagName = stripPrefix(qName);
    path.append("/").append(tagName);
    String p = path.toString();
    
    for(String collectPath : collectPaths)
    {
      if(!collecting && collectPath.equalsIgnoreCase(p))
      {
        collecting = true;
        collectKey = collectPath;
        collectLength = path.length();
        break;
      }
    }
  }
  @Override
  public void endElement(String namespace, String qName, String elementName, boolean isEmpty)
  {
    String tagName = stripPrefix(qName);
    
    // The end tag of the matched element stores the text under the registered path and then
    // stops collecting. Repeated paths append values in document order.
    if( collecting && path.length() == collectLength )
    {
      try
      {
        String p = collectKey;
        if(values.containsKey(p))
        {
          Vector<String> list = values.get(p);
          list.add(text.toString());
        }
        else
        {
          Vector<String> list = new Vector<String>();
          list.add(text.toString());
          values.put(p, list);
        }
      }
      finally
      {
        collecting = false;
        text = new StringBuilder();
      }
    }

    // Removes the slash and tag just appended: /Order/Item, of length 11, with tag Item is cut to
    // 11 - 5 = 6, leaving /Order.
    int len = path.length();
    int pos = len - (tagName.length() + 1);
    path.setLength(pos);
  }
  @Override
  public void ignorableWhitespace(String whitespace)
  {
  }
  

  @Override
  public void characters(String words)
  {
    // Text is normalized before it is appended; a failure is recorded in errors instead of being
    // thrown.
    if (collecting) {
      try {
        text.append(PlatformUtils.normalizeText(words));
      } catch (Exception e) {
        errors.append(ComponentException.describe(e));
      }
    }
  }

  public void appendBase64(byte[] data)
  {
    if (collecting)
    {
      try
      {
        // Bytes are decoded with the encoding field (utf-8), then normalized like character data.
        text.append(PlatformUtils.normalizeText(PlatformUtils.decodeBytes(data, encoding)));
      }
      catch(Exception e)
      {
        errors.append(ComponentException.describe(e));
      }
    }
  }


  @Override
  public void warning(int severity, String msg)
  {
  }
  @Override
  public void attributes(String tagName, String[] attributes)
  {
  }
  @Override
  public void cdata(String data)
  {
  }
  @Override
  public void doctype(String decl)
  {
  }
  @Override
  public void comment(String comment)
  {
  }
  @Override
  public void entityReference(String name, String text)
  {
    // Entity text is appended as given, without normalization.
    if(collecting)
    {
      this.text.append(text);
    }
  }
  @Override
  public void startPrefixMapping(String prefix, String uri)
  {
  }


  /**
   * Drops everything up to and including the first colon, so a:Item becomes Item; names without a
   * colon pass through unchanged.
   */
  protected String stripPrefix(String name)
  {
    String ret = name;
    
    int pos = name.indexOf(':');
    if(pos > -1)
    {
      ret = name.substring(pos + 1);
    }
    
    return ret;
  }

}
