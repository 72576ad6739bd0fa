package CyvoVel;

import java.util.ArrayList;
import java.util.List;

/**
 * What a script is processed with: its project (whose base directory relative files are taken
 * from), the item being processed, the loader of imported libraries, the home directory that ~
 * stands for, and the directories searched for a file found nowhere else.
 */
public class ProcessingContext {
  public final ScriptConfig project;
  private final ParameterRecord item;
  /**
   * One loader per context, made with it.
   */
  private final LibraryLoader loader = new LibraryLoader();
  /**
   * Handed out as the live list: callers add directories to it in place, and it starts empty.
   */
  private final List<String> searchPath = new ArrayList<String>();
  /**
   * Read from the JVM's user.home when the context is made; this class never changes it.
   */
  private String homeDir = System.getProperty("user.home");

  public ProcessingContext(ScriptConfig project, ParameterRecord item) {
    this.project = project;
    this.item = item;
  }

  public ParameterRecord getItem() {
    return item;
  }

  public LibraryLoader getLoader() {
    return loader;
  }

  public List<String> getSearchPath() {
    return searchPath;
  }

  public String getHomeDir() {
    return homeDir;
  }
}
