package CyvoVel;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SqlParserTest {

  @Test
  void selectGivesColumnsTableCriteriaOrderAndLimit() throws Exception {
    SqlQuery query = SqlParser.parse("SELECT * FROM Apps WHERE AppId IN (1,2) ORDER BY Name LIMIT 10");
    SelectStatement select = (SelectStatement) query.getStatement();
    assertEquals(StatementType.SELECT, query.getStatementType());
    assertTrue(select.getColumns().get(0) instanceof WildcardColumn);
    assertEquals("Apps", select.getTable().getName());
    ComparisonCriteria in = (ComparisonCriteria) select.getCriteria();
    assertEquals("AppId", ((ColumnReference) in.getLeft()).getName());
    assertEquals("IN", in.getOperator());
    LiteralValue[] items = ((ExpressionList<?>) in.getRight()).getItems();
    assertEquals("2", items[1].getValue().asString(null));
    assertEquals("Name", select.getOrderBy().get(0).getName());
    assertEquals(10, select.getLimit());
    assertEquals(-1, select.getOffset());
    select = (SelectStatement) SqlParser.parse("SELECT * FROM Apps OFFSET 2 ROWS FETCH NEXT 3 ROWS ONLY").getStatement();
    assertEquals(3, select.getLimit());
  }

  @Test
  void selectWithAliasesFunctionsLogicAndParameters() throws Exception {
    SqlQuery query = SqlParser.parse("SELECT a.Name AS n, CHARINDEX('a', [Desc Text]) FROM Apps a "
      + "WHERE NOT (x LIKE 'a%') AND y IS NOT NULL OR z <> ? ORDER BY a.Name DESC LIMIT 5 OFFSET 3");
    SelectStatement select = (SelectStatement) query.getStatement();
    ColumnReference name = (ColumnReference) select.getColumns().get(0);
    assertEquals("n", name.getAlias());
    assertEquals("a", name.getTable().getAlias());
    FunctionCall call = (FunctionCall) select.getColumns().get(1);
    assertEquals("CHARINDEX", call.getName());
    assertEquals("Desc Text", ((ColumnReference) call.getArguments().get(1)).getName());
    CompoundCriteria or = (CompoundCriteria) select.getCriteria();
    assertEquals(LogicalOperator.Or, or.getOperator());
    CompoundCriteria and = (CompoundCriteria) or.getLeft();
    assertEquals("LIKE", ((ComparisonCriteria) ((NotCriteria) and.getLeft()).getOperand()).getOperator());
    assertEquals("IS NOT", ((ComparisonCriteria) and.getRight()).getOperator());
    ParameterValue parameter = (ParameterValue) ((ComparisonCriteria) or.getRight()).getRight();
    assertEquals(1, parameter.getIndex());
    query.setParameter(1, "it's");
    assertEquals(ValueType.STRING, parameter.getValue().getType());
    assertEquals(3, select.getOffset());
    // the value is bound, not written into the text; the text parses again to the same text
    String sql = select.toSql();
    assertEquals("SELECT a.Name AS n, CHARINDEX('a', [Desc Text]) FROM Apps a WHERE ((NOT x LIKE 'a%' AND y IS NOT NULL)"
      + " OR z <> ?) ORDER BY a.Name DESC LIMIT 5 OFFSET 3", sql);
    assertEquals(sql, SqlParser.parse(sql).getStatement().toSql());
  }

  @Test
  void insertUpdateDeleteAndProcedureCalls() throws Exception {
    SqlQuery insert = SqlParser.parse("INSERT INTO Apps (Name, Description) VALUES ('a', ?)");
    insert.setParameter(1, 5);
    SortItem description = insert.getInsert().getFields().get(1);
    assertEquals("Description", description.getName());
    assertEquals(ValueType.NUMBER, ((LiteralValue) description.getValueNode()).getValue().getType());

    SqlQuery update = SqlParser.parse("UPDATE Apps SET Name = 'b' WHERE AppId IN (SELECT AppId FROM Apps WHERE Name = 'a')");
    assertEquals("Name", update.getUpdate().getFields().get(0).getName());
    assertEquals("SELECT AppId FROM Apps WHERE Name = 'a'", update.getUpdate().getSelect().toSql());

    SqlQuery delete = SqlParser.parse("DELETE FROM Apps WHERE AppId = 3");
    assertEquals("Apps", delete.getStatement().getTableName());

    SqlQuery exec = SqlParser.parse("EXEC UpdateStatus AppId=1, Action='Start'");
    assertEquals(StatementType.EXECUTE, exec.getStatementType());
    assertEquals("UpdateStatus", exec.getStatement().getTableName());
    assertEquals("Action", exec.getStatement().getFields().get(1).getName());
    SqlQuery call = SqlParser.parse("{call UpdateStatus(?, ?)}");
    assertEquals("UpdateStatus", call.getStatement().getTableName());
    assertEquals(2, call.getParameterCount());
    assertNull(call.getStatement().getFields().get(0).getName());
    assertTrue(SqlParser.parse("  ").isEmpty());
  }

  @Test
  void textThatDoesNotParseGivesThePosition() {
    CatalogException e = assertThrows(CatalogException.class, () -> SqlParser.parse("SELECT Name FROM Apps WHERE x = = 1"));
    assertTrue(e.getMessage().contains("line 1, column 33"), e.getMessage());
    assertEquals("ParseStatement", e.getCode());
    assertThrows(CatalogException.class, () -> SqlParser.parse("CREATE TABLE t (a int)"));
    assertThrows(CatalogException.class, () -> SqlParser.parse("SELECT 1").setParameter(1, "x"));
  }
}
