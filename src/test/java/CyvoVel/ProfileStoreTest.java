package CyvoVel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class ProfileStoreTest {

  /** ProfileStore over the script engine's rsbProfile service, as a client of its registry. */
  @Test
  void setsReadsAndDeletesAProfileAttribute() throws Exception {
    ScriptEngine engine = new ScriptEngine(KintoneScriptCatalog.forKintone());
    // The store reaches the rsbProfile service only through the engine's operations.
    ProfileStore store = new ProfileStore(new ServiceClient(engine.getOperations()));
    store.setAttribute("Theme", "dark");
    store.setAttribute("lang", "ja");
    assertEquals("dark", store.getAttribute("Theme", false));
    // Names are listed in lower case ("Theme" becomes "theme"), yet getAttribute("Theme") still
    // finds the value.
    assertEquals(Arrays.asList("lang", "theme"), sorted(store.getAttributeNames("*", false)));

    // Setting null deletes the attribute and leaves the others in place.
    store.setAttribute("Theme", null);
    assertNull(store.getAttribute("Theme", false));
    assertEquals("ja", store.getAttribute("lang", false));
    assertNull(store.getAttribute("never-set", false));
  }

  private static Vector sorted(Vector names) {
    // A null comparator sorts by natural order.
    names.sort(null);
    return names;
  }
}
