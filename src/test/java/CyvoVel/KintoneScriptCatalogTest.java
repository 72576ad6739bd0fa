package CyvoVel;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import org.junit.jupiter.api.Test;

class KintoneScriptCatalogTest {

  static final String[] SCRIPTS = { "APPS.RSD", "COMMENTS.RSD", "SYS_CONNECT.RSD", "SYS_DATA.RSD",
      "SYS_INDEXES.RSD", "SYS_TABLECOLUMNS.RSD", "SYS_TABLES.RSD", "SYS_EXTENSIONCOLUMNS.RSD",
      "APPSDEPLOYSTATUS.RSB", "CREATEAPP.RSB", "DEPLOYAPPS.RSB", "DOWNLOADFILE.RSB", "UPDATEASSIGNEES.RSB",
      "UPDATESTATUS.RSB", "UPLOADFILE.RSB", "SYS_ACTIVATELICENSE.RSB", "SYS_CLEARMETADATACACHE.RSB",
      "SYS_INSTALLTRIALLICENSE.RSB" };

  @Test
  void givesEachScriptByNameAndListsThem() throws Exception {
    KintoneScriptCatalog catalog = KintoneScriptCatalog.forKintone();
    String[] names = catalog.listScriptNames();
    // Both arrays are sorted, so the listing order is not part of the check.
    Arrays.sort(names);
    String[] expected = SCRIPTS.clone();
    Arrays.sort(expected);
    assertArrayEquals(expected, names);
    for (String name : SCRIPTS) {
      // Names are looked up in lower case, so lookup ignores case.
      assertTrue(catalog.getScript(name.toLowerCase()).contains("rsb:"), name);
    }
    assertNull(catalog.getScript("NOSUCH.RSD"));
    assertFalse(catalog.hasScript(""));
    // An unknown catalog name gives an empty catalog, not null.
    assertEquals(0, KintoneScriptCatalog.forName("other").listScriptNames().length);
  }
}
