package CyvoVel;

import java.util.Hashtable;
import java.util.List;

/**
 * A task that loads its source into an engine with a DbUtil: execute loads, getResults gives the
 * records loaded. dbInfo holds the settings of the target database.
 */
abstract class LoadTask {
  protected LoadEngine engine;
  protected DbUtil dbUtil;
  protected Object source;
  protected Hashtable dbInfo;

  /**
   * All four are kept as given; none is checked.
   */
  protected LoadTask(LoadEngine engine, DbUtil dbUtil, Object source, Hashtable dbInfo) {
    this.engine = engine;
    this.dbUtil = dbUtil;
    this.source = source;
    this.dbInfo = dbInfo;
  }

  /**
   * Runs the load; getResults gives the records of this run.
   */
  public abstract void execute() throws Exception;

  public abstract List<LoadRecord> getResults() throws Exception;
}
