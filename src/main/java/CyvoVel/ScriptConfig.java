package CyvoVel;

/**
 * Where the files of a script or a project are: the directory relative names are taken from.
 */
public class ScriptConfig {
  public final String baseDir;

  public ScriptConfig(String baseDir) {
    this.baseDir = baseDir;
  }
}
