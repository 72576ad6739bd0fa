/*
 * Turns an XSD schema into a TransactionSetDef tree. Either entry point parses the schema into the
 * shared document field, locates the root element, names the result after it and walks its
 * complexType/sequence. Element children whose name contains loopMarker become LeafNode children
 * that recurse the same way; the others become CompositeNode children whose own element children
 * are read as SchemaType fields, complex or simple, following ref and type links to global
 * declarations. Global lookups go through document.select and document.selected, so each selection
 * must be read before the next select, and one instance parses one schema at a time.
 */
package CyvoVel;

import java.io.InputStream;
import java.util.StringTokenizer;
import java.util.Vector;

public class XsdSchemaParser extends XmlDocumentBase
{
  private XmlDocument document;
  /**
   * Substring that sends an element to parseLeafElement, matched case-sensitively; rootElement,
   * when set, names the global element to start from instead of the schema annotation.
   */
  private String loopMarker = "Loop";
  private String rootElement = "";

  public XsdSchemaParser() { }

  public void setLoopMarker(String s) { loopMarker = s;}
  public void setRootElement(String s) { rootElement = s;}
  
  
  /**
   * Same flow as parse(InputStream), reading from a string.
   */
  public TransactionSetDef parseString(String xml) throws ComponentException {
    TransactionSetDef fileDef = new TransactionSetDef();
    document = new XmlDocument(null, new Object());
    document.setNamespaceAware(true);
    document.parse(xml);
    XmlElement rootElement = findRootElement(fileDef);
  	
  	fileDef.setName(getAttribute(rootElement, "name"));
    parseSequence(fileDef, rootElement);
    
    return fileDef;
  }

  public TransactionSetDef parse(InputStream in) throws ComponentException
  {
    document = new XmlDocument(null, new Object());
    document.setNamespaceAware(true);
    document.load(in);
    
    TransactionSetDef fileDef = new TransactionSetDef();
    XmlElement rootElement = findRootElement(fileDef);
    fileDef.setName(getAttribute(rootElement, "name"));
    parseSequence(fileDef, rootElement);

    return fileDef;
  }
  
  
  // parses complexType / sequence / elements
  private void parseSequence(Segment parent, XmlElement context) throws ComponentException
  {
    XmlElement xs = context;
    // Given an element, the sequence is looked up under its complexType; any other element is
    // taken as the sequence itself. A missing complexType/sequence, as with xs:all or xs:choice,
    // raises error 1099.
    if (xs.getTagName().equals("element"))
    {
      xs = xs.findChild("complexType/sequence");
    }
    if (xs == null)
    {
      throw new ComponentException(1099, "Complex Types with xs:all or xs:choice are not supported at this time.");
    }

    // Only element children are read, in document order, and ref elements are resolved through the
    // global declaration.
    for (XmlElement curr = xs.getFirstChild(); curr != null; curr = curr.getNextSibling())
    {
      if (curr.getTagName().equals("element"))
      {
        if (getAttribute(curr, "ref") != null)
        {
          parseRefElement(parent, curr);
        }
        else
        {
          parseElement(parent, curr);
        }
      }
    }
  }

  // parses an element ref by resolving the referenced global element
  private void parseRefElement(Segment parent, XmlElement refElem)
  {
    // The referenced global element is parsed and added to parent as usual. The ref's own
    // minOccurs and maxOccurs then override it, and its notes do so only when non-blank, so a ref
    // without notes keeps the global element's notes.
    String refName = getAttribute(refElem, "ref");
    String path = "/schema/element[@name='"+ refName +"']";
    document.select(path);
    
    XmlElement elem = document.selected;
    
    Segment seg = parseElement(parent, elem);
    seg.setMinOccurs(getMinOccurs(refElem));
    seg.setMaxOccurs(getMaxOccurs(refElem));
    
    String notes = getNotes(refElem);
    if (!StringUtil.isBlank(notes))
    {
      seg.setValue(notes);
    }
  }

  private Segment parseElement(Segment parent, XmlElement elem)
  {
    Segment seg = null;
    String name = getAttribute(elem, "name");
    // With the default marker, a name like N1Loop gives a LeafNode; other names give a
    // CompositeNode whose base name is cut at the first underscore.
    if (containsLoopMarker(name))
    {
      seg = parseLeafElement(parent, elem);
    }
    else
    {
      CompositeNode node = parseComplexElement(parent, elem);
      node.setBaseName(stripSuffix(node.getName()));
      seg = node;
    }
    return seg;
  }

  private LeafNode parseLeafElement(Segment parent, XmlElement elem)
  {
    LeafNode leaf = new LeafNode();
    leaf.setName(getAttribute(elem, "name"));
    leaf.setMinOccurs(getMinOccurs(elem));
    leaf.setMaxOccurs(getMaxOccurs(elem));
    leaf.setValue(getNotes(elem));
    // The leaf collects its own child segments first and is then added to parent.
    parseSequence(leaf, elem);
    parent.addChild(leaf);
    return leaf;
  }
  
  // complexElement / sequence / element ref / simpleType
  private CompositeNode parseComplexElement(Segment parent, XmlElement elem)
  {
    CompositeNode node = new CompositeNode();
    node.setName(getAttribute(elem, "name"));
    node.setMinOccurs(getMinOccurs(elem));
    node.setMaxOccurs(getMaxOccurs(elem));
    node.setValue(getNotes(elem));

    // Each element child becomes a field, and the rules come from the element's own annotation.
    XmlElement sequence = elem.findChild("complexType/sequence");
    for (XmlElement curr = sequence.getFirstChild(); curr != null; curr = curr.getNextSibling())
    {
      if (curr.getTagName().equals("element"))
      {
        SchemaType pe = parseParticle(curr);
        node.addField(pe);
      }
    }
    parseRules(node, elem);

    parent.addChild(node);

    return node;
  }

  private void parseRules(CompositeNode node, XmlElement elem)
  {
    // Without annotation/appinfo/recordInfo there are no rules; otherwise each Rule child becomes
    // a ValidationRule, in document order.
    XmlElement recordInfo = findRecordInfo(elem);
    if (recordInfo == null)
    {
      return;
    }

    for (XmlElement curr = recordInfo.getFirstChild(); curr != null; curr = curr.getNextSibling())
    {
      if (curr.getTagName().equals("Rule"))
      {
        ValidationRule rule = parseRule(curr);
        node.addRule(rule);
      }
    }
  }
  
  private XmlElement findRecordInfo(XmlElement elem)
  { 
    String path = "annotation/appinfo/recordInfo";
    StringTokenizer st = new StringTokenizer(path, "/");
    return elem.findPath(st, false);
  }

  private ValidationRule parseRule(XmlElement elem)
  {
    ValidationRule rule = new ValidationRule();
    // The qualifier attribute picks the rule type, and each Subject child adds its name attribute
    // as a subject.
    rule.setRuleType(getDesignatorCode(getAttribute(elem, "qualifier")));

    for (XmlElement curr = elem.getFirstChild(); curr != null; curr = curr.getNextSibling())
    {
      if (curr.getTagName().equals("Subject"))
      {
        rule.addSubject(getAttribute(curr, "name"));
      }
    }
  
    return rule;
  }
  
  
  /**
   * X12 designator names are matched exactly and EFACT dependency notes by prefix, so
   * EFACT_DependencyNote_D3_x gives 3; anything else gives 0.
   */
  private int getDesignatorCode(String value)
  {
    if ("X12ConditionDesignatorX_Paired".equals(value))
    {
      return 2;
    }
    if ("X12ConditionDesignatorX_Required".equals(value))
    {
      return 3;
    }
    if ("X12ConditionDesignatorX_Exclusion".equals(value))
    {
      return 1;
    }
    if ("X12ConditionDesignatorX_Conditional".equals(value))
    {
      return 5;
    }
    if ("X12ConditionDesignatorX_ListConditional".equals(value))
    {
      return 6;
    }
  
    if (value.startsWith("EFACT_DependencyNote_D1")) return 1;
    if (value.startsWith("EFACT_DependencyNote_D2")) return 2;
    if (value.startsWith("EFACT_DependencyNote_D3")) return 3;
    if (value.startsWith("EFACT_DependencyNote_D4")) return 4;
    if (value.startsWith("EFACT_DependencyNote_D5")) return 5;
    if (value.startsWith("EFACT_DependencyNote_D6")) return 6;
    if (value.startsWith("EFACT_DependencyNote_D7")) return 7;
    
    return 0;
  }
  
  
  private SchemaType parseParticle(XmlElement elem)
  {
    // The order is ref first, then type, then an inline declaration, so an element with both ref
    // and type follows the ref.
    if (getAttribute(elem, "ref") != null)
    {
      return parseReference(elem);
    }
    if (getAttribute(elem, "type") != null)
    {
      return parseTypedElement(elem);
    }
    return parseInlineElement(elem);
  }

  // name=.. type=.. minOccurs/maxOccurs?
  private SchemaType parseTypedElement(XmlElement elem)
  {
    SchemaType fld = null;
    String type = getAttribute(elem, "type");
    ValidationRule rule = null;
    
    
    // A global complexType of that name is tried before a simpleType, and the rules come from the
    // referencing element, not from the type.
    String path = "/schema/complexType[@name='" + type + "']";
    if (document.exists(path))
    {
      fld = parseComplexType(document.selected);
      parseRules((ComplexSchemaType) fld, elem);
    }
    else
    {
      path = "/schema/simpleType[@name='" + type + "']";
      document.select(path);
      SimpleSchemaType sf = parseSimpleType(document.selected, null);
      // Overrides the base type that parseSimpleType derived, using the type name itself: type
      // X12_AN gives 3.
      sf.setBaseType(mapDataType(type));
      fld = sf;
    }
    fld.setName(getAttribute(elem, "name"));
    fld.setMinOccurs(getMinOccurs(elem));
    fld.setMaxOccurs(getMaxOccurs(elem));
    
    String notes = getNotes(elem);
    if (!StringUtil.isBlank(notes))
    {
      fld.setNotes(notes);
    }
    return fld;
  }

  // element name=... minOccurs maxOccurs annotation? complexType simpleType
  private SchemaType parseInlineElement(XmlElement elem)
  {
    SchemaType fld = null;
    ValidationRule rule = null;

    // A nested complexType wins over a nested simpleType; the simple branch also passes the
    // annotation, so a data type can come from STD_Info.
    XmlElement ctypeElem = elem.findChild("complexType");
    if (ctypeElem != null)
    {
      fld = parseComplexType(ctypeElem);
      parseRules((ComplexSchemaType) fld, elem);
    }
    else
    {
      XmlElement stypeElem = elem.findChild("simpleType");
      XmlElement annotElem = elem.findChild("annotation");
      fld = parseSimpleType(stypeElem, annotElem);
    }
    fld.setName(getAttribute(elem, "name"));
    fld.setMinOccurs(getMinOccurs(elem));
    fld.setMaxOccurs(getMaxOccurs(elem));
    // Notes are set here even when empty, unlike the typed and ref paths, which skip blank notes.
    fld.setNotes(getNotes(elem));
    
    return fld;
  }

  // has minOccurs and maxOccurs
  private SchemaType parseReference(XmlElement elem)
  {
    String refName = getAttribute(elem, "ref");
    String path = "/schema/element[@name='" + refName + "']";
    document.select(path);

    // The global element is resolved through parseParticle, so chains of refs are followed; the
    // reference's occurrence counts replace the target's.
    SchemaType st = parseParticle(document.selected);
    st.setMinOccurs(getMinOccurs(elem));
    st.setMaxOccurs(getMaxOccurs(elem));
    
    String notes = getNotes(elem);
    if(!StringUtil.isBlank(notes))
    {
      st.setNotes(notes);
    }
    
    return st;
  }

  private ComplexSchemaType parseComplexType(XmlElement elem)
  {
    ComplexSchemaType ct = new ComplexSchemaType();
    ct.setName(getAttribute(elem, "name"));
    ct.setMinOccurs(getMinOccurs(elem));
    ct.setMaxOccurs(getMaxOccurs(elem));

    // A complexType without a direct sequence child yields a type with no fields.
    XmlElement sequence = elem.findChild("sequence");
    if (sequence != null)
    {
      for (XmlElement node = sequence.getFirstChild(); node != null; node = node.getNextSibling())
      {
        if (node.getTagName().equals("element"))
        {
          SchemaType fld = parseParticle(node);
          ct.addField(fld);
        }
      }
    }
    
    return ct;
  }
  
  /**
   * Same scan as the CompositeNode overload, adding the rules to a complex field type.
   */
  private void parseRules(ComplexSchemaType ct, XmlElement elem)
  {
    XmlElement recordInfo = findRecordInfo(elem);
    if (recordInfo == null)
    {
      return;
    }

    for (XmlElement curr = recordInfo.getFirstChild(); curr != null; curr = curr.getNextSibling())
    {
      if (curr.getTagName().equals("Rule"))
      {
        ValidationRule rule = parseRule(curr);
        ct.addRule(rule);
      }
    }
  }

  
  private SimpleSchemaType parseSimpleType(XmlElement elem, XmlElement annot)
  {
    SimpleSchemaType sf = new SimpleSchemaType();
    
    XmlElement restrict = elem.findChild("restriction");
    parseFacets(sf, restrict);
    
    // The restriction base decides the type; STD_Info's DataType is tried only when that maps to 0
    // and an annotation was given.
    int baseType = mapDataType(getAttribute(restrict, "base"));
    if (annot != null && baseType == 0)
    {
      XmlElement stdInfo = annot.findChild("appinfo/STD_Info");
      if (stdInfo != null)
      {
        baseType = mapDataType(getAttribute(stdInfo, "DataType"));
      }
    }
    sf.setBaseType(baseType);
    // These counts are read from the simpleType element and default to 1; the callers then set the
    // element's own counts.
    sf.setMinOccurs(getMinOccurs(elem));
    sf.setMaxOccurs(getMaxOccurs(elem));

    return sf;
  }
  
  private String getNotes(XmlElement elem)
  {
    // recordInfo notes take precedence over fieldInfo notes; with neither, or a null element, the
    // result is an empty string, while an info element without a notes attribute gives null.
    if(elem != null)
    {
      XmlElement recordInfo = elem.findChild("annotation/appinfo/recordInfo");
      if(recordInfo != null)
      {
        return getAttribute(recordInfo, "notes");
      }
      
      XmlElement fieldInfo = elem.findChild("annotation/appinfo/fieldInfo");
      if(fieldInfo != null)
      {
        return getAttribute(fieldInfo, "notes");
      }
    }
    
    return "";
  }

  private void parseFacets(SimpleSchemaType sf, XmlElement restrict)
  {
    // Only the enumeration, minLength and maxLength facets are read, and length values must be
    // integers or parseInt throws.
    for (XmlElement curr = restrict.getFirstChild(); curr != null; curr = curr.getNextSibling())
    {
      String facet = curr.getTagName();
      if (facet.equals("enumeration"))
      {
        sf.addEnumeration(getAttribute(curr, "value"));
      }
      else if (facet.equals("minLength"))
      {
        sf.setMinLength(Integer.parseInt(getAttribute(curr, "value")));
      }
      else if (facet.equals("maxLength"))
      {
        sf.setMaxLength(Integer.parseInt(getAttribute(curr, "value")));
      }
    }
  }

  private boolean containsLoopMarker(String name)
  {
    if (name.indexOf(loopMarker) >= 0)
    {
      return true;
    }
    return false;
  }

  // strips everything from the first underscore on
  private String stripSuffix(String name)
  {
    // The pos > 0 test keeps a name that starts with an underscore whole: BEG_Beginning gives BEG,
    // while _X stays _X.
    int pos = name.indexOf('_');
    if (pos > 0)
    {
      return name.substring(0, pos);
    }
    return name;
  }

  private int getMinOccurs(XmlElement elem)
  {
    // A missing or empty minOccurs defaults to 1.
    String minOccurs = getAttribute(elem, "minOccurs");
    if (minOccurs == null || minOccurs.length() == 0)
    {
      return 1;
    }
    return Integer.parseInt(minOccurs);
  }

  private int getMaxOccurs(XmlElement elem)
  {
    // A missing or empty maxOccurs means 1 and unbounded means -1; any other value goes to
    // parseInt, which throws on non-numbers.
    String maxOccurs = getAttribute(elem, "maxOccurs");
    if (maxOccurs == null || maxOccurs.length() == 0)
    {
      return 1;
    }
    if (maxOccurs.equals("unbounded"))
    {
      return -1;
    }
    return Integer.parseInt(maxOccurs);
  }


  private XmlElement findRootElement(TransactionSetDef fileDef)
  {
    String path = "";
    
    // A configured root element name bypasses the schema annotation, and a failing select is
    // reported as error 207.
    if(!(rootElement.equalsIgnoreCase("")))
    {
      try
      {
        path = "/schema/element[@name='" + rootElement +"']";
        document.select(path);
      }
      catch(Exception e)
      {
        throw new ComponentException(207, "Invalid XPath: " + path + ". Failed to find transaction set root element, try config 'XsdRootElement'");
      }      
      return document.selected;
    }
    else
    {
      path = "/xs:schema/xs:annotation/xs:appinfo/schemaInfo[@standard='EDI']";
      
      try
      {
        document.select(path);
      }
      catch(Exception e)
      {
        throw new ComponentException(207, "Invalid XPath: " + path + ". Failed to find transaction set root element, try config 'XsdRootElement'");
      }
      
      // With no configured name, metadata read after selecting the EDI schemaInfo gives the
      // standards version, the document type and the name of the root element.
      fileDef.setStandardsVersion(document.getMetaValue("standards_version"));
      fileDef.setDocumentType(document.getMetaValue("document_type"));
      String rootRef = document.getMetaValue("root_reference");
                
      if (fileDef.getDocumentType() == null || fileDef.getDocumentType().length() == 0)
      {
        // Without a document type, one is cut from the root name after the version and one
        // separator, up to the next underscore: version X12_00401 with root X12_00401_850 gives
        // 850, and EFACT_D96A with EFACT_D96A_ORDERS_EAN008 gives ORDERS.
        String name = fileDef.getStandardsVersion();
        String prefix = rootRef.substring(rootRef.indexOf(name) + name.length() + 1);
        int pos = prefix.indexOf('_');
        if (pos > 0)
        {
          prefix = prefix.substring(0, pos);
        }
        fileDef.setDocumentType(prefix);
      }

      path = "/schema/element[@name='" + rootRef + "']";
      document.select(path);
      return document.selected;
    }
  }
  
  
  private String getAttribute(XmlElement elem, String name)
  {
    // Linear scan of the element's attributes by exact name, prefix included; null when the
    // attribute is absent.
    Vector attrs = elem.attributes;
    for (int i = 0; i < attrs.size(); i++)
    {
      XmlAttribute attr = (XmlAttribute) attrs.elementAt(i);
      if (attr.getName().equals(name))
      {
        return attr.getValue();
      }
    }
    return null;
  }

  private int mapDataType(String dtype)
  {
    // The checks run in this order on substrings, so AN gives 3 before the A test is reached, and
    // X12_N0 falls through to 4; names with none of these letters give 0.
    if (dtype.indexOf("ID") >= 0)
    {
      return 1;
    }
    if (dtype.indexOf("AN") >= 0)
    {
      return 3;
    }
    if (dtype.indexOf("A") >= 0)
    {
      return 2;
    }
    if (dtype.indexOf("DT") >= 0)
    {
      return 5;
    }
    if (dtype.indexOf("TM") >= 0)
    {
      return 6;
    }
    if (dtype.indexOf("N") >= 0)
    {
      return 4;
    }
    if (dtype.indexOf("R") >= 0)
    {
      return 7;
    }

    return 0;
  }
}
