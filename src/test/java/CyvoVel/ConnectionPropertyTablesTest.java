package CyvoVel;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ConnectionPropertyTablesTest {

  @Test
  void everyTableHoldsWholeRecords() {
    ConnectionPropertySource[] tables = { new KintoneConnectionProperties(), new KintoneConnectionProperties2(),
        new KintoneConnectionProperties3(), new KintoneConnectionProperties4(), new KintoneConnectionProperties5(),
        new KintoneConnectionProperties6(), new KintoneConnectionProperties7(), new KintoneConnectionProperties8(),
        new KintoneConnectionProperties9(), new KintoneConnectionProperties10(), new KintoneConnectionProperties11(),
        new KintoneConnectionProperties12(), new KintonePropertyList(), new KintoneConnectionPropertyList() };
    for (ConnectionPropertySource table : tables) {
      String[] p = table.getConnectionProperties();
      String name = table.getClass().getSimpleName();
      // Every table is a flat run of 19-string records, so its length must be a nonzero multiple
      // of 19.
      assertTrue(p.length > 0 && p.length % 19 == 0, name);
      for (int i = 0; i < p.length; i += 19) {
        // Field 15 of each record repeats field 0.
        assertEquals(p[i], p[i + 15], name + " record " + i / 19);
        // Field 2 holds the type, which is string, int or boolean in any letter case.
        assertTrue(p[i + 2].matches("(?i)string|int|boolean"), name + " " + p[i]);
      }
    }
  }
}
