package CyvoVel;

import java.util.ArrayList;
import java.util.List;

/**
 * The libraries (jars of operations and formatters) imported into a script's namespace, each
 * with the namespace and prefix its names go under.
 */
public class LibraryLoader {
  private final List<String[]> libraries = new ArrayList<String[]>();

  public void addLibrary(String file, String ns, String prefix) {
    // Nothing is checked or merged: adding the same file twice keeps both entries.
    libraries.add(new String[] { file, ns, prefix });
  }

  /** Each library as { file, namespace, prefix }, in the order imported. */
  public List<String[]> getLibraries() {
    // The list itself, not a copy: changing it changes the libraries this loader holds.
    return libraries;
  }
}
