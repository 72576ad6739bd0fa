package CyvoVel;

import java.io.StringReader;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Reads and runs the table scripts (NAME.RSD) and procedure scripts (NAME.RSB) of a script catalog.
 * rsb:info gives the table or procedure: each attr a column, each input a procedure parameter, each
 * output a procedure result column. Running a script carries out, in document order, rsb:set,
 * rsb:call and rsb:push, and of the rsb:script method=... blocks only the one whose method the
 * statement kind gives (SELECT GET, INSERT POST, UPDATE MERGE, DELETE DELETE).
 */
public class ScriptEngine {
  /** The script an app table not held by the catalog runs under. */
  public static final String APP_TABLE_SCRIPT = "SYS_DATA.RSD";

  private final KintoneScriptCatalog catalog;
  private final OperationRegistry operations = new OperationRegistry();
  private final List<Runnable> metadataCaches = new ArrayList<Runnable>();

  public ScriptEngine(KintoneScriptCatalog catalog) {
    this.catalog = catalog;
    // Each name here is an op that rsb:call and rsb:push can name in a script.
    operations.register("coreListIndexes", this::listIndexes);
    operations.register("coreClearMetadataCache", context -> {
      for (Runnable clear : metadataCaches) {
        clear.run();
      }
    });
    // This op always fails, whatever its input.
    operations.register("coreInstallLicense", context -> {
      throw new CatalogException("License", "No licence can be installed or activated here.");
    });
    operations.register("rsbProfile", new ProfileService());
  }

  public OperationRegistry getOperations() {
    return operations;
  }

  /** Adds a metadata cache that coreClearMetadataCache clears. */
  public void addMetadataCache(Runnable clear) {
    metadataCaches.add(clear);
  }

  /** The script name of a table: NAME.RSD, or the app-table script when the catalog has none. */
  public String findTableScript(String table) {
    String name = table + ".RSD";
    // Any table without its own NAME.RSD runs under SYS_DATA.RSD, which learns the table name from
    // the Table input.
    return catalog.hasScript(name) ? name : APP_TABLE_SCRIPT;
  }

  public String findProcedureScript(String procedure) throws CatalogException {
    String name = procedure + ".RSB";
    if (!catalog.hasScript(name)) {
      throw new CatalogException("NoSuchProcedure", "The procedure '" + procedure + "' was not found.");
    }
    return name;
  }

  public TableInfo getTableInfo(String table) throws CatalogException {
    return readInfo(parse(findTableScript(table)));
  }

  public TableInfo getProcedureInfo(String procedure) throws CatalogException {
    return readInfo(parse(findProcedureScript(procedure)));
  }

  /** The tables of the catalog, by name, without hidden and internal ones. */
  public List<TableInfo> listTables() throws CatalogException {
    return list(".RSD");
  }

  /** The procedures of the catalog, by name, without hidden and internal ones. */
  public List<TableInfo> listProcedures() throws CatalogException {
    return list(".RSB");
  }

  /** The rsb:script method that serves a statement kind (SELECT, INSERT, UPDATE, DELETE), or null. */
  public static String methodFor(String statementKind) {
    // Case is ignored, so "select" and "Select" both give GET.
    switch (statementKind.toUpperCase()) {
      case "SELECT": return "GET";
      case "INSERT": return "POST";
      case "UPDATE": return "MERGE";
      case "DELETE": return "DELETE";
      default: return null;
    }
  }

  /**
   * Runs a table's script for a statement. objects are handed to each operation ("connection",
   * "query"); input is the statement's item. Gives the pushed rows.
   */
  public List<ParameterRecord> execute(String table, String statementKind, ParameterRecord input,
                                       Map<String, Object> objects) throws CatalogException {
    String scriptName = findTableScript(table);
    Element root = parse(scriptName);
    String method = methodFor(statementKind);
    // The method is checked before anything runs, so an unsupported statement leaves the input
    // untouched.
    if (method == null || !supports(root, method)) {
      throw new CatalogException("NotSupported", statementKind + " statement is not supported by the table " + table + ".");
    }
    // A Table input the caller already gave wins over the table name.
    if (APP_TABLE_SCRIPT.equals(scriptName) && input.get("Table") == null) {
      input.set("Table", table);
    }
    return run(root, method, input, objects);
  }

  /** Runs a procedure's script with its input item. Gives the pushed rows. */
  public List<ParameterRecord> executeProcedure(String procedure, ParameterRecord input,
                                                Map<String, Object> objects) throws CatalogException {
    return run(parse(findProcedureScript(procedure)), null, input, objects);
  }

  private List<TableInfo> list(String suffix) throws CatalogException {
    String[] names = catalog.listScriptNames();
    // Sorted, so tables and procedures come out in script-name order, for example A.RSD before
    // B.RSD.
    Arrays.sort(names);
    List<TableInfo> result = new ArrayList<TableInfo>();
    for (String name : names) {
      if (name.endsWith(suffix)) {
        TableInfo info = readInfo(parse(name));
        // Only the text "true", in any case, hides a script; any other value or no attribute lists
        // it.
        if (!"true".equalsIgnoreCase(info.getAttribute("other:ishidden"))
            && !"true".equalsIgnoreCase(info.getAttribute("other:isinternal"))) {
          result.add(info);
        }
      }
    }
    return result;
  }

  /** The scripts use the xs: and other: prefixes without declaring them, so names are read as written. */
  private Element parse(String scriptName) throws CatalogException {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // With namespaces off, tag and attribute names keep their prefix, so they are compared as
      // "rsb:info" or "xs:type".
      factory.setNamespaceAware(false);
      return factory.newDocumentBuilder()
          .parse(new InputSource(new StringReader(catalog.getScript(scriptName)))).getDocumentElement();
    } catch (Exception e) {
      throw new CatalogException("ScriptError", "The script " + scriptName + " cannot be read: " + e.getMessage(), e);
    }
  }

  private static List<Element> children(Element parent) {
    List<Element> result = new ArrayList<Element>();
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n.getNodeType() == Node.ELEMENT_NODE) {
        result.add((Element) n);
      }
    }
    return result;
  }

  private static Element info(Element root) {
    for (Element e : children(root)) {
      if (e.getTagName().equals("rsb:info")) {
        return e;
      }
    }
    return null;
  }

  private TableInfo readInfo(Element root) throws CatalogException {
    Element info = info(root);
    List<String> attributes = new ArrayList<String>();
    // The attributes other than title and description are kept as a flat list of name, value,
    // name, value.
    NamedNodeMap map = info.getAttributes();
    for (int i = 0; i < map.getLength(); i++) {
      String name = map.item(i).getNodeName();
      if (!name.equals("title") && !name.equals("description")) {
        attributes.add(name);
        attributes.add(map.item(i).getNodeValue());
      }
    }
    String title = info.getAttribute("title");
    TableInfo table = new TableInfo("", "", title, "", info.getAttribute("description"), "", false, attributes);
    for (Element e : children(info)) {
      String tag = e.getTagName();
      if (tag.equals("attr") || tag.equals("output")) {
        table.getColumns().add(readColumn(title, e));
      } else if (tag.equals("input") && !e.getAttribute("name").equals("*")) {
        table.getInputs().add(readColumn(title, e));
      }
    }
    return table;
  }

  /**
   * Attributes not named here go into the column's own attribute map; "default", read by run, is
   * one of them.
   */
  private static final List<String> COLUMN_FACTS = Arrays.asList(
      "name", "xs:type", "key", "readonly", "required", "columnsize", "desc", "description");

  private static Column readColumn(String table, Element e) throws CatalogException {
    String name = e.getAttribute("name");
    // A column without xs:type is a string; any type but the four below fails the whole script.
    String type = e.hasAttribute("xs:type") ? e.getAttribute("xs:type") : "string";
    int dataType;
    switch (type) {
      case "string": dataType = Types.VARCHAR; break;
      case "integer": dataType = Types.INTEGER; break;
      case "datetime": dataType = Types.TIMESTAMP; break;
      case "boolean": dataType = Types.BOOLEAN; break;
      default:
        throw new CatalogException("ScriptError", "The column " + table + "." + name + " has the unknown type '" + type + "'.");
    }
    Map<String, String> attributes = new HashMap<String, String>();
    NamedNodeMap map = e.getAttributes();
    for (int i = 0; i < map.getLength(); i++) {
      if (!COLUMN_FACTS.contains(map.item(i).getNodeName())) {
        attributes.put(map.item(i).getNodeName(), map.item(i).getNodeValue());
      }
    }
    String size = e.getAttribute("columnsize");
    // desc wins over description when both are given.
    String description = e.hasAttribute("desc") ? e.getAttribute("desc") : e.getAttribute("description");
    // An empty or missing columnsize gives size 0; a column is nullable unless required="true".
    return new Column(-1, "", "", "", "", table, name, dataType, 0, size.isEmpty() ? 0 : Integer.parseInt(size), 0, 0,
        isTrue(e, "key"), false, false, isTrue(e, "readonly"), !isTrue(e, "required"), false, false,
        null, description, attributes);
  }

  private static boolean isTrue(Element e, String attribute) {
    return "true".equalsIgnoreCase(e.getAttribute(attribute));
  }

  /** A script with no method blocks serves only GET. */
  private static boolean supports(Element root, String method) {
    boolean anyMethod = false;
    for (Element e : children(root)) {
      if (e.getTagName().equals("rsb:script") && e.hasAttribute("method")) {
        anyMethod = true;
        if (e.getAttribute("method").equalsIgnoreCase(method)) {
          return true;
        }
      }
    }
    return !anyMethod && method.equals("GET");
  }

  /** The state of one run: the method, the objects, the named items and the rows pushed. */
  private static class Run {
    String method;
    Map<String, Object> objects;
    Map<String, ParameterRecord> items = new LinkedHashMap<String, ParameterRecord>();
    List<ParameterRecord> rows = new ArrayList<ParameterRecord>();
  }

  private List<ParameterRecord> run(Element root, String method, ParameterRecord input,
                                    Map<String, Object> objects) throws CatalogException {
    for (Column in : readInfo(root).getInputs().getColumns()) {
      String def = in.getAttribute("default");
      // Defaults are applied first, so a default value is split and checked like a given one.
      if (input.get(in.getColumnName()) == null && def != null) {
        input.set(in.getColumnName(), def);
      }
      // A multi-valued input (its name ends in #) given as one comma-separated value has each item as a value.
      String value = input.get(in.getColumnName());
      // Only a single value is split: "a, b" on Ids# becomes the values "a" and "b", while two
      // separate values are left as they are.
      if (in.getColumnName().endsWith("#") && value != null && value.indexOf(',') >= 0 && input.getCount(in.getColumnName()) == 1) {
        input.remove(in.getColumnName());
        for (String item : value.split(",")) {
          input.add(in.getColumnName(), item.trim());
        }
      }
      // An empty string counts as missing for a required input.
      if (!in.isNullable() && (input.get(in.getColumnName()) == null || input.get(in.getColumnName()).isEmpty())) {
        throw new CatalogException("MissingInput", "The input " + in.getColumnName() + " is required.");
      }
    }
    Run run = new Run();
    run.method = method;
    run.objects = objects;
    // The input is reachable by the name _input, so rsb:push item="_input" pushes it.
    run.items.put("_input", input);
    runBlock(root, input, run);
    return run.rows;
  }

  private void runBlock(Element block, ParameterRecord item, Run run) throws CatalogException {
    for (Element e : children(block)) {
      String tag = e.getTagName();
      if (tag.equals("rsb:script")) {
        // A block without a method runs for every statement; blocks may nest.
        if (!e.hasAttribute("method") || e.getAttribute("method").equalsIgnoreCase(run.method)) {
          runBlock(e, item, run);
        }
      } else if (tag.equals("rsb:set")) {
        // This changes the current item itself, which may be the caller's input or a row an op
        // gave.
        item.set(e.getAttribute("attr"), e.getAttribute("value"));
      } else if (tag.equals("rsb:call")) {
        // With neither output nor out, the name is empty.
        String out = e.hasAttribute("output") ? e.getAttribute("output") : e.getAttribute("out");
        for (ParameterRecord row : call(e.getAttribute("op"), item, run)) {
          // Without a name, each row an op gives becomes the current item of the call's body.
          if (out.isEmpty()) {
            runBlock(e, row, run);
          } else {
            // With a name, the body keeps the outer item and reaches the row by that name; after
            // the loop the name holds the last row.
            run.items.put(out, row);
            runBlock(e, item, run);
          }
        }
      } else if (tag.equals("rsb:push")) {
        if (e.hasAttribute("op")) {
          ParameterRecord in = e.hasAttribute("input") ? named(e.getAttribute("input"), run) : item;
          run.rows.addAll(call(e.getAttribute("op"), in, run));
        } else {
          // The item object itself is pushed, so a later rsb:set on it also changes the pushed
          // row.
          run.rows.add(e.hasAttribute("item") ? named(e.getAttribute("item"), run) : item);
        }
      } else if (!tag.equals("rsb:info")) {
        throw new CatalogException("ScriptError", "The script keyword " + tag + " is not known.");
      }
    }
  }

  private static ParameterRecord named(String name, Run run) throws CatalogException {
    ParameterRecord item = run.items.get(name);
    if (item == null) {
      throw new CatalogException("ScriptError", "The script has no item named " + name + ".");
    }
    return item;
  }

  private List<ParameterRecord> call(String op, ParameterRecord input, Run run) throws CatalogException {
    // Each call gets a fresh context, so one op's outputs never reach the next call.
    ExecutionContext context = new ExecutionContext(run.objects, input);
    operations.find(op).run(context);
    return context.getOutputs();
  }

  /** coreListIndexes: the key columns of the table named by the input TableName, or of every listed table. */
  private void listIndexes(ExecutionContext context) throws CatalogException {
    String name = context.getInputValue("TableName");
    // An empty or missing TableName covers every listed table, so hidden and internal tables get
    // no rows.
    List<TableInfo> tables = (name == null || name.isEmpty()) ? listTables() : Arrays.asList(getTableInfo(name));
    for (TableInfo table : tables) {
      for (Column c : table.getColumns().getColumns()) {
        // Each key column is one output row, so a two-column key gives two rows, both named
        // PrimaryKey.
        if (c.isKey()) {
          context.setOutputValue("IndexName", "PrimaryKey");
          context.setOutputValue("ColumnName", c.getColumnName());
          context.setOutputValue("CatalogName", "");
          context.setOutputValue("SchemaName", "");
          context.setOutputValue("TableName", table.getTableName());
          context.setOutputValue("IsUnique", "true");
          context.setOutputValue("IsPrimary", "true");
          context.setOutputValue("Type", c.getDataTypeName());
          context.setOutputValue("SortOrder", "A");
          context.flushRow();
        }
      }
    }
  }
}
