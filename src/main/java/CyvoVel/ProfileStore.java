/*
 * Exposes the named profiles of the rsbProfile service as attributes of an item. Each read sends a
 * "get" request with this object as the callback, and onResponse rebuilds the shared profile table
 * from the reply's "profile:" values. Writes send "update" or "delete". Children share the same
 * service client but carry their own name filter.
 */
package CyvoVel;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class ProfileStore
  extends ItemBase
  implements ServiceCallback
{
  public static String PROFILE_SUFFIX = "_profile";
  
  /**
   * "*" means no filter; a child made by createChild narrows names to its own wildcard pattern.
   */
  public String filter = "*";
  private static final String PROFILE_SERVICE = "rsbProfile";
  private ServiceClient transport = null;
  private ExecutionContext context = null;
  private Hashtable profiles = new Hashtable();
  
  public ProfileStore(ServiceClient client)
  {
    transport = client;
    itemName = PROFILE_SUFFIX;
  }
  
  @Override
  public AttributeItem createChild(String childFilter, boolean flag)
  {
    ProfileStore child = new ProfileStore(transport);
    child.filter = childFilter;
    return child;
  }
  
  /**
   * Each read makes a fresh get call, which refills the profile table through onResponse before
   * the lookup. The service gives the names in lower case (script items ignore case), and the
   * name is looked up so.
   */
  @Override
  public String getAttribute(String name, boolean flag)
    throws CatalogException
  {
    AttributeItem request = transport.newItem();
    request.setAttribute("action", "get");
    
    AttributeItem response = transport.newItem();
    AttributeItem details = transport.newItem();
    transport.invoke("rsbProfile", request, this, response, details);
    
    return (String)profiles.get(name.toLowerCase());
  }
  
  @Override
  public void setAttribute(String name, String value)
    throws CatalogException
  {
    // A null value deletes the profile, and any other value, empty included, updates it. The name
    // gets the "profile:" prefix in both cases.
    AttributeItem request = transport.newItem();
    if (value == null)
    {
      request.setAttribute("action", "delete");
      request.setAttribute("profile:" + name, "");
    }
    else
    {
      request.setAttribute("action", "update");
      request.setAttribute("profile:" + name, value);
    }
    AttributeItem response = transport.newItem();
    AttributeItem details = transport.newItem();
    transport.invoke("rsbProfile", request, this, response, details);
  }
  
  @Override
  public Vector getAttributeNames(String pattern, boolean flag)
  {
    Vector names = new Vector();
    // A null pattern matches everything, and a filter other than "*" replaces the caller's
    // pattern, so a child's filter always wins.
    if (pattern == null) {
      pattern = "*";
    }
    if (!filter.equals("*")) {
      pattern = filter;
    }
    try
    {
      AttributeItem request = transport.newItem();
      request.setAttribute("action", "get");
      
      AttributeItem response = transport.newItem();
      AttributeItem details = transport.newItem();
      transport.invoke("rsbProfile", request, this, response, details);
    }
    catch (Exception ignored) {}
    Enumeration keys = profiles.keys();
    while (keys.hasMoreElements())
    {
      String key = (String)keys.nextElement();
      if ((WildcardMatcher.matches(key, pattern)) && (WildcardMatcher.matches(key, filter))) {
        names.add(key);
      }
    }
    return names;
  }
  
  @Override
  public void onResponse(ServiceClient client, AttributeItem response)
    throws CatalogException
  {
    Vector keys = response.findNames("profile:*");
    // The table is cleared before refilling, so profiles absent from the latest reply disappear. A
    // key "profile:home" is stored as "home".
    profiles.clear();
    for (int i = 0; i < keys.size(); i++)
    {
      String key = (String)keys.elementAt(i);
      String value = response.getValue(key);
      String profileName = key.substring("profile:".length());
      profiles.put(profileName, value);
    }
  }
}
