package CyvoVel;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.jupiter.api.Test;

class QueryPassesTest {
  private final List<Exception> errors = new ArrayList<Exception>();

  /**
   * Each spec is "Table,Col1,Col2...", and ordinals start at 1. Tables are keyed by lower-case
   * name.
   */
  private static Hashtable<String, ColumnRegistry> tables(String... tableThenColumns) {
    Hashtable<String, ColumnRegistry> tables = new Hashtable<String, ColumnRegistry>();
    for (String spec : tableThenColumns) {
      String[] names = spec.split(",");
      ColumnRegistry registry = new ColumnRegistry();
      for (int i = 1; i < names.length; i++) {
        registry.add(new Column(i, null, null, null, null, names[0], names[i], java.sql.Types.VARCHAR, 0, 0, 0, 0,
          false, false, false, false, true, false, false, null, null, null));
      }
      tables.put(names[0].toLowerCase(), registry);
    }
    return tables;
  }

  private QueryContext context(String sql, Hashtable<String, ColumnRegistry> tables) throws Exception {
    return new QueryContext(SqlParser.parse(sql).getStatement(), tables);
  }

  @Test
  void asteriskExpandsToTheTableColumns() throws Exception {
    Hashtable<String, ColumnRegistry> tables = tables("Apps,AppId,Name", "Comments,Id,Text");
    QueryContext context = context("SELECT *, 1 FROM Apps", tables);
    new AsteriskExpander(context, errors).run();
    // "*" becomes the registry's columns in order, and the literal 1 stays.
    assertEquals("SELECT AppId, Name, 1 FROM Apps", context.getStatement().toSql());

    context = context("SELECT c.*, a.Name FROM Apps a JOIN Comments c ON a.AppId = c.Id", tables);
    new AsteriskExpander(context, errors).run();
    // Only c.* is expanded, and JOIN is written back as INNER JOIN.
    assertEquals("SELECT c.Id, c.Text, a.Name FROM Apps a INNER JOIN Comments c ON a.AppId = c.Id", context.getStatement().toSql());
    assertTrue(errors.isEmpty());

    context = context("SELECT x.* FROM Apps", tables);
    new AsteriskExpander(context, errors).run();
    // An unknown qualifier is collected into errors, not thrown.
    assertEquals("TableNotFound", ((CatalogException) errors.get(0)).getCode());
  }

  @Test
  void constantColumnsAreNamed() throws Exception {
    QueryContext context = context("SELECT 'x' AS Tag, 1, Name FROM Apps", null);
    new ConstantColumnVisitor(context, errors).run();
    ExpressionList<SortItem> columns = context.getStatement().getColumns();
    assertEquals("Tag", columns.get(0).getName());
    // An unnamed constant is named after its text.
    assertEquals("1", columns.get(1).getName());
    assertEquals("Name", columns.get(2).getName());
  }

  @Test
  void fieldsWithoutValueGetTheDummyValue() throws Exception {
    QueryContext context = context("INSERT INTO Apps (Name, Description) SELECT Name, CHARINDEX('a', Name) FROM Apps", null);
    QueryNode insert = context.getStatement();
    insert.accept(new ChildVisitor(new DummyReferenceVisitor(null, errors), errors, context));
    // The Description value is replaced by the literal "#DUMMY".
    assertEquals("#DUMMY", ((LiteralValue) insert.getFields().get(1).getValueNode()).getValue().asString(null));
    SelectStatement select = ((InsertStatement) insert).getSelect();
    select.accept(new ChildVisitor(new DummyReferenceVisitor(null, errors), errors, context));
    FunctionCall call = (FunctionCall) select.getColumns().get(1);
    // The Name reference inside CHARINDEX becomes a #DUMMY item, while the literal 'a' is kept.
    assertEquals("#DUMMY", ((LiteralValue) ((SortItem) call.getArguments().get(1)).getValueNode()).getValue().asString(null));
    assertEquals("a", ((LiteralValue) call.getArguments().get(0)).getValue().asString(null));
    assertTrue(errors.isEmpty());
  }

  private String mapped(String sql, Hashtable<String, ColumnRegistry> tables, boolean aliasMode) throws Exception {
    SqlStatement statement = SqlParser.parse(sql).getStatement();
    CacheOptions options = new CacheOptions();
    options.maxColumnLength = 6;
    new ColumnNameMapper(tables, statement, aliasMode, null, options, false).rewrite(statement);
    return statement.toSql();
  }

  @Test
  void columnNamesAreShortenedUniquelyForTheCache() throws Exception {
    // With maxColumnLength 6, Street becomes Strt and CustomerName becomes Cstmr, the same in
    // every clause. A registry column already named Strt turns into Strt0 so Street can take Strt.
    // In alias mode the alias is shortened and the column name is kept.
    assertEquals("SELECT Strt, Strt, Cstmr FROM Customers WHERE Cstmr = 'x' ORDER BY Strt DESC",
      mapped("SELECT Street, Street, CustomerName FROM Customers WHERE CustomerName = 'x' ORDER BY Street DESC", null, false));
    // the names the cache table was made with stand for the registry's columns
    assertEquals("SELECT Strt0, Strt FROM Customers",
      mapped("SELECT Strt, Street FROM Customers", tables("Customers,Street,Strt"), false));
    // in alias mode the alias is what is shortened
    assertEquals("SELECT CustomerName AS Cstmr FROM Customers",
      mapped("SELECT CustomerName AS CustomerLabel FROM Customers", null, true));
  }

  /**
   * Strings become VARCHAR columns and anything else NUMERIC. The columns are named c0, c1 and so
   * on.
   */
  private static DataRow row(Object... values) {
    Column[] columns = new Column[values.length];
    for (int i = 0; i < values.length; i++) {
      columns[i] = new Column(i, null, null, null, null, "t", "c" + i, values[i] instanceof String ? java.sql.Types.VARCHAR
        : java.sql.Types.NUMERIC, 0, 0, 0, 0, false, false, false, false, true, false, false, null, null, null);
    }
    return new DataRow() {
      public Column[] getColumns() {
        return columns;
      }

      public Object getValue(int index) {
        return values[index];
      }
    };
  }

  @Test
  void distinctRowsAreTold() throws Exception {
    RowSetCollection rows = new RowSetCollection(new TupleSchema(true));
    assertNotNull(rows.addRow(row(1, "a", null), null));
    // 1.0 equals 1 and "A" equals "a", so this row is a duplicate and null comes back.
    assertNull(rows.addRow(row(new java.math.BigDecimal("1.0"), "A", null), null));
    assertNotNull(rows.addRow(row(2, "a", null), null));
    // with a mask only the kept columns count, and the whole row is given back
    ValueTuple whole = rows.addRow(row(3, "x", "y"), new int[] {1, 0, 0});
    // Mask {1,0,0} compares column 0 only, yet the whole three-value row is returned.
    assertEquals(3, ((ValueTupleList) whole).size());
    // Column 0 is 3 again, so the row is a duplicate even though its other values differ.
    assertNull(rows.addRow(row(3, "z", "w"), new int[] {1, 0, 0}));
  }

  @Test
  void schemaNamesResolveToQualifiedNames() throws Exception {
    QualifiedNameResolver resolver = new QualifiedNameResolver(new SourceRef("[My Db].Apps"));
    resolver.resolve();
    // The bracketed schema name keeps its space, and ':' joins it to the table.
    assertEquals("My Db:Apps", resolver.getResolved().qualifiedName);
    resolver = new QualifiedNameResolver(new SourceRef("Apps"));
    resolver.resolve();
    assertTrue(resolver.getResolved().matchesName("Apps:*"));
    // A name that ends in a dot is refused.
    assertThrows(CatalogException.class, () -> new QualifiedNameResolver(new SourceRef("x.")).resolve());
  }
}
