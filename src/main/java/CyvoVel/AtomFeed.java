/*
 * Builds and reads an Atom feed held as a tree of XmlElement nodes under a root named "feed". Each
 * getter and setter passes a slash-separated path, optionally ending in "@attribute", to getValue,
 * setValue or removeValue, which walk the tree from root. setValue creates missing elements, while
 * an empty value removes the target and prunes ancestors left empty. Title, subtitle and rights
 * also carry a type attribute mapped to the codes 0 text, 1 html and 2 xhtml, with a per-field
 * default used when the attribute is absent. writeTo serializes root's children, writing all
 * non-entry elements first and then the entry elements, and escapes text according to each
 * element's type.
 */
package CyvoVel;

import java.util.StringTokenizer;
import java.util.Vector;

public class AtomFeed extends XmlDocumentBase {
	
	private int contentType = 0;
	
	/**
	 * Type codes returned when the matching element has no type attribute; the setXxxType methods
	 * store them and setTitle, setSubtitle and setRights read them back through the getters.
	 */
	private int rightsTypeDefault = 0; 
	private int subtitleTypeDefault = 0;
	private int titleTypeDefault = 0;
    private XmlElement root = null;
	
    public boolean validating = false;

	public AtomFeed()
	{
	    root = new XmlElement();
		root.setLocalName("feed");
	}
	
    /**
     * Replaces the whole tree, so every later getter, setter and writeTo works on the new element.
     */
    public void setRoot(XmlElement e)
    {
        root = e;
    }   
    
    public XmlElement getRoot()
    {
        return root;
    }	  
	
    /**
     * Linear search by exact name that returns the first matching attribute, or null when there is
     * none.
     */
    protected XmlAttribute findAttribute(Vector v, String name)
    {
        for (int i = 0; i < v.size(); i++)
        {
            if (((XmlAttribute)v.elementAt(i)).getName().equals(name))
                return (XmlAttribute)v.elementAt(i);
        }
        return null;
    }
    
	/**
	 * Splits a path such as "title@type" at the "@" into a direct child of root and an attribute
	 * name, then returns -1 when either is missing or the parsed type code otherwise. Callers must
	 * pass a path that contains "@".
	 */
	private int lookupType(String path)
	{
		XmlElement current = root;
		XmlElement e;
		String tokenName = "";
		tokenName = path.substring(path.indexOf("@") + 1);
		e = current.findChild(path.substring(0,path.indexOf("@")));
		if (e == null || findAttribute(e.attributes,tokenName) == null)
			return -1;
        return parseType(findAttribute(e.attributes,tokenName).getValue());
	}
	
	/**
	 * Follows each path segment from root and returns "" as soon as a step is missing, so an
	 * absent path never throws here. For "author/name" it finds author, then name, and returns
	 * that element's text; for "link@href" it returns the href attribute of the first link child.
	 */
	protected String getValue(String property)
    {
		String[] path = StringUtil.split(property, "/");
		
		//start at the root
		XmlElement current = root;
		XmlElement e;
		String tokenName = "";
		
		for (int i = 0; i < path.length;i++)
		{
			String token = path[i];
			int location = token.indexOf("@");
			// Requiring a position above zero means a segment that starts with "@" is looked up as
			// a plain child name.
			if (location > 0 ) //element attribute in token
			{
                // A "[" before the "@" opens an attribute predicate, as in link[@rel='self']@href.
                if (StringUtil.substring(token, location - 1, location).equals("[") )
                {
                    // In the predicate form the attribute to read follows the second "@". For
                    // link[@rel='self']@href the first "@" is at 5 and the second at 17, giving
                    // the attribute href and the search path link[@rel='self'] for findPath.
                    int location2 = token.indexOf("@", location + 1);
                    if (location2 > location)
                    {
                        location2 = token.indexOf("@", location + 1);
                        tokenName = StringUtil.substringFrom(token,location2 + 1);
                        String pathTosearchForEAtr = StringUtil.substring(token,0,location2);
                        StringTokenizer st = new StringTokenizer(pathTosearchForEAtr, "/");
                        
                        if (st.hasMoreTokens() && current != null)
                        {
                            e = current.findPath(st,false);
                            current = e;
                        } 
                    }
                }
                else
                {
                    tokenName = StringUtil.substringFrom(token, location + 1);
                    e = current.findChild(StringUtil.substring(token,0,location));
                    current = e;
                }
			}
			else //no attributes
			{
				e = current.findChild(token);
				current = e;
			}
			if (current == null)
				return "";
		}
		
		// An attribute name taken from any segment makes the result that attribute's value on the
		// final element, or "" when the attribute is absent.
		if (tokenName.length() > 0)
		{
			if  (findAttribute(current.attributes,tokenName) == null )
				return "";
            return findAttribute(current.attributes,tokenName).getValue();
		}
		
		return current.getText();
	}
	
    public String getAuthorEmail()
    {
        return getValue("author/email");
    }
    public String getAuthorName()
    {
        return getValue("author/name");
    }
    public String getAuthorUri()
    {
        return getValue("author/uri");
    }

	
    public String getCategoryLabel()
    {
        return getValue("category@label");
    }
    
    public String getCategoryScheme()
    {
        return getValue("category@scheme");
    }
    
    public String getCategoryTerm()
    {
        return getValue("category@term");
    }
	
	public String getContributorEmail()
    {
        return getValue("contributor/email");
    }
    public String getContributorName()
    {
        return getValue("contributor/name");
    }
    public String getContributorUri()
    {
        return getValue("contributor/uri");
    }

    public String getGenerator()
    {
        return getValue("generator");
    }
    
    public String getIcon()
    {
        return getValue("icon");
    }
    
    public String getId()
    {
        return getValue("id");
    }   
    
    public String getLinkHref()
    {
        return getValue("link@href");
    }
    
    public String getLinkHreflang()
    {
        return getValue("link@hreflang");
    }
    
    public String getLinkLength()
    {
        return getValue("link@length");
    }
    
    public String getLinkRel()
    {
        return getValue("link@rel");
    } 
    
    public String getLinkTitle()
    {
        return getValue("link@title");
    } 
    
    public String getLinkType()
    {
        return getValue("link@type");
    }

    public String getLogo()
    {
        return getValue("logo");
    }

    public String getRights()
    {
        return getValue("rights");
    }
    
    public int getRightsType()
    {
    	// An existing type attribute takes precedence over the stored default.
    	int type = lookupType("rights@type");
    	if (type == -1)
    		return rightsTypeDefault;
    	return type;
    }
   
    public String getSubtitle()
    {
        return getValue("subtitle");
    } 
    
    public int getSubtitleType()
    {
    	int type = lookupType("subtitle@type");
    	if (type == -1)
    		return subtitleTypeDefault;
    	return type;
    }
    
    public String getTitle()
    {
        return getValue("title");
    } 
    
    public int getTitleType()
    {
    	int type = lookupType("title@type");
    	if (type == -1)
    		return titleTypeDefault;
    	return type;
    }
    
    public String getUpdated()
    {
        return getValue("updated");
    }         
    
    
    public void setAuthorEmail(String v)
    {
    	setValue("author/email", v);
    }
    public void setAuthorName(String v)
    {
    	setValue("author/name", v);
    }
    public void setAuthorUri(String v)
    {
    	setValue("author/uri", v);
    }
    
    public void setCategoryLabel(String v)
    {
    	setValue("category@label", v);  
    }
    
    public void setCategoryScheme(String v)
    {
    	setValue("category@scheme", v); 
    }
    
    public void setCategoryTerm(String v)
    {
    	setValue("category@term", v);  
    }
    
    public void setContributorEmail(String v)
    {
    	setValue("contributor/email", v);
    }
    public void setContributorName(String v)
    {
    	setValue("contributor/name", v);
    }
    public void setContributorUri(String v)
    {
    	setValue("contributor/uri", v);
    }
    
    public void setGenerator(String v)
    {
    	setValue("generator", v); 
    }
    
    public void setIcon(String v)
    {
    	setValue("icon", v); 
    }
    
    public void setId(String v)
    {
    	setValue("id", v); 
    }
    
    public void setLinkHref(String v)
    {
    	setValue("link@href", v); 
    }
    
    public void setLinkHreflang(String v)
    {
    	setValue("link@hreflang", v); 
    }
    
    public void setLinkLength(String v)
    {
    	setValue("link@length", v); 
    }
    
    public void setLinkRel(String v)
    {
    	setValue("link@rel", v); 
    } 
    
    public void setLinkTitle(String v)
    {
    	setValue("link@title", v);  
    } 
    
    public void setLinkType(String v)
    {
    	setValue("link@type", v); 
    }
    
    public void setLogo(String v)
    {
    	setValue("logo", v);  
    }
    
    public void setRights(String v)
    {
    	setValue("rights", v);
    	// removeValue does not prune an element that still has a type attribute, so an empty value
    	// passes true here to remove the rights element outright. Because the element is then
    	// gone, no type attribute is written back.
    	this.setTypeAttribute("rights@type", this.getRightsType(), v.length() == 0);
    }
    
    public void setRightsType(int value)
    {
    	// The attribute is written only if a rights element already exists; when it doesn't, the
    	// stored default is what setRights later reads through getRightsType and writes.
    	this.rightsTypeDefault = value;
    	this.setTypeAttribute("rights@type", value, false);
    }

    public void setSubtitle(String v)
    {
    	setValue("subtitle", v); 
    	this.setTypeAttribute("subtitle@type", this.getSubtitleType(), v.length() == 0);
    } 
    
    public void setSubtitleType(int value)
    {
    	this.subtitleTypeDefault = value;
    	this.setTypeAttribute("subtitle@type", value, false);
    }
    
    public void setTitle(String v)
    {
    	setValue("title", v);   
    	this.setTypeAttribute("title@type", this.getTitleType(), v.length() == 0);
    } 
    
    public void setTitleType(int value)
    {
    	this.titleTypeDefault = value;
    	this.setTypeAttribute("title@type", value, false);
    }
    
    public void setUpdated(String v)
    {
    	setValue("updated", v); 
    }
    
    /**
     * Only adds or updates the attribute on an existing direct child of root and never creates the
     * element itself.
     */
    private void setTypeAttribute(String path,int value, boolean removeElement)
    {
        XmlElement current = root;
        XmlElement e;
		String tokenName = "";
		tokenName = path.substring(path.indexOf("@") + 1);
		String tagName = path.substring(0,path.indexOf("@"));
		
		// Removing the child first makes the lookup below find nothing, so no attribute is
		// recreated on a cleared element.
		if (removeElement && root.findChild(tagName)!=null)
			root.removeChild(tagName);

        if (current.findChild(tagName) != null)
		{
			e = current.findChild(tagName);
			XmlAttribute attr = findAttribute(e.attributes, tokenName);
			if (attr == null)
			{
				attr = new XmlAttribute(tokenName, "", "", typeName(value));
				e.attributes.add(attr);                                      
			}
			else
				attr.value = typeName(value);
		}
    }
	
    /**
     * An empty value delegates to removeValue, so propertyValue must not be null. Otherwise each
     * segment is resolved through findElement, and missing elements are created in the Atom
     * namespace. On an empty feed, "author/email" creates author and then email and sets the text
     * on email.
     */
    public void setValue(String property, String propertyValue)
    {
		if (propertyValue.length() == 0)
		{
			removeValue(property);
			return;
		}
		
		String[] path = StringUtil.split(property,"/");
		XmlElement current = root;
		XmlElement e;
		String tokenName = "";
		
		for (int i = 0; i < path.length;i++)
		{
			String token = path[i];
            // The attribute name is kept until after the loop and the segment is reduced to its
            // element name.
            if (token.indexOf("@") > 0) //attribute
            {
                tokenName = token.substring(token.indexOf("@") + 1);
                token = token.substring(0,token.indexOf("@"));
            }
                            
		    if (findElement(token, current) != null)
		    {
		        e = findElement(token, current);
		        current =  e;
		    }
		    else
		    {
		        e = new XmlElement();
		        e.setName("", token , "http://www.w3.org/2005/Atom");
		        current.addChild(e);
			    // Since no child with this name existed, the first child found by that name is the
			    // one just added.
			    current = current.findChild(token);
		    }
		}
		// With an attribute target, only the attribute is set and the element's text is left as it
		// was.
		if (tokenName.length() > 0)
		{
			XmlAttribute attr = findAttribute(current.attributes,tokenName);
			if (attr == null)
			{
                attr = new XmlAttribute(tokenName, "", "", propertyValue);
                current.attributes.add(attr);                                      
			}
			else
                attr.value = propertyValue;
				
			return;
		}	
	    current.setText(propertyValue);
    }
	/**
	 * Walks the path without creating anything and returns silently when an element or the named
	 * attribute is missing.
	 */
	private void removeValue(String property)
	{
		String[] path = StringUtil.split(property, "/");
		
		//start at the root
		XmlElement current = root;
		XmlElement e;
		String tokenName = "";
		
		for (int i = 0; i < path.length;i++)
		{
			String token = path[i];
            if (token.indexOf("@") > 0) //attribute
            {
                tokenName = token.substring(token.indexOf("@") + 1);
                token = token.substring(0,token.indexOf("@"));
            }
            e = current.findChild(token);
            if (e == null)
                return;
            current = e;
		}
      	if (tokenName.length() > 0  )
	    {
			XmlAttribute attr = findAttribute(current.attributes,tokenName);
			
			if (attr == null)
				return;
				
	    	current.attributes.remove(attr);
		}		
		
		// remove elements left empty, walking up towards the root
		for (int i=path.length-1;i >= 0;i--){
			if (current.getChildCount() == 0 && current.attributes.size() == 0)
			{
				e = current;
				current = current.getParent();
				current.removeChild(e);
			}
			else
				break;
		}		
	}


	
    /**
     * "name[n]" selects the n-th child with that name, counting from 1, and the index must end the
     * string. If fewer exist, new elements with an empty namespace are appended until the n-th
     * exists. For example, "link[3]" with one link appends two and returns the last one. A
     * non-numeric index throws NumberFormatException.
     */
    private XmlElement findElement(String name,XmlElement el)
    {
        if (name.indexOf("[") > -1)
        {
        	String tokenName = name.substring(0,name.indexOf("["));
            int number = 1;
            boolean found = false;
            
            int indx = Integer.parseInt(name.substring(name.indexOf("[") + 1,name.length() - 1));
            
            XmlElement result = null;
            for (int i = 0; i  < el.getChildCount(); i++)
            {
                
                if (el.getChild(i).hasName(tokenName))
                {
                    if (number == indx)
                    {
                        found = true;
                        result = el.getChild(i);
                        break;
                    }
                    number++;
                }
            }
            if (! found)
            {
                for (; number <= indx; number++)
                {
                    result = new XmlElement();
                    result.setName("", tokenName, "");                
                    el.addChild(result);
                }
            }
            return result;
        } 
           

        return el.findChild(name);
    }

	/**
	 * Writes only root's children, never a feed tag itself. The two passes put entry elements
	 * after every other child, whatever order they were added in.
	 */
	public void writeTo(ByteBuffer buffer)
	{
		writeElements(root,buffer,"\t",false);
		//write the entry after the rest of the elments.
		writeElements(root,buffer,"\t",true);
	}
    
    private void writeElements(XmlElement e,ByteBuffer buffer, String tabs, boolean isEntry)
    {
        for (int i = 0; i < e.getChildCount(); i++)
        {
            XmlElement child = e.getChild(i);
            
            // The entry filter applies only to root's direct children; nested elements are all
            // written in each pass.
            if (e == root && isEntry == false && "entry".equalsIgnoreCase(child.getName()))
            	continue;
            
            if (e == root && isEntry == true && !"entry".equalsIgnoreCase(child.getName()))
            	continue;
            
            buffer.append("\r\n" + tabs + "<" + child.getName());
            for (int j = 0; j < child.attributes.size(); j++)
            {
                XmlAttribute attr = child.attributes.elementAt(j);
				
				String attToWrite = attr.getName();
				
				if (attr.getPrefix().length() > 0)
					attToWrite = attr.getPrefix() + ":" + attr.getName();
                
                // Attribute values are escaped including double quotes, because they sit inside
                // double-quoted values.
                buffer.append(" " + attToWrite + "=" + "\"" + escapeXml(attr.getValue(),true) + "\"");
            }
        
            // An element with neither children nor text is written self-closing.
            if (child.getChildCount() == 0  && child.getText().length() == 0)
                buffer.append("/>");
            else
            {
                buffer.append(">");
                // When an element has children, its own text is not written.
                if (child.getChildCount() > 0)
                {
                    writeElements(child,buffer,tabs + "\t",isEntry);
                    buffer.append("\r\n" + tabs + "</" + child.getName() + ">");
                }
                else if (child.getText().length() > 0)
                {
					//write the content but no children.
                	writeContent(child,buffer);
                    buffer.append("</" + child.getName() + ">");
                }
            }
        }                  
    }
	
	/**
	 * Without a type attribute, and for text or html, the text is escaped, so html markup comes
	 * out as entities. xhtml content is written unescaped.
	 */
	private void writeContent(XmlElement e, ByteBuffer buffer)
	{
		//determine the type="xhtml"
		
        if (findAttribute(e.attributes,"type") == null)
        {
        	buffer.append(escapeXml(e.getText(),false));
        }
		else
		{
			switch (parseType(findAttribute(e.attributes,"type").getValue()))
			{
			
				case 1: //html
				case 0: //text
					buffer.append(escapeXml(e.getText(),false));
					break;
				case 2: //xhtml
					//check for a <div> tag. If none, add one.
					String content = e.getText();
					// Content is wrapped unless "div" appears before its first ">". For example,
					// "<p>hi</p>" has no div and gets wrapped, while "<div>x</div>" has div at 1
					// before ">" at 4 and is kept as it is.
					if (content.indexOf("div") < 0 || content.indexOf(">") < content.indexOf("div")) //no div or after the first >
						content = "<div xmlns=\"http://www.w3.org/1999/xhtml\">" + content + "</div>";
					
					buffer.append(content);
					break;
				default:
					buffer.append(e.getText());
					break;
			}
		}
	}

	/**
	 * Escapes <, & and > in every case but double quotes only when dquoteMatters is true;
	 * apostrophes are left as they are.
	 */
	private static String escapeXml(String data,boolean dquoteMatters)
	{
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < data.length(); i++)
		{
			char c = data.charAt(i);
			switch(c)
			{
            case '<':
             result.append("&lt;");
             break;
            case '&':
             result.append("&amp;");
             break;
            case '>':
             result.append("&gt;");
             break;
            case '"':
				if (dquoteMatters)
					result.append("&quot;");
				else
					result.append(c);
				break;
            default:
				result.append(c);
				break;
			}
		}
		return result.toString();
	}
	
	/**
	 * Any code other than 0, 1 or 2 yields "", which is then written as an empty type attribute.
	 */
	private String typeName(int value)
	{
		switch (value)
		{
			case 1: //html
				return "html";
			case 0: //text
				return "text";
			case 2:	
				return "xhtml";
			default:
				return "";
		}	
	}
	/**
	 * Matching ignores case, and any value other than html or xhtml, including text or an unknown
	 * word, gives 0.
	 */
	private int parseType(String type)
	{
	    if (type.equalsIgnoreCase("html"))
			return 1;
		else if (type.equalsIgnoreCase("xhtml"))
			return 2;
		else
			return 0;
	}
	
	/**
	 * Deep-copies the element tree so the clone and the original share no elements; the int
	 * defaults come across through super.clone.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
			AtomFeed copy = (AtomFeed) super.clone();
			copy.root = root.copy(null);
			return copy;
	}		
}
