/*
 * Groups a mutable count, a record list and an atomic pending counter seeded from the constructor
 * argument.
 */
package CyvoVel;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

class BatchState
{
  public int count = 0;
  public AtomicInteger pending;
  public List<ParameterRecord> records;
  
  public BatchState(int pendingCount)
  {
    pending = new AtomicInteger(pendingCount);
  }
}
