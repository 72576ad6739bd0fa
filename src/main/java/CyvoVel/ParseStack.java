/*
 * Stack of names, each with its own counter in a parallel array, plus a mark value that the stack
 * operations never touch. push starts the new entry's count at 0, and the top-count methods act on
 * the newest entry; callers must not pop, peek or use the top count on an empty stack.
 */
package CyvoVel;

class ParseStack
{
  public void clear()
  {
    size = 0;
  }

  public void push(String name)
  {
    // Both arrays grow together by doubling, so the 17th push turns 16 slots into 32.
    if (size == capacity)
    {
      String newNames[] = new String[capacity *= 2];
      System.arraycopy(names, 0, newNames, 0, size);
      names = newNames;

      int[] newCounts = new int[capacity];
      System.arraycopy(counts, 0, newCounts, 0, size);
      counts = newCounts;
    }

    names[size] = name;
    counts[size] = 0;
    size++;
  }

  public void pop()
  {
    size--;
  }

  public void setMark(int mark)
  {
    this.mark = mark;
  }

  public int getMark()
  {
    return mark;
  }

  public String peek()
  {
    return names[size-1];
  }

  public String nameAt(int i)
  {
    return names[i];
  }


  public void setTopCount(int count)
  {
    counts[size-1] = count;
  }

  public int getTopCount()
  {
    return counts[size-1];
  }

  public void incrementTopCount()
  {
    counts[size-1]++;
  }

  public int countAt(int i)
  {
    return counts[i];
  }
  
  public int depth()
  {
    return size;
  }

  
  private String[] names = new String[16];
  private int[] counts = new int[16];

  private int capacity = 16;
  private int size = 0;

  private int mark = 0;
}
